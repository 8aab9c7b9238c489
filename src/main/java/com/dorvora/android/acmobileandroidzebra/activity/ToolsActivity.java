/*
 * Builds the settings screen as a framework PreferenceActivity, sending layout, menu and lifecycle
 * calls through a lazily created AppCompatDelegate. That lets it show an AppCompat action bar or a
 * custom header with a back button, which is used on SDK 35 and later, and in landscape below SDK
 * 35. onCreate loads the preference XML and looks up each preference by key into fields. It then
 * attaches listeners that confirm 3G use, keep list summaries in step with the chosen value,
 * delete downloaded materials or attached files, and open the push or account settings screens.
 * The anonymous listeners reach the activity's fields through the static accessors. Free-space
 * summaries are recomputed on every resume and after attached files are deleted.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.provider.VideoMaterialProvider;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FeatureFlags;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.net.VideoSettings;

import java.io.File;
import java.util.List;

/**
 * Extends the framework PreferenceActivity rather than an AppCompat activity, so every AppCompat
 * feature used here comes through the delegate field.
 */
public class ToolsActivity extends PreferenceActivity {

    /**
     * Created on first use by getAppCompatDelegate; every override that touches views, menus or
     * lifecycle goes through it, so it must exist before super.onCreate inflates anything.
     */
    private AppCompatDelegate delegate;

    /**
     * The preference fields are assigned in onCreate from the loaded XML by key and stay null
     * until then; the listeners read them through the static accessors.
     */
    private CheckBoxPreference using3g;

    private CheckBoxPreference variablePlaybackSpeed;

    private ListPreference videoQuality;

    private ListPreference lectureRotate;

    private Preference mailAddressSettings;

    private Preference notificationSettings;

    private ListPreference savingLocation;

    private PreferenceCategory playerSettings;

    /**
     * Account id and auth token arrive as intent extras, survive recreation through the
     * instance-state bundle, and are forwarded to the push settings screen.
     */
    private String accountId;

    private String authToken;

    private Boolean defaultFlag = false;

    /**
     * Bytes per megabyte (1024 × 1024 = 1,048,576), used to turn free byte counts into whole
     * megabytes.
     */
    private static long MEGABYTE = 1024L * 1024L;
    /**
     * Always this activity; getActivity returns it, so listener code reaches the activity through
     * one path.
     */
    private ToolsActivity activityRef = this;
    int count = 0;

    /**
     * All three setContentView overloads hand the view to the delegate so it is placed inside
     * AppCompat's decor, which hosts the support action bar and the custom header.
     */
    @Override
    public void setContentView(int layoutResID) {
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    /**
     * Lazily creates the delegate with no callback; later calls return the same instance, so the
     * state set up in onCreate lasts for the activity's life.
     */
    private AppCompatDelegate getAppCompatDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Click handler for the custom header's back button on SDK 35 and later; it only finishes and
     * does not go through onKeyUp, so CourseSelectionActivity is not started from here.
     */
    private void finishOnBackClick(View view) {
        finish();
    }

    /**
     * Same behavior for the header that is swapped in when the screen is in landscape below SDK
     * 35.
     */
    private void finishOnBackClickCutout(View view) {
        finish();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    /**
     * Menu inflation and invalidation also go through the delegate, so the support action bar's
     * menu is the one affected.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    /*
     * 内部ストレージの空き容量を更新
     */
    public void updateInternalStorageSummary() {

        // The "internal_available" key must exist in the loaded XML; otherwise the lookup returns
        // null and setting the summary fails.
        Preference findPreference =
                getPreferenceScreen().findPreference("internal_available");

        String path = android.os.Environment.getDataDirectory().getAbsolutePath();
        File root = new File(path);
        // Free space of the device data directory, truncated to whole megabytes: 5,368,709,120
        // free bytes / 1,048,576 gives "5120 MB", and anything under 1,048,576 bytes shows "0 MB".
        long lDataMemory = root.getFreeSpace();
        long lUsableMemory = lDataMemory / MEGABYTE;
        String sDispMemory = lUsableMemory + " MB";
        findPreference.setSummary(sDispMemory);
    }

    /**
     * Looks up the platform's status_bar_height dimension; if no resource id is found (0), the
     * result stays 0 and the header spacer gets zero height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the action bar that the delegate built for the current theme.
     */
    public ActionBar getActionBarCompat() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    /**
     * Reached from the home button through onMenuItemSelected; it does the default back handling,
     * not the CourseSelectionActivity route taken in onKeyUp.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forwarded so the delegate can reapply configuration-dependent state such as the action bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed and the delegate created before super.onCreate, which
        // is where the framework first inflates views.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        // The theme is set before super.onCreate so the window is built with it; SDK 35 and later
        // get the cutout theme, whose screen uses the custom header instead of an action bar.
        if (Build.VERSION.SDK_INT >= 35) {
            setTheme(R.style.Theme_CutoutMode);
        } else {
            setTheme(R.style.Theme_DarkMode_ActionBar);
        }
        super.onCreate(savedInstanceState);

        // The extras are null if the caller did not supply them; on recreation,
        // onRestoreInstanceState later overwrites both values with the saved ones.
        accountId = getIntent().getStringExtra("accountId");
        authToken = getIntent().getStringExtra("authToken");
        // On SDK 35 and later the custom layout supplies the header: the spacer view is sized to
        // the status bar height, and the back button, title and right-hand view are wired only
        // when the spacer has layout params.
        if (Build.VERSION.SDK_INT >= 35) {
            setContentView(R.layout.layout_custom_tools_activity);
            ViewGroup.LayoutParams layoutParams = findViewById(R.id.viewStatus).getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = getStatusBarHeight();
                findViewById(R.id.viewStatus).setLayoutParams(layoutParams);
                findViewById(R.id.viewStatus).requestLayout();
                findViewById(R.id.btBack).setOnClickListener(view -> finishOnBackClick(view));
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.menu_list_setting));
                findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
            }

        } else {
            // Below SDK 35 the AppCompat action bar shows an up arrow and the settings title
            // wrapped in a white font tag, over the actionbar drawable background.
            final ActionBar actionBar = getActionBarCompat();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.menu_list_setting) + "</font>", Html.FROM_HTML_MODE_COMPACT));

            Drawable backgroundDrawable = getResources().getDrawable(R.drawable.actionbar, null);
            actionBar.setBackgroundDrawable(backgroundDrawable);
        }
        // Exactly one variable-speed XML is added, the ok variant only when the feature is both
        // enabled and available; tools.xml is appended after it, so its preferences follow on the
        // screen.
        if (FeatureFlags.isEnabled() && FeatureFlags.isAvailable()) {
            addPreferencesFromResource(R.xml.variable_speed_ok);
        } else {
            addPreferencesFromResource(R.xml.variable_speed_ng);
        }
        addPreferencesFromResource(R.xml.tools);

        // Each lookup below casts by key, so each key must exist in the XML loaded above with the
        // matching preference type; otherwise the cast fails or a later call hits null.
        playerSettings = (PreferenceCategory) this.getPreferenceScreen().findPreference(
                "player_settings");

        variablePlaybackSpeed = (CheckBoxPreference) this.getPreferenceScreen().findPreference(
                "variable_playback_speed");

        using3g = (CheckBoxPreference) this.getPreferenceScreen().findPreference(
                "using_3g");

        // 3G confirmation: the listener returns true so the checkbox change is applied, and when a
        // warning dialog is shown, its buttons then set the checkbox to match the user's answer.
        using3g.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // Colors both dialog buttons; it runs from the show listener because AlertDialog
            // creates its buttons only when shown, so getButton returns null before that.
            private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setTextColor(getResources().getColor(R.color.option_button_activated, null));
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setTextColor(getResources().getColor(R.color.option_button_activated, null));
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The dialog appears only when VideoSettings.getUsing3g returns false at the
                // moment of the change; change listeners run before the framework stores newValue,
                // and otherwise the change is simply accepted.
                if (!VideoSettings.getUsing3g(getActivity(ToolsActivity.this))) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity(ToolsActivity.this));
                    alertDialog.setMessage(
                            StringUtil.fromHtml(getActivity(ToolsActivity.this).getString(R.string.lecture_3g_warning)));

                    alertDialog.setPositiveButton(
                            getActivity(ToolsActivity.this).getString(R.string.lecture_3g_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Agreeing sets RESULT_OK for the caller and keeps the box
                                    // checked.
                                    getActivity(ToolsActivity.this).setResult(Activity.RESULT_OK);
                                    getUsing3gPref(ToolsActivity.this).setChecked(true);
                                }
                            });

                    alertDialog.setNegativeButton(
                            getActivity(ToolsActivity.this).getString(R.string.lecture_3g_disagree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disagreeing, or cancelling by back or an outside touch
                                    // below, sets RESULT_CANCELED and unchecks the box, undoing
                                    // the change that returning true let through.
                                    getActivity(ToolsActivity.this).setResult(Activity.RESULT_CANCELED);
                                    getUsing3gPref(ToolsActivity.this).setChecked(false);
                                }
                            });

                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    getActivity(ToolsActivity.this).setResult(Activity.RESULT_CANCELED);
                                    getUsing3gPref(ToolsActivity.this).setChecked(false);
                                }
                            });
                    final AlertDialog dialog = alertDialog.create();
                    // Tinting waits for the show event, after the buttons exist.
                    dialog.setOnShowListener(dialogInterface -> {
                        tintDialogButtons(dialog,dialogInterface);
                    });
                    dialog.show();
                }
                return true;
            }
        });

        AppLog.debug("using_3g:" + VideoSettings.getUsing3g(ToolsActivity.this));

        videoQuality = (ListPreference) this.getPreferenceScreen().findPreference(
                "video_quality");
        // The initial summary fills the format string with the label of the value that is
        // currently stored.
        videoQuality.setSummary(
                activityRef.getString(R.string.video_resolution_summary, videoQuality.getEntry()));
        videoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Maps the new value to its label by position, because entry values and entries
                // are parallel arrays: with values {"low","high"}, entries {"Low","High"} and
                // newValue "high", the match at index 1 gives "High". With no match, the label
                // stays empty.
                CharSequence[] entry = getVideoQualityPref(ToolsActivity.this).getEntryValues();
                CharSequence summary = "";
                CharSequence[] entries = getVideoQualityPref(ToolsActivity.this).getEntries();
                for (int i = 0; i < entry.length; i++) {
                    if (entry[i].equals(newValue)) {
                        summary = entries[i];
                        break;
                    }
                }
                getVideoQualityPref(ToolsActivity.this).setSummary(
                        getActivity(ToolsActivity.this).getString(R.string.video_resolution_summary,
                                summary));
                // setValue stores the value itself, so the listener returns false to keep the
                // framework from applying the same change again.
                getVideoQualityPref(ToolsActivity.this).setValue(newValue.toString());
                return false;
            }
        });
        AppLog.debug("video_quality:" + VideoSettings.getVideoQuality(ToolsActivity.this));

        lectureRotate = (ListPreference) this.getPreferenceScreen().findPreference(
                "lecture_rotate");
        lectureRotate.setSummary(
                activityRef.getString(R.string.lecture_rotate_summary, lectureRotate.getEntry()));
        lectureRotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same value-to-label lookup and manual setValue as the video quality listener,
                // using the rotate summary string.
                CharSequence[] entry = getLectureRotatePref(ToolsActivity.this).getEntryValues();
                CharSequence summary = "";
                CharSequence[] entries = getLectureRotatePref(ToolsActivity.this).getEntries();
                for (int i = 0; i < entry.length; i++) {
                    if (entry[i].equals(newValue)) {
                        summary = entries[i];
                        break;
                    }
                }
                getLectureRotatePref(ToolsActivity.this).setSummary(
                        getActivity(ToolsActivity.this).getString(R.string.lecture_rotate_summary, summary));
                getLectureRotatePref(ToolsActivity.this).setValue(newValue.toString());
                return false;
            }
        });

        this.getPreferenceScreen().findPreference("delete_materials").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    // Same button tinting as the 3G dialog, for the delete-materials confirmation.
                    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
                        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negative.setTextColor(getResources().getColor(R.color.option_button_activated, null));
                        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positive.setTextColor(getResources().getColor(R.color.option_button_activated, null));
                    }

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                getActivity(ToolsActivity.this));
                        alertDialog.setTitle(R.string.delete_materials);
                        alertDialog.setMessage(R.string.do_you_delete_materials);

                        alertDialog.setPositiveButton(
                                getActivity(ToolsActivity.this).getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes sets RESULT_OK, deletes the provider's rows with no
                                        // selection, removes the materials directory under the
                                        // app's files dir, and then shows a toast.
                                        getActivity(ToolsActivity.this).setResult(Activity.RESULT_OK);
                                        getActivity(ToolsActivity.this).getContentResolver()
                                                .delete(VideoMaterialProvider.CONTENT_URI, null, null);
                                        FileUtil.deleteFilesRecursively(
                                                getActivity(ToolsActivity.this).getFilesDir()
                                                        + "/materials");
                                        Toast.makeText(getActivity(ToolsActivity.this),
                                                R.string.deleted, Toast.LENGTH_SHORT).show();
                                    }
                                });

                        alertDialog.setNegativeButton(
                                getActivity(ToolsActivity.this).getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity(ToolsActivity.this).setResult(Activity.RESULT_CANCELED);
                                    }
                                });
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setOnShowListener(dialogInterface -> {
                            tintDialogButtons(dialog,dialogInterface);
                        });
                        dialog.show();
                        // Returning false leaves the click unconsumed, so the preference's default
                        // click handling can still run after the dialog is shown.
                        return false;
                    }
                });

        notificationSettings = this.getPreferenceScreen().findPreference(
                "notification_settings");
        notificationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The push settings screen opens only when NetworkStatus reports online; otherwise
                // the click does nothing here. The account id and token go along as extras, under
                // request code 0.
                if (NetworkStatus.isOnline(getActivity(ToolsActivity.this).getApplicationContext(),
                        true)) {
                    Intent intent = new Intent(ToolsActivity.this.getApplicationContext(),
                            PushSettingsActivity.class);

                    intent.putExtra("accountId", getAccountId(ToolsActivity.this));
                    intent.putExtra("authToken", getAuthToken(ToolsActivity.this));
                    ToolsActivity.this.startActivityForResult(intent, 0);
                }
                return false;
            }
        });

        mailAddressSettings = this.getPreferenceScreen().findPreference(
                "mail_address_settings");
        mailAddressSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (NetworkStatus.isOnline(getActivity(ToolsActivity.this).getApplicationContext(),
                        true)) {
                    Intent intent = new Intent(ToolsActivity.this.getApplicationContext(),
                            SupportActivity.class);
                    intent.putExtra("SUPPORT_TYPE", "ACCOUNT_SETTINGS");

                    // The URL is secureAuthUrl + "/direct?continue=" + secureAuthUrl +
                    // "/account/form&", so the continue target is the account form on the same
                    // base; it is started with request code 3.
                    intent.putExtra("URL",
                            CampusUtils.secureAuthUrl + "/direct?continue=" + CampusUtils.secureAuthUrl
                                    + "/account/form&");
                    ToolsActivity.this.startActivityForResult(intent, 3);
                }
                return false;
            }
        });

        savingLocation = (ListPreference) this.getPreferenceScreen().findPreference(
                "saving_location");
        // With external storage mounted, the location can be chosen by the user and uses the same
        // label lookup and manual setValue as the other lists.
        if (FileUtil.isExternalStorageMounted()) {
            savingLocation.setSummary(activityRef.getString(R.string.saving_location_summary,
                    savingLocation.getEntry()));
            savingLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CharSequence[] entry = getSavingLocationPref(ToolsActivity.this).getEntryValues();
                    CharSequence summary = "";
                    CharSequence[] entries = getSavingLocationPref(ToolsActivity.this).getEntries();
                    for (int i = 0; i < entry.length; i++) {
                        if (entry[i].equals(newValue)) {
                            summary = entries[i];
                            break;
                        }
                    }
                    getSavingLocationPref(ToolsActivity.this).setSummary(
                            getActivity(ToolsActivity.this).getString(
                                    R.string.saving_location_summary, summary));
                    getSavingLocationPref(ToolsActivity.this).setValue(newValue.toString());
                    return false;
                }
            });
        } else {
            // With no external storage, the stored value is forced to the INTERNAL_STORAGE enum
            // name and the preference is disabled, so the setting cannot point at absent storage.
            savingLocation.setSummary(activityRef.getString(R.string.saving_location_summaryNotFoundSd));
            savingLocation.setValue(AttachFileLocation.INTERNAL_STORAGE.name());
            savingLocation.setEnabled(false);
        }

        getPreferenceScreen().findPreference("delete_attachfiles")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
                        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negative.setTextColor(getResources().getColor(R.color.option_button_activated, null));
                        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positive.setTextColor(getResources().getColor(R.color.option_button_activated, null));
                    }

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                getActivity(ToolsActivity.this));
                        alertDialog.setTitle(R.string.delete_attachfiles);
                        alertDialog.setMessage(R.string.do_you_delete_files);

                        alertDialog.setPositiveButton(
                                getActivity(ToolsActivity.this).getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity(ToolsActivity.this).setResult(Activity.RESULT_OK);

                                        // Deletes everything under the root path of the saving
                                        // location selected at click time; an empty path deletes
                                        // nothing and shows no message, although RESULT_OK has
                                        // already been set.
                                        String rootPath = VideoSettings
                                                .getSavingLocation(getActivity(ToolsActivity.this))
                                                .getRootPath(getActivity(ToolsActivity.this));
                                        if (StringUtil.isNotEmpty(rootPath)) {
                                            FileUtil.deleteFilesRecursively(rootPath);
                                            CampusUtils.showMessage(getActivity(ToolsActivity.this),
                                                    getActivity(ToolsActivity.this).getString(
                                                            R.string.deleted_attached_files));

                                            // Recomputes the SD and internal free-space summaries
                                            // so the freed space shows at once.
                                            refreshStorageSummaries(ToolsActivity.this);
                                        }
                                    }
                                });

                        alertDialog.setNegativeButton(
                                getActivity(ToolsActivity.this).getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity(ToolsActivity.this).setResult(Activity.RESULT_CANCELED);
                                    }
                                });
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setOnShowListener(dialogInterface -> {
                            tintDialogButtons(dialog,dialogInterface);
                        });
                        dialog.show();
                        return false;
                    }
                });

        // The system_version summary shows the app's version name.
        String version = CampusUtils.getAppVersionName();
        getPreferenceScreen().findPreference("system_version").setSummary(version);
        // Called here and whenever the window regains focus; the custom header is inflated only
        // once.
        applyLandscapeWindowLayout();
    }

    /**
     * The static accessors give the anonymous listeners one path to the activity's fields; each
     * returns the field's value at call time.
     */
    static String getAccountId(ToolsActivity activity) {
        return activity.accountId;
    }

    static ToolsActivity getActivity(ToolsActivity activity) {
        return activity.activityRef;
    }

    static String getAuthToken(ToolsActivity activity) {
        return activity.authToken;
    }

    static ListPreference getLectureRotatePref(ToolsActivity activity) {
        return activity.lectureRotate;
    }

    static ListPreference getSavingLocationPref(ToolsActivity activity) {
        return activity.savingLocation;
    }

    static CheckBoxPreference getUsing3gPref(ToolsActivity activity) {
        return activity.using3g;
    }

    static ListPreference getVideoQualityPref(ToolsActivity activity) {
        return activity.videoQuality;
    }

    /**
     * Recomputes both storage summaries, since updateSdCardSummary also refreshes the internal
     * one.
     */
    static void refreshStorageSummaries(ToolsActivity activity) {
        activity.updateSdCardSummary();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is released after the framework teardown.
        getAppCompatDelegate().onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing back returns to CourseSelectionActivity with the tools fragment requested, and
        // this screen finishes. REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking a new one. Other keys go straight to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(activityRef, CourseSelectionActivity.class);
                intent.putExtra("fragment", "tools");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the home/up item acts, by calling onBackPressed; every item is reported as handled,
        // because true is returned in all cases.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate, onPostResume and onStop are each forwarded after the framework call, so
        // the delegate can finish and pause its action bar setup in step with the activity.
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the values saved in onSaveInstanceState, replacing whatever the relaunch intent
        // carried.
        super.onRestoreInstanceState(savedInstanceState);
        accountId = savedInstanceState.getString("accountId");
        authToken = savedInstanceState.getString("authToken");
    }

    @Override
    public void onResume() {
        // Every resume logs the settings screen view and recomputes the free-space summaries, so
        // changes made while the user was away appear.
        super.onResume();
        FAUtil.logScreenView(this, FAUtil.ScreenName.Setting);
        updateSdCardSummary();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onRestoreInstanceState can bring back the credentials after the process or
        // activity is recreated.
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Title changes are passed to the delegate so the support action bar shows them.
        getAppCompatDelegate().setTitle(title);
    }

    /*
     * アプリ用の領域の外部ストレージのSDカード状態を更新
     */
    private void updateSdCardSummary() {
        // Uses the first removable storage path, with megabytes computed as for internal storage.
        // A null list leaves the SD summary unchanged, and an empty list shows the not-found
        // string. The internal summary is refreshed in every case.
        Preference findPreference = getPreferenceScreen().findPreference("sd_available");
        List<String> stringList = FileUtil.getRemovableStoragePaths(getApplicationContext());
        if (stringList != null) {
            if (!stringList.isEmpty()) {
                String sSdCardPath = stringList.get(0);
                AppLog.debug(sSdCardPath);

                File filePath = new File(sSdCardPath);
                long lDataMemory = filePath.getFreeSpace();
                long lUsableMemory = lDataMemory / MEGABYTE;
                String sDispMemory = lUsableMemory + " MB";
                findPreference.setSummary(sDispMemory);
            } else {
                findPreference.setSummary(R.string.not_found_sd_card);
            }
        }
        updateInternalStorageSummary();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window flags and attributes are reapplied each time focus returns, for example after a
        // dialog closes; only the header swap is guarded against repeating.
        if (hasFocus) {
            applyLandscapeWindowLayout();
        }
    }

    public void applyLandscapeWindowLayout() {
        // Does nothing in portrait. In landscape it lets content draw behind the system bars, and
        // below SDK 35 it also lets content extend into short-edge display cutouts.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = this.getWindow();
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false);
                if (Build.VERSION.SDK_INT < 35) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(params);
                }

                // Below SDK 35 the action bar is hidden and replaced by the custom header; the
                // null check on the spacer view is what stops a second swap, because the spacer
                // exists after the first. On SDK 35 and later the header already came from
                // onCreate.
                if (Build.VERSION.SDK_INT < 35 && findViewById(R.id.viewStatus) == null) {
                    ActionBar actionBar = getActionBarCompat();
                    actionBar.hide();

                    // Built as in onCreate's SDK 35 branch, except that here the back button,
                    // title and right-hand view are wired even when the spacer has no layout
                    // params.
                    setContentView(R.layout.layout_custom_tools_activity);
                    View view = findViewById(R.id.viewStatus);
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = getStatusBarHeight();
                        view.setLayoutParams(layoutParams);
                        view.requestLayout();
                    }
                    findViewById(R.id.btBack).setOnClickListener(view1 -> finishOnBackClickCutout(view1));
                    ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.menu_list_setting));
                    findViewById(R.id.viewRight).setVisibility(View.VISIBLE);

                }
            }
        }
    }

}
