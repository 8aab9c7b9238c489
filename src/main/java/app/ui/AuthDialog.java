/*
 * Dialog that marks its owning activity as showing it while open. On the first touch-down
 * anywhere, it records the configured item and code into collections shared with the caller, shows
 * a confirmation message and dismisses itself. onStop restores the requested orientation and
 * clears the showing flag. Until setItemId, setCode and setOrientation are called, the values used
 * are 0, null and 0.
 */
package app.ui;

import android.app.Dialog;
import android.view.MotionEvent;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.SoundPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthDialog extends Dialog {
    private SoundPlayerActivity activity;
    private List<Integer> selectedIds;
    private Set<String> codes;
    private Map<Integer, Boolean> results;
    private int itemId;
    private String code;
    private int orientation;

    public AuthDialog(SoundPlayerActivity context, List<Integer> selectedIds, Set<String> codes, Map<Integer, Boolean> results) {
        super(context, R.style.AuthenticationDialog);

        this.activity = context;
        // The flag is set here and cleared in onStop, so it covers the dialog's whole life from
        // construction.
        this.activity.setAuthDialogShowing(true);

        this.selectedIds = selectedIds;
        this.codes = codes;
        this.results = results;
    }

    public void setOrientation(int value) {
        this.orientation = value;
    }

    public void setItemId(int value) {
        this.itemId = value;
    }

    public void setCode(String value) {
        this.code = value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // These collections belong to the caller, so the additions are visible to it; the item
            // is always recorded with the result false.
            this.selectedIds.add(this.itemId);
            this.codes.add(this.code);
            this.results.put(this.itemId, false);

            CampusUtils.showMessage(activity, activity.getString(R.string.auth_ok));

            dismiss();
        }

        // Returning true for every event consumes all touches, so no view inside the dialog
        // receives them.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        activity.setRequestedOrientation(this.orientation);
        activity.setAuthDialogShowing(false);
    }

}
