/*
 * Shows accounts from a list of LocalizedItem, one row each with the name, the id and a round
 * photo. The constructor keeps the id of the selected account, and getView uses isSelectedAccount
 * to choose between two row looks. The selected row shows a frame, a separate thumbnail view and
 * the activated colour. Any other row shows the plain thumbnail and the base colour. PhotoLoadTask
 * loads each photo into whichever thumbnail is visible, and all rows share the adapter's
 * bitmapCache.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.async.PhotoLoadTask;

import androidx.collection.LruCache;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * getView builds every row from scratch, so no row is recycled. The view fields below are
 * overwritten on every call and point only at the views of the last row built. Under LruCache's
 * default count of one per entry, bitmapCache holds at most 10 bitmaps and drops the least
 * recently used one first.
 */
public class AccountListAdapter extends ArrayAdapter
{
    /**
     * bitmap cache
     */
    public LruCache<String, Bitmap> bitmapCache = new LruCache<>(10);

    /**
     * lock object
     */
    private Object lock = new Object();

    /**
     * context
     */
    private Context context;

    /**
     * display name view
     */
    private TextView nameView;

    /**
     * account id name view
     */
    private TextView accountIdView;

    /**
     * Photo view
     */
    private CircleImageView thumbnailView;

    /**
     * Photo view for the selected account
     */
    private CircleImageView selectedThumbnailView;

    /**
     * Frame for select images
     */
    private View selectedFrame;

    /**
     * Account ID
     */
    private String selectedAccountId;

    /**
     * list account
     */
    private List<LocalizedItem> accounts;

    /**
     * <p>
     * Class Constructor
     * </p>
     *
     * @param context
     *            context
     * @param id
     *            layout resource id
     * @param accounts
     *            list of accounts
     * @param selectedAccountId selected account id
     */
    public AccountListAdapter(Context context, int id, List<LocalizedItem> accounts, String selectedAccountId)
    {
        // The superclass keeps the same list as its data, so getItem(position) and the accounts
        // field see the same items.
        super(context, id, accounts);
        this.accounts = accounts;
        // Read back from the superclass after super() stored it, so it is the context passed in.
        this.context = getContext();
        // May be null, in which case no row is drawn as selected.
        this.selectedAccountId = selectedAccountId;
    }

    /**
     * Whether the given account id is the selected one.
     * @param accountId account id
     * @return true if it is the selected account
     */
    private boolean isSelectedAccount(String accountId) {
        // A null selected id matches nothing, and a null accountId gives false through equals.
        return (selectedAccountId != null && selectedAccountId.equals(accountId));
    }

    /**
     * Get view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final LocalizedItem item = (LocalizedItem) getItem(position);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is not used. attachToRoot is false,
        // so adding the row to the parent is left to the list view.
        View view = layoutInflater.inflate(R.layout.adapter_change_account, parent, false);
        nameView = view.findViewById(R.id.userNameTextView);
        accountIdView = view.findViewById(R.id.userAccountIDTextView);
        thumbnailView = view.findViewById(R.id.user_thumbnail_image);
        selectedThumbnailView = view.findViewById(R.id.user_thumbnail_image_selected);
        selectedFrame = view.findViewById(R.id.user_photo_frame_set);

        accountIdView.setText(item.getId());
        accountIdView.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        nameView.setText(item.getLocalizedName());

        AppLog.debug("new DownloadUserThumbnailPhotoTask");
        // The two branches set the same properties: frame visibility, which thumbnail shows and
        // the text colour. A row therefore never keeps parts of the other look.
        if (isSelectedAccount(item.getId())) {
            selectedFrame.setVisibility(View.VISIBLE);
            selectedThumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
            accountIdView.setTextColor(ContextCompat.getColor(context, R.color.option_button_activated));
            nameView.setTextColor(ContextCompat.getColor(context, R.color.option_button_activated));
            // The photo goes into the thumbnail made visible in this branch. item.getName() is
            // passed here, not the id shown in the row, together with the shared cache.
            PhotoLoadTask.loadInto(selectedThumbnailView, item.getName(), "s", context, bitmapCache);
        } else {
            selectedFrame.setVisibility(View.GONE);
            selectedThumbnailView.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.VISIBLE);
            accountIdView.setTextColor(ContextCompat.getColor(context, R.color.base_font_color));
            nameView.setTextColor(ContextCompat.getColor(context, R.color.base_font_color));
            PhotoLoadTask.loadInto(thumbnailView, item.getName(), "s", context, bitmapCache);
        }

        return view;
    }
}
