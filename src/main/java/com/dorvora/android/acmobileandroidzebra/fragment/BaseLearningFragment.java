/*
 * Base for learning screens that show prompts through AlertDialogFragment, with the screen itself
 * as the listener. The dialogPending flag allows one prompt at a time: each show method returns
 * early while it is set and sets it before building the dialog, and either callback clears it.
 * Request codes tell subclasses which prompt was answered, and params carry the LearningParams and
 * lecture name back to them.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.locale.LocaleStrings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public abstract class BaseLearningFragment extends Fragment implements AlertDialogFragment.OnDialogResultListener {
    /**
     * Stays true from a show call until a callback arrives; cancelling also counts, because
     * AlertDialogFragment reports it as onNegativeClick.
     */
    protected boolean dialogPending = false;

    /**
     * Subclasses that override either callback must call super, or dialogPending stays true and
     * every later prompt is skipped.
     */
    @Override
    public void onNegativeClick(int requestCode, Bundle params) {
        this.dialogPending = false;
    }

    @Override
    public void onButtonClick(int requestCode, int button, Bundle params) {
        this.dialogPending = false;
    }

    public void showAlreadyCompleted(LearningParams lInput) {
        if (!this.dialogPending) {
            this.dialogPending = true;
            // The empty title makes AlertDialogFragment omit the title; code 800 has only a
            // positive button.
            new AlertDialogFragment.Builder(this).setTitle("").setRequestCode(800).setPositiveLabelRes(R.string.yes).setMessageRes(R.string.download_already_completed).show();
        }
    }

    public void showMoveError(String where, String byWhom, LearningParams lInput, String lName) {
        if (!this.dialogPending) {
            this.dialogPending = true;
            Bundle bundle = new Bundle();
            // If the put throws, the error is logged and the dialog still shows without the
            // LearningParams entry.
            try {
                bundle.putSerializable("LearningParams", lInput);
            } catch (Exception e) {
                AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
            }
            bundle.putString("lectureName", lName);
            // where becomes the title and byWhom the message; answers with code 400 carry this
            // bundle.
            new AlertDialogFragment.Builder(this).setTitle(where).setMessage(byWhom).setRequestCode(400).setParams(bundle).setPositiveLabelRes(R.string.move_error_report).setNegativeLabelRes(R.string.cancel).show();
        }
    }

    public void showDownloadConfirm(LearningParams lInput, String lName) {
        if (!this.dialogPending) {
            this.dialogPending = true;
            Bundle bundle = new Bundle();
            try {
                bundle.putSerializable("LearningParams", lInput);
            } catch (Exception e) {
                AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
            }
            bundle.putString("lectureName", lName);
            // Shares request code 300 with showRetryDownload, so a subclass handles first-time and
            // retry confirmations in one branch.
            new AlertDialogFragment.Builder(this).setTitleRes(R.string.download).setRequestCode(300).setParams(bundle).setPositiveLabelRes(R.string.yes).setNegativeLabelRes(R.string.no).setMessage(LocaleStrings.getLocalizedString(getContext(), R.string.download_confirm_message)).show();
        }
    }

    public void showMaterialPrompt() {
        if (!this.dialogPending) {
            this.dialogPending = true;
            // -1 equals the Builder default, so this call does not change the request code.
            new AlertDialogFragment.Builder(this).setTitleRes(R.string.show_material_title).setMessageRes(R.string.show_material_message).setRequestCode(-1).setPositiveLabelRes(R.string.yes).show();
        }
    }

    public void showCompleteLecturePrompt(LearningParams lInput) {
        if (!this.dialogPending) {
            this.dialogPending = true;
            Bundle bundle = new Bundle();
            try {
                bundle.putSerializable("LearningParams", lInput);
            } catch (Exception e) {
                AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
            }
            // Calls getContext() directly, so it must run while the fragment is attached; the code
            // 200 bundle has no lectureName.
            new AlertDialogFragment.Builder(this).setTitle(getContext().getString(R.string.confirm)).setMessage(LocaleStrings.getLocalizedString(getContext(), R.string.please_complete_lecture)).setRequestCode(200).setParams(bundle).setPositiveLabelRes(R.string.yes).show();
        }
    }

    public void showRetryDownload(LearningParams lInput, String lName) {
        if (!this.dialogPending) {
            this.dialogPending = true;
            Bundle bundle = new Bundle();
            try {
                bundle.putSerializable("LearningParams", lInput);
            } catch (Exception e) {
                AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
            }
            bundle.putString("lectureName", lName);
            // Uses the same code and bundle layout as showDownloadConfirm, with a retry message
            // and no title.
            new AlertDialogFragment.Builder(this).setTitle("").setRequestCode(300).setParams(bundle).setPositiveLabelRes(R.string.yes).setNegativeLabelRes(R.string.no).setMessageRes(R.string.download_retry_confirm_message).show();
        }
    }
}
