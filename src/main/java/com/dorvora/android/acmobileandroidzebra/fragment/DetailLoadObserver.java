/*
 * Turns each value emitted on the view model's primaryData into the notice screen of
 * NoticeDetailFragment. The value is round-tripped through Gson into an org.json object. A
 * "message" other than the localized OK text shows a dialog that closes the activity. Otherwise
 * the payload is parsed into an Announcement and written into the fragment's views, WebView and
 * attachment list through its package-private accessors, so onCreateView must already have bound
 * those views. It also installs DetailWebViewClient, which reaches the fragment back through this
 * observer.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.AttachFileAdapter;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

class DetailLoadObserver implements Observer<Object> {


    /**
     * Shared with DetailWebViewClient and CookieSyncCallback, which reach the fragment through
     * observer.fragment.
     */
    final NoticeDetailFragment fragment;

    DetailLoadObserver(final NoticeDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Both the OK button and any dismissal finish the host activity, so leaving the error dialog
     * by either path ends the screen.
     */
    private void onOkClicked(final DialogInterface dialogInterface, final int i) {
        fragment.requireActivity().finish();
    }

    private void onDialogDismissed(final DialogInterface dialogInterface) {
        fragment.requireActivity().finish();
    }

    @Override
    public void onChanged(final Object o) {
        // A null emission is ignored and leaves the loading spinner visible.
        if (o == null) {
            return;
        }

        // Serialising with Gson and re-parsing lets any model object be read as org.json; a value
        // that does not serialise to a JSON object makes getAsJsonObject throw.
        final String jsonString = new Gson().toJson(o);
        final JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();

        fragment.getLoadingProgress().setVisibility(View.GONE);
        try {
            final JSONObject dataObject = new JSONObject(json.toString());
            // getString throws JSONException when "message" is missing, which lands in the catch
            // and skips every view update below.
            final String message = dataObject.getString("message");
            // Success is signalled by the message equalling the localized OK button text; any
            // other text is shown to the user as the error.
            if (!message.equals(fragment.getString(R.string.ok_button))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                builder.setMessage(message);
                builder.setNegativeButton(R.string.ok_button, this::onOkClicked);
                builder.setOnDismissListener(this::onDialogDismissed);
                builder.show();
            } else {
                // convertHtml below reads the base URL from noticeDetail, so the parsed item has
                // to be stored before the HTML is built.
                fragment.setNoticeDetail(CourseListParse.parseDataItem(dataObject));
                // A parse that yields null stops here, before the WebView or views are touched;
                // the check at the end of the method does not run on this path.
                if (fragment.getNoticeDetail() == null) {
                    return;
                }
                // The stylesheet link is spliced between head and converted body; with the asset
                // base URL below, style.css or style_darkmode.css resolves to a file in the app's
                // assets.
                if (ToastHelper.isNightMode(fragment.requireContext())) {
                    fragment.htmlContent = fragment.htmlHead + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_darkmode.css\" />"
                            + fragment.convertHtml(fragment.getNoticeDetail().getBody()) + fragment.htmlTail;
                } else {
                    fragment.htmlContent = fragment.htmlHead + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"
                            + fragment.convertHtml(fragment.getNoticeDetail().getBody()) + fragment.htmlTail;
                }
                fragment.getWebView().loadDataWithBaseURL("file:///android_asset/", fragment.htmlContent, "text/html", "UTF-8", null);

                if (fragment.getNoticeDetail().getImportantFlag()) {
                    fragment.getImportantView().setVisibility(View.VISIBLE);
                } else {
                    fragment.getImportantView().setVisibility(View.GONE);
                }
                if (fragment.getNoticeDetail().getAttachedFiles().size() > 0) {
                    fragment.getAttachIcon().setVisibility(View.VISIBLE);
                    fragment.getAttachIcon().setColorFilter(ResourcesCompat.getColor(fragment.getContext().getResources(), R.color.icon_color, null));
                } else {
                    fragment.getAttachIcon().setVisibility(View.GONE);
                }
                // Only the first ten characters of the publish date are kept; an absent date
                // leaves the date view untouched.
                String dateTime = "";
                if (fragment.getNoticeDetail().getPublishDate() != null) {
                    dateTime = fragment.getNoticeDetail().getPublishDate().substring(0, 10);
                }
                if (!dateTime.isEmpty()) {
                    // The form is picked by the default locale's display language name. Fields
                    // come from fixed positions (year 0–3, month 5–6, day 8–9), so a
                    // year-month-day prefix becomes day:month:year for "English" and
                    // year年month月day日 otherwise.
                    String language = java.util.Locale.getDefault().getDisplayLanguage();
                    if (language.equals("English")) {
                        fragment.setFormattedDate(
                                dateTime.substring(8, 10)
                                        + ":"
                                        + dateTime.substring(5, 7)
                                        + ":"
                                        + dateTime.substring(0, 4));
                    } else {
                        fragment.setFormattedDate(
                                dateTime.substring(0, 4)
                                        + "年"
                                        + dateTime.substring(5, 7)
                                        + "月"
                                        + dateTime.substring(8, 10)
                                        + "日");
                    }
                    fragment.getDateTimeView().setText(fragment.getFormattedDate());
                }
                fragment.getAuthorView().setText(fragment.getNoticeDetail().getPersonInCharge());
                fragment.getAttachList().setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                // The adapter is only built while the fragment is attached; the fragment handles
                // item clicks through onItemClick, which downloads the tapped attachment.
                if (fragment.getContext() != null) {
                    fragment.setAttachAdapter(
                            new AttachFileAdapter(
                                    fragment.getContext(),
                                    fragment.getNoticeDetail().getAttachedFiles()));
                    fragment.getAttachAdapter().setOnItemClickListener(fragment);
                    fragment.getAttachList().setAdapter(fragment.getAttachAdapter());
                }
                // From here DetailWebViewClient decides where links tapped in the notice go and
                // reveals the attachment list when the page finishes.
                fragment.getWebView().setWebViewClient(new DetailWebViewClient(this));
                // Only when opened from a link does the section view take the course name from
                // data.course.name; clearing the flag stops later emissions from doing it again,
                // and a missing key throws into the catch below.
                if (fragment.isFromCourseList()) {
                    fragment.setCourseNameDetail(dataObject.getJSONObject("data").getJSONObject("course").getString("name"));
                    fragment.getSectionNameView().setText(fragment.getCourseNameDetail());
                    fragment.setFromCourseList(false);
                }
            }
        } catch (final JSONException e) {
            // Parse failures are only logged; the spinner is already hidden, so the screen keeps
            // whatever views were set before the exception.
            AppLog.errorTagged(NoticeDetailFragment.class, e.getMessage());
        }
        // Also reached after the error-dialog branch, where this call sets no noticeDetail.
        if (fragment.getNoticeDetail() == null) {
            AppLog.error("コースリストが空です。");
        }
    }
}
