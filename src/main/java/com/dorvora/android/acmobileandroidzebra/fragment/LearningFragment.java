/*
 * Shows the learning menu for one lecture as a dialog. onCreateView decodes the LearningParams
 * from the "frag" argument and wires the play, download, material, complete, test, answer and
 * cancel buttons to their listeners. It enables, disables or hides each button from
 * DisplayButtonType values and the stored video download status. Static fields hold the fragment
 * manager, host activity, current instance and Dialog, so the listeners, threads and runnables in
 * this package can reach them without a fragment reference. onCreateDialog sets the dialog,
 * activity and instance fields, and onCreateView sets the manager. Nested types show message
 * dialogs, open a lecture's materials in an external viewer and let the user choose among several
 * materials.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;
import app.locale.LocaleStrings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseItemActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.io.IOException;

public class LearningFragment extends DialogFragment {

  /**
   * Overwritten by each onCreateView, so it holds the manager of the menu created most recently;
   * the progress and message dialogs throughout the package are shown through it.
   */
  private static FragmentManager fragmentManager;
  private static FragmentActivity hostActivity;
  /**
   * Public and static so the click listeners and LinkOpenRunnable can call dismiss on it. It is
   * replaced each time onCreateDialog runs.
   */
  public static Dialog dialog;
  private static LearningFragment currentInstance;

  /**
   * 学習メニューのビューを返却する。
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.learning, null);

    // 本体のFragmentManagerアクセス用にstaticフィールドにセットする。
    this.fragmentManager = getFragmentManager();
    // "frag" carries the params serialised by LetterCodec; "start_url" is only passed on to the
    // link listeners and from there to EnqueteFragment.
    String frag = getArguments().getString("frag");
    String startUrl = getArguments().getString("start_url");

    // 引数からLearningParamsを取得
    try {
      // If decoding throws IOException, all of the button setup below is skipped and the inflated
      // view is returned without listeners.
      LearningParams params = (LearningParams) LetterCodec.deserialize(frag);
      LectureDownloadActivity a = (LectureDownloadActivity) getActivity();

      // 各ボタンを準備
      Button playLocal = (Button) view.findViewById(R.id.play);
      Button download = (Button) view.findViewById(R.id.download);
      Button pdfView = (Button) view.findViewById(R.id.pdf_view);
      Button startComplete = (Button) view.findViewById(R.id.complete);
      Button cancel = (Button) view.findViewById(R.id.cancel);
      Button test = (Button) view.findViewById(R.id.test);
      // Test and answer start hidden and are made visible only when their params value is
      // non-empty.
      test.setVisibility(View.GONE);
      Button answer = (Button) view.findViewById(R.id.answer);
      answer.setVisibility(View.GONE);

      // ボタンの状態を判別型に
      DisplayButtonType playType = DisplayButtonType.getDisplayButtonType(params.getLocation());
      // Play state comes from the location value and download state from the grade value. The play
      // state also governs the download button in the first switch below.
      DisplayButtonType downloadType = DisplayButtonType.getDisplayButtonType(params.getGrade());

      DisplayButtonType testType = null;
      // Only a non-empty teacher name gives testType a value. The later switch repeats this check,
      // so it never switches on a null testType.
      if (!params.getTeacherName().equals("")) {
        testType = DisplayButtonType.getDisplayButtonType(params.getTeacherName());
        test.setVisibility(View.VISIBLE);
      }
      DisplayButtonType answerType = null;
      // The same pairing as for the test button: answerType is set only when the media URL is
      // non-empty, and the switch below checks this again.
      if (!params.getMediaUrl().equals("")) {
        answerType = DisplayButtonType.getDisplayButtonType(params.getMediaUrl());
        answer.setVisibility(View.VISIBLE);
      }

      DisplayButtonType pdfViewType = null;
      // Without a materials list, the material button follows the download state. For example, a
      // grade that maps to NO_ENABLE_DISPLAY disables both buttons.
      if (params.getMaterials() != null) {
        pdfViewType = DisplayButtonType.getDisplayButtonType(params.getMaterials());
      } else {
        pdfViewType = downloadType;
      }
      // The complete button's state comes from the category value.
      DisplayButtonType startCompleteType =
          DisplayButtonType.getDisplayButtonType(params.getCategory());

      // Looked up by the lecture's full name. The stored video_download_status decides the
      // download button's text and state, and whether playback later uses local storage or HTTP.
      ContentValues videoValues =
          VideoFileDao.queryVideoValues(getActivity(), params.getFullName());
      VideoFileStatus status =
          VideoFileStatus.getDownload(
              videoValues.getAsInteger("video_download_status"));

      // The status is handed to the factory, but the download listener is built without it.
      download.setOnClickListener(createDownloadListener(
          params,
          status,
          (LectureDownloadActivity) getActivity(),
          download));

      playLocal.setOnClickListener(createPlayListener(
          params,
          a.getWindow(),
          a,
          playLocal,
          status));
      // The codes 40 and 60 become the t= query value when LinkOpenRunnable falls back to the
      // generic URL.
      test.setOnClickListener(createLinkListener(
          params,
          a.getWindow(),
          a,
          startUrl,
          40));
      answer.setOnClickListener(createLinkListener(
          params,
          a.getWindow(),
          a,
          startUrl,
          60));

      // ボタンの見た目を設定
      switch (playType) {
        // Enum values not listed here leave play and download as inflated.
        case NO_ENABLE_DISPLAY:
          playLocal.setEnabled(false);
          download.setEnabled(false);
          break;
        case NO_ENABLE_NO_DISPLAY:
          playLocal.setVisibility(View.GONE);
          download.setVisibility(View.GONE);
          break;
      }

      // Runs after the play-type switch. OK, ARCHIVE, LOADING and ENTRY disable download whatever
      // the play type set, and the default case re-enables it unless the play type is
      // NO_ENABLE_DISPLAY. For example, NO_ENABLE_NO_DISPLAY with any other status gives an
      // enabled download button that is still GONE.
      switch (status) {
        case OK:
        case ARCHIVE:
          download.setEnabled(false);
          download.setText(R.string.loading_ok);
          playLocal.setText(R.string.play_download_video);

          // 保存済みの視聴状態と異なる場合は更新する
          if (params.getStreamUrl() != null
              && !params.getStreamUrl().equals("")
              && !params.getStreamUrl().equals(
              videoValues.getAsString("lec_status"))) {
            // Reached only when the params carry a non-empty stream value that differs from the
            // stored lec_status. Posting on this UI-thread handler runs the database update after
            // onCreateView has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
              @Override
              public void run() {
                VideoFileDao.updateLecStatusWithTime(LearningFragment.this.getActivity(), params);
              }
            });
          }
          break;
        case LOADING:
        case ENTRY:
          download.setEnabled(false);
          download.setText(R.string.downloading);
          break;
        default:
          download.setEnabled(playType != DisplayButtonType.NO_ENABLE_DISPLAY);
          break;
      }

      if (!params.getTeacherName().equals("")) {
        // Both disabling states only disable the test button here; unlike play and download, it is
        // never hidden.
        switch (testType) {
          case NO_ENABLE_DISPLAY:
            test.setEnabled(false);
            break;
          case NO_ENABLE_NO_DISPLAY:
            test.setEnabled(false);
            break;
        }
      }

      if (!params.getMediaUrl().equals("")) {
        // As with the test button, both states disable the answer button and leave it visible.
        switch (answerType) {
          case NO_ENABLE_DISPLAY:
            answer.setEnabled(false);
            break;
          case NO_ENABLE_NO_DISPLAY:
            answer.setEnabled(false);
            break;
        }
      }

      // A single-material lecture opens directly through PdfViewListener, which captures the
      // static dialog as it is now. A lecture with a materials list opens the chooser instead.
      if (params.getMaterials() == null) {
        pdfView.setOnClickListener(
            new PdfViewListener(
                params.getFullName(),
                params.getLanguage(),
                params.getAccountId(),
                params.getAuthToken(),
                a,
                dialog)
        );
      } else {
        pdfView.setOnClickListener(new ReferenceChooserListener(params));
      }

      switch (pdfViewType) {
        case NO_ENABLE_DISPLAY:
          pdfView.setEnabled(false);
          pdfView.setText(R.string.not_found_reference);
          break;
        case NO_ENABLE_NO_DISPLAY:
          // GONE in portrait removes the button and its space; INVISIBLE in landscape hides it but
          // keeps its space in the layout.
          if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfView.setVisibility(View.GONE);
          } else {
            pdfView.setVisibility(View.INVISIBLE);
          }
          break;
      }

      // The listener is always attached; NO_ENABLE_DISPLAY then disables the button and relabels
      // it with the complete string.
      startComplete.setOnClickListener(createCompleteListener(params, a, startComplete));
      switch (startCompleteType) {
        case NO_ENABLE_DISPLAY:
          startComplete.setEnabled(false);
          startComplete.setText(R.string.complete);
          break;
        case NO_ENABLE_NO_DISPLAY:
          startComplete.setVisibility(View.GONE);
          break;
      }

      // "CANCEL": ダイアログを消す
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads the static dialog when clicked, so it closes whichever Dialog onCreateDialog
          // created last.
          dialog.dismiss();
        }
      });

    } catch (IOException e) {
      // After a decoding failure the view is still returned, only without wired buttons.
      AppLog.errorThrowable(e.getMessage(), e);
    }

    return view;
  }


  /**
   * Builds an alert with a single OK button from the "dialogTitle" and "dialogMessage" arguments.
   * title and message are static, so a dialog created without arguments reuses the text the
   * previous one stored.
   */
  public static class MessageDialogFragment extends DialogFragment {

    public static String title = "";
    public static String message = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      if (getArguments() != null) {
        title = getArguments().getString("dialogTitle");
        message = getArguments().getString("dialogMessage");
      }

      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
      builder.setTitle(title).setMessage(message).setPositiveButton("OK", null);

      android.app.AlertDialog alertDialog = builder.create();
      // The colours are set in the show listener because the alert's buttons can be fetched once
      // the dialog is shown.
      alertDialog.setOnShowListener(dialog -> {
        // ボタンの文字色を上書きする
        alertDialog.getButton(
            android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(
            getResources().getColor(R.color.option_button_activated, null));
        alertDialog.getButton(
            android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(
            getResources().getColor(R.color.option_button_activated, null));
      });

      return alertDialog;
    }
  }

  /**
   * Opens a lecture's single material. On click it closes the learning dialog, shows a loading
   * dialog and asks MaterialRepository for the file, passing itself as the callback. onLoaded
   * hands the file to an external viewer, and onError shows download_failed. As an inner class,
   * its getContext and the static helpers belong to the enclosing fragment.
   */
  public class PdfViewListener implements View.OnClickListener, VideoMaterialRepository.VideoCallback {

    private String fileUrl;
    private String fileKey;
    private String userName;
    private String courseKey;
    private Activity activity;
    private Dialog dialog;
    /**
     * Set in onClick and cleared by whichever callback arrives, so both callbacks depend on
     * onClick having run first.
     */
    private AirCampusLoadingDialogFragment progressDialog = null;

    public PdfViewListener(String fileUrl, String fileKey,
        String userName, String courseKey,
        Activity activity, Dialog dialog) {
      this.fileUrl = fileUrl;
      this.fileKey = fileKey;
      this.userName = userName;
      this.courseKey = courseKey;
      this.activity = activity;
      this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
      dialog.dismiss();
      progressDialog = FragmentNavigator.showMessageDialog(
          getHostFragmentManager(), R.string.loadingMsg, "createPdfViewOnClickListener");

      MaterialRepository repository = new MaterialRepository(getContext());
      repository.requestVideoMaterial(
          fileUrl,
          fileKey,
          userName,
          courseKey,
          this);
    }

    @Override
    public void onError(Exception error) {
      // The error dialog is shown through the static fragment manager, so it does not depend on
      // the activity captured here.
      progressDialog.dismissAllowingStateLoss();
      progressDialog = null;
      showErrorDialog(
          getHostActivity().getString(R.string.can_not_view),
          getHostActivity().getString(R.string.download_failed),
          "download_failed");
      return;
    }

    @Override
    public void onLoaded(MaterialFile file) {
      progressDialog.dismissAllowingStateLoss();
      progressDialog = null;

      // The loading dialog is already closed when this returns, so nothing is left on screen for a
      // finished activity.
      if (CampusUtils.isActivityInvalid(activity))
        return;

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      // The read grant lets the receiving viewer open the file URI returned by MaterialRepository.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(file.getFileUri(activity), file.getUrl());
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        AppLog.errorThrowable(e.getMessage(), e);
        showErrorDialog(
            activity.getString(R.string.can_not_view),
            activity.getString(R.string.not_found_pdf_viewer),
            "not_found_pdf_viewer");
        return;
      }
    }
  }

  /**
   * Joins remark, course name and grade with commas, skipping empty parts. The comma goes before
   * course name and grade even when nothing precedes them: remark "", course "C1" and grade "G2"
   * give ",C1,G2", and three empty values give "".
   */
  public static String joinDetailIds(PrgDetail detail) {
    StringBuffer b = new StringBuffer();
    if (StringUtil.isNotEmpty(detail.getRemark())) {
      b.append(detail.getRemark());
    }
    if (StringUtil.isNotEmpty(detail.getCourseName())) {
      b.append(",");
      b.append(detail.getCourseName());
    }
    if (StringUtil.isNotEmpty(detail.getGrade())) {
      b.append(",");
      b.append(detail.getGrade());
    }
    return b.toString();
  }

  /**
   * 参考資料を選択するダイアログ
   */
  public static class ReferenceDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      LearningParams params;
      // Decodes the params again from the "frag" argument written by buildReferenceDialog. It
      // builds a vertical list of one button per material and then a cancel button, wrapped in a
      // scroll view.
      String frag = getArguments().getString("frag");
      Activity a = getActivity();
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

      // buttonの実装
      int index = 1;
      ScrollView scroll = new ScrollView(a);
      LinearLayout layout = new LinearLayout(a);
      layout.setOrientation(LinearLayout.VERTICAL);

      try {
        params = (LearningParams) LetterCodec.deserialize(frag);
        for (LearningParams.Material m : params.getMaterials()) {
          Button b = new Button(a);
          // index starts at 1, so the first material's button shows reference_button formatted
          // with 1, the second with 2.
          b.setText(a.getString(R.string.reference_button, index));
          // Each item gets the lecture's full name, this material's URL, the account id, the auth
          // token, and this chooser to close when clicked.
          b.setOnClickListener(
              new ReferenceItemListener(
                  params.getFullName(),
                  m.getUrl(),
                  params.getAccountId(),
                  params.getAuthToken(),
                  a,
                  this)
          );
          layout.addView(b);
          index++;
        }

        Button b = new Button(a);
        b.setText(a.getString(R.string.cancel));
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
        layout.addView(b);
        scroll.addView(layout);
        builder.setView(scroll);
        builder.setCancelable(true);

      } catch (IOException e) {
        // On a decoding failure the builder has no view and an empty dialog is returned.
        AppLog.errorThrowable(e.getMessage(), e);
      }

      return builder.create();
    }

    /**
     * Runs the same load-and-view flow as PdfViewListener for one chosen material, but closes the
     * chooser fragment instead of the learning dialog. Because it is an inner class of
     * ReferenceDialogFragment, getContext here refers to the chooser.
     */
    public class ReferenceItemListener
        implements View.OnClickListener, VideoMaterialRepository.VideoCallback {

      private String fileUrl;
      private String fileKey;
      private String userName;
      private String courseKey;
      private Activity activity;
      private DialogFragment fragment;
      private AirCampusLoadingDialogFragment progressDialog = null;

      public ReferenceItemListener(String fileUrl, String fileKey,
          String userName, String courseKey,
          Activity activity, DialogFragment fragment) {
        this.fileUrl = fileUrl;
        this.fileKey = fileKey;
        this.userName = userName;
        this.courseKey = courseKey;
        this.activity = activity;
        this.fragment = fragment;
      }

      @Override
      public void onClick(View v) {
        // The chooser is closed before the loading dialog appears and the request starts.
        fragment.dismiss();
        progressDialog = FragmentNavigator.showMessageDialog(
            getHostFragmentManager(), R.string.loadingMsg, "createPdfViewOnClickListener");

        MaterialRepository repository = new MaterialRepository(getContext());
        repository.requestVideoMaterial(
            fileUrl,
            fileKey,
            userName,
            courseKey,
            this);
      }

      @Override
      public void onError(Exception error) {
        // Like onLoaded, this expects progressDialog to have been set by onClick.
        progressDialog.dismissAllowingStateLoss();
        progressDialog = null;
        showErrorDialog(
            getHostActivity().getString(R.string.can_not_view),
            getHostActivity().getString(R.string.download_failed),
            "download_failed");
        return;
      }

      @Override
      public void onLoaded(MaterialFile file) {
        progressDialog.dismissAllowingStateLoss();
        progressDialog = null;

        // Returns only after the loading dialog has been closed.
        if (CampusUtils.isActivityInvalid(activity))
          return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(file.getFileUri(activity), file.getUrl());
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          AppLog.errorThrowable(e.getMessage(), e);
          showErrorDialog(
              activity.getString(R.string.can_not_view),
              activity.getString(R.string.not_found_pdf_viewer),
              "not_found_pdf_viewer");
          return;
        }
      }

    }
  }

  /**
   * Opens the material chooser for params that carry a materials list, then closes the learning
   * dialog. The dialog closes even when serialising the params fails.
   */
  private class ReferenceChooserListener implements View.OnClickListener {

    private LearningParams params;

    public ReferenceChooserListener(LearningParams params) {
      this.params = params;
    }

    @Override
    public void onClick(View v) {
      try {
        new ReferenceDialogFragment();
        // The chooser is shown through the static manager under the tag
        // ChooseReferenceDialogFragment.
        buildReferenceDialog(params).show(getHostFragmentManager(), "ChooseReferenceDialogFragment");
      } catch (IOException e) {
        AppLog.errorThrowable(e.getMessage(), e);
      }
      dialog.dismiss();
    }
  }

  private static View.OnClickListener createDownloadListener(
      LearningParams params,
      VideoFileStatus status,
      LectureDownloadActivity activity,
      Button download) {
    View.OnClickListener listener = new DownloadClickListener(
        activity,
        params,
        download);
    return listener;
  }

  private static View.OnClickListener createCompleteListener(
      LearningParams params,
      Activity activity,
      Button startComplete) {
    View.OnClickListener listener = new CompleteClickListener(params, activity, startComplete);
    return listener;
  }

  private static View.OnClickListener createPlayListener(
      LearningParams params,
      Window window,
      LectureDownloadActivity activity,
      Button playLocal,
      VideoFileStatus status) {
    View.OnClickListener listener =
        new PlayClickListener(status, activity, params, window, playLocal);
    return listener;
  }

  /**
   * Serialises the params with LetterCodec into the "frag" argument, the key
   * ReferenceDialogFragment decodes. A serialisation IOException goes to the caller.
   */
  private ReferenceDialogFragment buildReferenceDialog(LearningParams params) throws IOException {
    ReferenceDialogFragment frag = new ReferenceDialogFragment();
    String paramString = LetterCodec.serialize(params);
    Bundle bundle = new Bundle();
    bundle.putString("frag", paramString);
    frag.setArguments(bundle);
    return frag;
  }

  /**
   * Shown through the static fragmentManager, so it needs a prior onCreateView to have stored one;
   * key becomes the fragment tag.
   */
  private static void showMessageDialog(String title, String message, String key) {
    MessageDialogFragment frag = new MessageDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("dialogTitle", title);
    bundle.putString("dialogMessage", message);
    frag.setArguments(bundle);
    frag.show(fragmentManager, key);
  }

  /**
   * Package-level entry used by the material listeners; it passes straight through to
   * showMessageDialog.
   */
  static void showErrorDialog(String title, String message, String key) {
    showMessageDialog(title, message, key);
  }

  public interface DialogHost {

  }

  /**
   * Passes this fragment as owner so LinkOpenRunnable can call showInCourse on it.
   */
  private View.OnClickListener createLinkListener(
      LearningParams params,
      Window window,
      Activity activity,
      String startUrl,
      int code) {
    View.OnClickListener listener =
        new ExternalLinkListener(this, params, code, startUrl);
    return listener;
  }

  public boolean hasDialog() {
    return getDialog() != null;
  }

  /**
   * Replaces the course fragment only when the host is a CourseItemActivity; with any other host,
   * d is not shown.
   */
  public void showInCourse(Fragment d) {
    Activity a = getActivity();
    if (a != null && a instanceof CourseItemActivity) {
      ((CourseItemActivity) a).replaceCourseFragment(d);
    }
  }

  @Override
  public void onDestroyView() {
    // For a retained instance, removing the dismiss listener keeps the dialog's dismissal during
    // view teardown, for example on rotation, from dismissing the fragment.
    if (hasDialog() && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
    }
    super.onDestroyView();
  }

  /**
   * ダイアログの生成時にコンテキストをフィールドに格納する。
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Stored statically so the material callbacks can fetch strings through getHostActivity.
    hostActivity = getActivity();

    currentInstance = this;

    // Replaces the static dialog every time. In the flag call below, value 0 with mask
    // FLAG_DIM_BEHIND clears only that one flag bit.
    dialog = new Dialog(getActivity());

    // 背景を暗くしない
    dialog.getWindow().setFlags(
        0,
        WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    // The title is localised through LocaleStrings with this fragment's context.
    dialog.setTitle(
        LocaleStrings.getLocalizedString(getContext(), R.string.attends_lecture));
    return dialog;
  }

  /**
   * Null until the first onCreateView stores a manager.
   */
  static FragmentManager getHostFragmentManager() {
    return fragmentManager;
  }
  /**
   * Null until the first onCreateDialog stores an activity.
   */
  static FragmentActivity getHostActivity() {return hostActivity;}
  /**
   * Returns null on every call; CompleteSuccessRunnable calls it.
   */
  static DialogHost getDefaultHost() {
    return null;
  }

}
