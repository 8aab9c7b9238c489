/*
 * Collects and mails an error report about a course or a lecture. onActivityCreated fills the
 * views from the arguments written by createInstance, then logs in asynchronously, stores the
 * account and asks the server for the user's email to prefill the address field. The send menu
 * item and showSendConfirmation open the same confirmation dialog. Its send button runs
 * validateFields and then submitReport, which reads the views into an ordered string array for
 * SendReportTask. That task builds the mail body, appends device information and the log, sends
 * the mail, and on success shows a toast and goes back.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.async.AccountLoginTask;
import auth.MailSender;
import app.course.api.JsonPoster;
import app.course.api.JsonResultListener;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ErrorReportFragment extends BaseFragment implements AlertDialogFragment.OnDialogResultListener {
    private TextView mailAddressView;
    private TextView userNameView;
    private TextView courseNameView;
    private TextView lectureNameView;
    private TextView explanationView;
    private TextInputLayout lectureNameLayout;

    /**
     * Captured in onActivityCreated and handed to SendReportTask so the task can show its loading
     * dialog.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Null means a course-level report: the lecture field is hidden and the shorter mail body
     * format is used.
     */
    private LearningParams learningParams;
    private Context context;
    private View rootView;

    /**
     * Set by the login callback; submitReport passes it to SendReportTask, which reads its id for
     * the mail body.
     */
    private NamedLink account;
    /**
     * Comes from the arguments rather than from a view, and travels to the task as the fourth
     * report parameter.
     */
    private String courseId;

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it account, courseId and learningParams, across
        // configuration changes; only the views are rebuilt by onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_post_error_report, container, false);

        mailAddressView = (TextView) rootView.findViewById(R.id.error_report_mail_address);
        userNameView = (TextView) rootView.findViewById(R.id.error_report_user_name);
        courseNameView = (TextView) rootView.findViewById(R.id.error_report_course_name);
        lectureNameView = (TextView) rootView.findViewById(R.id.error_report_lecture_name);
        lectureNameLayout = (TextInputLayout) rootView.findViewById(R.id.error_report_lecture_name_input_layout);
        explanationView = (TextView) rootView.findViewById(R.id.error_report_explanation);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view so the retained instance does not keep holding it once the view
        // is destroyed.
        rootView = null;
    }

    @Override
    public void onNegativeClick(int id, Bundle params) {
        // 100 is the request code set in showMessageDialog, so closing any error message leaves
        // this screen through the activity's back press.
        if (id == 100) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onButtonClick(int id, int button, Bundle params) {
        if (id == 100) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean consumesBackPress() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the same dialog as the send item in onContextItemSelected; sending goes ahead only
     * when validateFields passes.
     */
    public void showSendConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.error_report_err_send_dialog_title));
        builder.setMessage(getString(R.string.error_report_err_send_dialog_message));
        builder.setPositiveButton(getString(R.string.error_report_err_send_dialog_send_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (canSendReport()) {
                    sendReport();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.error_report_err_send_dialog_cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();

        // AlertDialog.getButton returns the buttons only after the dialog is shown, which is why
        // coloring happens in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            colorConfirmDialogButtons(dialog, dialogInterface);
        });

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are expected to come from createInstance; if getArguments() returned null,
        // these calls would throw.
        String userName = getArguments().getString("userName");
        String courseName = getArguments().getString("courseName");
        this.courseId = getArguments().getString("courseId");
        String lectureName = getArguments().getString("lectureName");
        String explanation = getArguments().getString("explanation");

        learningParams = (LearningParams) getArguments().getSerializable("LearningParams");

        context = getActivity();
        fragmentManager = getFragmentManager();

        if (courseName != null) {
            courseNameView.setText(courseName);
        }

        // The lecture name is shown only for a lecture-level report; without LearningParams its
        // whole input layout is hidden.
        if (null == learningParams) {
            lectureNameLayout.setVisibility(View.GONE);
        } else {
            if (lectureName != null) {
                lectureNameView.setText(lectureName);
            }
        }

        if (userName != null) {
            userNameView.setText(userName);
        }

        if (explanation != null) {
            explanationView.setText(explanation);
        }

        // The login and the user info request are asynchronous. Each callback checks isAdded() first
        // and stops when it is false.
        new AccountLoginTask(context, new AccountLoginTask.LoginResultListener() {
            @Override
            public void onLoginSuccess(NamedLink account) {
                if (!isAdded()) return;
                setAccount(account);
                try {
                    // Requests the user info with an empty JSON body, authenticated by the account
                    // id and token returned from the login.
                    new JsonPoster().postJson(account.getId(), account.getAuthToken(), "ac.GetUserInfo", new JSONObject(), new JsonResultListener() {
                        @Override
                        public void onError(Exception err) {
                            if (isAdded()) {
                                showErrorMessage(getString(R.string.network_failed));
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            if (!isAdded()) return;

                            // The email is filled in only when user_info holds a non-empty email;
                            // a missing object, a missing key or an empty string all fall through
                            // to the not-found message.
                            JSONObject userInfo = response.optJSONObject("user_info");
                            if (userInfo != null) {
                                String email = userInfo.optString("email", "");
                                if (!email.isEmpty()) {
                                    getMailAddressView().setText(email);
                                    return;
                                }
                            }

                            if (isAdded()) {
                                showErrorMessage(getString(R.string.error_report_email_notfound));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure thrown while starting the request is reported the same way as a
                    // network error.
                    if (isAdded()) {
                        showErrorMessage(getString(R.string.network_failed));
                    }
                }
            }

            @Override
            public void onLoginFailure(Exception err) {
                if (isAdded()) {
                    // The login failed without an account, so it redirects with null, unlike
                    // onInvalidAccount, which passes the rejected account.
                    AccountLoginTask.redirectToLogin(getActivity(), null);
                }
            }

            @Override
            public void onInvalidAccount(NamedLink account, Exception err) {
                if (isAdded()) {
                    AccountLoginTask.redirectToLogin(getActivity(), account);
                }
            }
        }).execute();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The method returns true for every item, so other context items are reported as handled
        // without any action.
        if (item.getItemId() == R.id.send) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.error_report_err_send_dialog_title));
            builder.setMessage(getString(R.string.error_report_err_send_dialog_message));
            builder.setPositiveButton(getString(R.string.error_report_err_send_dialog_send_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (canSendReport()) {
                        sendReport();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.error_report_err_send_dialog_cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialog = builder.create();

            dialog.setOnShowListener(dialogInterface -> {
                colorSendDialogButtons(dialog, dialogInterface);
            });

            dialog.show();
        }

        return true;
    }

    private void colorSendDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));
    }

    private void colorConfirmDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));
    }

    private void setAccount(NamedLink account) {
        this.account = account;
    }

    private TextView getMailAddressView() {
        return mailAddressView;
    }

    private void showErrorMessage(String message) {
        showMessageDialog(message);
    }

    private boolean canSendReport() {
        return validateFields();
    }

    private void sendReport() {
        submitReport();
    }

    /**
     * Parameters land under different keys: subject becomes courseName, content becomes courseId,
     * explanation becomes lectureName and message becomes explanation. The user label joins id and
     * name with a space, for example "42" and "Admin" give "42 Admin".
     */
    public static ErrorReportFragment createInstance(
            String userId, String userName, String subject, String content, String explanation,
            LearningParams learningParams, String message) {
        ErrorReportFragment fragment = new ErrorReportFragment();

        Bundle args = new Bundle();
        args.putString("userName", userId + " " + userName);
        args.putString("courseName", subject);
        args.putString("courseId", content);
        args.putString("lectureName", explanation);

        try {
            // If this throws, the failure is logged and the key is left out, so onActivityCreated
            // reads a null learningParams and treats the report as course-level.
            args.putSerializable("LearningParams", learningParams);
        } catch (Exception e) {
            AppLog.errorTagged(ErrorReportFragment.class, e.getMessage());
        }

        args.putString("explanation", message);

        fragment.setArguments(args);

        return fragment;
    }

    private void showMessageDialog(String message) {
        // Shows an empty title and one positive button; request code 100 routes the result back to
        // onNegativeClick and onButtonClick.
        new AlertDialogFragment.Builder(this).setTitle("")
                .setMessage(message).setPositiveLabelRes(R.string.yes)
                .setRequestCode(100).show();
    }

    private void submitReport() {
        String userName = this.userNameView.getText().toString();
        String mailAddress = this.mailAddressView.getText().toString();
        String courseName = this.courseNameView.getText().toString();
        String explanation = this.explanationView.getText().toString();
        String lectureName = this.lectureNameView.getText().toString();

        SendReportTask task = new SendReportTask(
                getActivity(), learningParams, account, fragmentManager);
        // The order is a contract with doInBackground: indexes 0 to 4 are always read, and index 5
        // is read only when learningParams is set, where it becomes the slide value.
        String[] params = new String[]{userName, mailAddress, courseName, courseId, explanation, lectureName};
        task.execute(params);
    }

    private boolean validateFields() {
        boolean result = true;
        // Both checks run even if the first one fails, so every empty required field shows its
        // error at the same time.
        if (StringUtil.isBlankFullWidth(mailAddressView.getText().toString())) {
            mailAddressView.setError(getString(R.string.error_report_err_mail_address));
            result = false;
        }
        String explanation = explanationView.getText().toString();
        if (StringUtil.isBlankFullWidth(explanation)) {
            explanationView.setError(getString(R.string.error_report_err_explanation));
            result = false;
        }
        return result;
    }

    /**
     * Static, and holding the activity only weakly, so the running task keeps neither this
     * fragment nor the activity alive.
     */
    private static class SendReportTask extends AsyncTask<String, Integer, Boolean> {
        WeakReference<Activity> activityRef;
        AirCampusLoadingDialogFragment progressDialog;
        FragmentManager fragmentManager;
        LearningParams learningParams;
        NamedLink account;

        private SendReportTask(Activity activity, LearningParams learningParams, NamedLink account,
                               FragmentManager fragmentManager) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.learningParams = learningParams;
            this.account = account;
            this.fragmentManager = fragmentManager;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog before the work starts; onPostExecute dismisses it whatever
            // the outcome.
            progressDialog = FragmentNavigator.showMessageDialog(
                    fragmentManager, R.string.ready, "PostReportTask");
        }

        private String buildCourseBody(Activity activity, String userName, String mailAddress,
                                       String subject, String content, String explanation) {
            String bodyFmt = activity.getString(R.string.error_report_body_course);
            return String.format(bodyFmt, userName, mailAddress, subject, content, explanation);
        }

        private String buildReportBody(Activity activity, String userName, String mailAddress,
                                       String subject, String content, String explanation, String slide,
                                       String sessionNo, String movieId) {
            String bodyFmt = activity.getString(R.string.error_report_body);
            // Explanation moves to the last format slot, after slide, session number and movie id,
            // so this resource must expect eight values in that order; buildCourseBody passes
            // five, with explanation last.
            return String.format(bodyFmt, userName, mailAddress, subject, content, slide,
                    sessionNo, movieId, explanation);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Activity activity = activityRef.get();
            // Returns false when the activity is gone; onPostExecute then fails the same check and
            // only dismisses the dialog.
            if (!CampusUtils.isActivityAlive(activity)) return false;

            String accountId = account.getId();
            String versionName = CampusUtils.getAppVersionName();
            String localInfoBodyFmt = activity.getString(R.string.error_report_local_info);
            String userName = params[0];
            String mailAddress = params[1];
            String subject = params[2];
            String content = params[3];
            String explanation = params[4];

            String body;
            if (null == learningParams) {
                body = buildCourseBody(activity, userName, mailAddress, subject, content, explanation);

            } else {
                String slide = params[5];
                String sessionNo = learningParams.getSessionNo();
                String movieId = learningParams.getFileName();
                body = buildReportBody(activity, userName, mailAddress, subject, content, explanation,
                        slide, sessionNo, movieId);
            }
            String date = StringUtil.nowTimestamp();
            String model = android.os.Build.MODEL;
            String product = android.os.Build.PRODUCT;
            String osVersion = android.os.Build.VERSION.RELEASE;
            // Appends the date, app version, device model, product, OS release and account id
            // through the local-info format.
            body += String.format(localInfoBodyFmt, date, versionName, model, product, osVersion, accountId);
            try {
                // Reading the log has its own try block, so a failure there still lets the mail go
                // out, possibly with only the header appended.
                body += "**** DLL ERROR LOG ****\n";
                body += DeviceUtils.readLogcat();
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            try {
                // Any exception from sending turns into false, which onPostExecute shows as a
                // network-failure toast.
                MailSender.sendMail(activity, subject, userName, mailAddress, explanation, "", body);
                return true;
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != progressDialog) {
                // Allows state loss because the task can finish after the activity has saved its
                // state.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
            Activity activity = activityRef.get();
            if (CampusUtils.isActivityAlive(activity)) {
                if (!Boolean.TRUE.equals(result)) {
                    CampusUtils.showToast(activity, activity.getString(R.string.network_failed));
                    return;
                }
                String message = activity.getString(R.string.error_report_err_sent);
                CampusUtils.showToast(activity, message);
                // On success the toast is followed by a back press, which closes the report
                // screen.
                activity.onBackPressed();
            }
        }
    }

}
