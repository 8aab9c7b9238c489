/*
 * Shows a bottom-anchored dialog with play, download and cancel buttons for one lecture, whose
 * LearningParams and LearningObj arrive LetterCodec-serialized in the fragment arguments.
 * onCreateView decodes them, sets the button states from the stored download status, and starts
 * FileRowsLoadTask, which reads the account's rows from FileManagerProvider into the static
 * fileRows list. A download click runs DownloadThread, which fetches the program detail, resolves
 * the download URL, saves the detail, keywords and thumbnail, then starts the download. A play
 * click looks in fileRows for a matching stored file: if there is one, PrgDetailFetchThread checks
 * the detail online and plays from storage; otherwise PlayDownloadThread loads the detail and
 * plays over storage or HTTP. Workers report back by posting Runnables to a main-looper Handler,
 * and the static fields written in onCreateView and onCreateDialog must be set before any click
 * arrives.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exception.AuthorizationException;
import com.dorvora.android.acmobileandroidzebra.exception.PrgDetailException;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsOldVersion;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsVersion34;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.google.gson.Gson;

import app.async.AccountLoginTask;
import app.auth.LearningParamsKeyParser;
import app.auth.PrgDetailFetcher;
import app.net.VideoPlaybackPrefs;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Most state is static so the static nested listeners, threads and runnables can reach it without
 * a fragment reference; a newer instance therefore overwrites what an older one stored.
 */
public class AirSearchDialogFragment extends DialogFragment {

    /**
     * Captured in onCreateView and handed out by currentFragmentManager(), which the listeners use
     * to show their progress dialogs.
     */
    private static FragmentManager fragmentManager;

    /**
     * Holds the Dialog from the most recent onCreateDialog; the cancel, play and download clicks
     * all dismiss through this shared reference rather than getDialog().
     */
    public static Dialog dialog;

    /**
     * Starts as NONE and is changed only when the airSearchType argument equals AIRSEARCH or
     * LECSEARCH, so any other value keeps the previous instance's setting; StreamFailedRunnable
     * passes it to playVideo.
     */
    private static AirSearchType searchType = AirSearchType.NONE;
    private static LearningObj learningObj = null;
    /**
     * Set from the accountId argument in onCreateView and used as the aid filter in loadFileRows,
     * so it must be assigned before FileRowsLoadTask runs.
     */
    private static String accountId = "";
    /**
     * Written by PlayClickListener from the matching row's detail and forced to AIRSEARCH by
     * PrgDetailFetchThread when the server returns a code or message; the thread copies it before
     * posting the play runnable.
     */
    public static AirSearchType currentSearchType = null;

    private Button playButton;
    private LectureDownloadActivity activity;

    /**
     * Shared with PlayClickListener, which scans it for an already stored file; it is replaced on
     * the main thread in onPostExecute, and until that runs it still holds whatever the last load
     * produced.
     */
    public static ArrayList<FileManagerRow> fileRows = new ArrayList<>();
    /**
     * Stays null unless the arguments carry the isSlideAirSearch flag; PlayDownloadThread copies a
     * non-null value into the detail's level.
     */
    private Integer slidePosition;

    /**
     * Kept so a second onCreateView can cancel the previous load before starting another.
     */
    private FileRowsLoadTask loadTask = null;

    private Boolean isSlideSearch = false;

    /**
     * Checks the DialogFragment's own dialog, not the static dialog field, so it reflects this
     * instance only.
     */
    public boolean isDialogShowing() {
        return getDialog() != null;
    }

    /**
     * Lets a CourseSelectionActivity host react to a touch on the download button; returning false
     * leaves the event unconsumed so the click listener still fires.
     */
    private boolean onButtonTouch(View v, MotionEvent event) {
        if (getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
            activity.onTouchDismiss();
        }
        return false;
    }

    /**
     * Binds a DownloadClickListener to the given button; the listener ignores clicks from any
     * other view.
     */
    private static View.OnClickListener createDownloadListener(LearningParams learningParams, VideoFileStatus status,
                                                               LectureDownloadActivity activity, Button downloadButton, LearningObj learningObj, String returnUrl) {
        return new DownloadClickListener(activity, learningParams, returnUrl, learningObj, downloadButton);
    }

    /**
     * Passes this fragment so the listener's worker thread can read slidePosition when the play
     * button is pressed.
     */
    public View.OnClickListener createPlayListener(LearningParams params, Window window, LectureDownloadActivity activity, Button downloadButton, VideoFileStatus status, String returnUrl) {
        return new PlayClickListener(this, status, activity, params, returnUrl, window, downloadButton);
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so all inputs travel
     * in the arguments Bundle set by newInstance.
     */
    public AirSearchDialogFragment() {
    }

    /**
     * Packs the inputs into string arguments; LetterCodec.serialize can throw IOException, which
     * the caller must handle. A null slidePosition leaves both slide keys out.
     */
    public static AirSearchDialogFragment newInstance(
            LearningParams params, LearningObj learningObj, AirSearchType airSearchType,
            String returnUrl, String account, Integer slidePosition) throws IOException {
        AirSearchDialogFragment frag = new AirSearchDialogFragment();
        String paramString = LetterCodec.serialize(params);
        String learningObjString = LetterCodec.serialize(learningObj);

        Bundle args = new Bundle();
        args.putString("params", paramString);
        args.putString("learningObj", learningObjString);
        args.putString("airSearchType", airSearchType.toString());
        args.putString("returnUrl", returnUrl);
        args.putString("accountId", account);

        // The boolean flag is stored because Bundle.getInt returns 0 for a missing key; with the
        // flag, a slide position of 0 is told apart from no position.
        if (slidePosition != null) {
            args.putBoolean("isSlideAirSearch", true);
            args.putInt("currentPositionSlide", slidePosition);
        }
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the dialog window's layout set in onCreateDialog and
        // onStart decides the size.
        View view = inflater.inflate(R.layout.fragment_dialog_learning_airsearch, null);

        fragmentManager = getParentFragmentManager();

        String paramString = getArguments().getString("params");
        String airSearchType = getArguments().getString("airSearchType");
        String learningObjString = getArguments().getString("learningObj");
        String returnUrl = getArguments().getString("returnUrl");
        // Overwrites the static account id shared with loadFileRows and every other instance.
        accountId = getArguments().getString("accountId");
        isSlideSearch = getArguments().getBoolean("isSlideAirSearch", false);

        // For arguments made with slidePosition 3, the flag is true and slidePosition becomes 3;
        // without the flag it stays null.
        if (isSlideSearch) {
            slidePosition = getArguments().getInt("currentPositionSlide");
        }

        try {
            LearningParams params = (LearningParams) LetterCodec.deserialize(paramString);

            // The type string is compared with the enum names; a type other than these two leaves
            // searchType as it was.
            if (airSearchType.equals(AirSearchType.AIRSEARCH.toString())) {
                searchType = AirSearchType.AIRSEARCH;
            } else if (airSearchType.equals(AirSearchType.LECSEARCH.toString())) {
                searchType = AirSearchType.LECSEARCH;
            }

            learningObj = (LearningObj) LetterCodec.deserialize(learningObjString);

            // Looks up the stored download status by the lecture's full name; it uses activity,
            // which onAttach sets only when the host is a LectureDownloadActivity.
            VideoFileStatus status = VideoFileDao.getDownloadStatusByKey(
                    activity, params.getFullName());

            playButton = (Button) view.findViewById(R.id.play);
            playButton.setOnClickListener(createPlayListener(params, activity.getWindow(), activity, playButton, status, returnUrl));

            Button downloadButton = (Button) view.findViewById(R.id.download);
            downloadButton.setOnClickListener(createDownloadListener(params, status, activity, downloadButton, learningObj, returnUrl));
            // The touch hook returns false, so DownloadClickListener still receives the click.
            downloadButton.setOnTouchListener((v, event) -> this.onButtonTouch(v, event));

            // OK and ARCHIVE mean the video is already stored, so download is disabled and play is
            // relabelled for the stored video; LOADING and ENTRY disable download while it is
            // queued or in progress; any other status leaves download available.
            switch(status) {
                case OK:
                case ARCHIVE:
                    downloadButton.setEnabled(false);
                    downloadButton.setText(R.string.loading_ok);

                    playButton.setText(R.string.play_download_video);
                    break;
                case LOADING:
                case ENTRY:
                    downloadButton.setEnabled(false);
                    downloadButton.setText(R.string.downloading);
                    break;
                default:
                    downloadButton.setEnabled(true);
                    break;
            }

            // Cancel only dismisses the shared dialog; no task or thread is stopped here.
            Button cancelButton = (Button) view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
        } catch (IOException e) {
            // A decode failure is only logged, so the view is still returned, but with none of the
            // listeners wired.
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // The file rows are loaded only when CampusUtils.isAvailable passes; otherwise fileRows
        // keeps its earlier content.
        if(CampusUtils.isAvailable(activity)) {
            // cancel(true) may interrupt the previous load so its onPostExecute does not overwrite
            // the new result.
            if(loadTask != null) loadTask.cancel(true);

            // An empty keyword makes loadFileRows take the unfiltered query that matches only on
            // the account id.
            loadTask = new FileRowsLoadTask(activity, R.layout.fragment_filemanager_edit_row, 0, "");
            loadTask.execute();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The size is applied again once the dialog has started, so the window fills the
            // screen width and wraps its content height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog is used and stored in the static field that the click listeners dismiss.
        dialog = new Dialog(getActivity());
        // Anchors the window to the bottom edge of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        // Android requires window features to be requested before content is added, which
        // DialogFragment does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave activity null, and onCreateView then depends on it for the status
        // lookup and window.
        if (context instanceof LectureDownloadActivity) this.activity = (LectureDownloadActivity) context;
    }

    /**
     * Loads the downloaded file rows of the current account.
     */
    private class FileRowsLoadTask extends AsyncTask<Void, Void, ArrayList<FileManagerRow> > {

        private AirCampusLoadingDialogFragment progressDialog = null;
        private Boolean hasLoadingRows = false;
        private int layoutId;
        private int mode;
        private String keyword;
        private LectureDownloadActivity activity;

        private FileRowsLoadTask(LectureDownloadActivity activity, int layoutId, int mode, String keyword) {
            this.layoutId = layoutId;
            this.mode = mode;
            this.keyword = keyword;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<FileManagerRow> doInBackground(Void... params) {
            // Both maps are read only to note whether any download is loading or entered, which
            // sets hasLoadingRows.
            Map<String, VideoFileStatus> dLoadingMap = VideoFileDao.getLoadingStatusMap(activity);
            Map<String, VideoFileStatus> downloadEntryMap = VideoFileDao.getEntryStatusMap(activity);

            if(dLoadingMap.size() > 0 || downloadEntryMap.size() > 0)
                hasLoadingRows = true;

            // Runs the provider query on the background thread; loadFileRows returns a list on
            // every normal exit, so onPostExecute gets a non-null result.
            return loadFileRows(activity, keyword);
        }

        @Override
        protected void onPostExecute(ArrayList<FileManagerRow> result) {
            // Runs on the main thread, so PlayClickListener, which also runs there, never sees the
            // list half replaced.
            fileRows.clear();
            fileRows.addAll(result);
        }
    }

    /**
     * Queries FileManagerProvider for the current account's rows, sorted by the provider columns,
     * and turns each into a FileManagerRow with its PrgDetail, folder path, decoded key and
     * params. A keyword narrows the match with a LIKE pattern: "abc" becomes "%abc%". Rows with no
     * usable JSON, an unreadable detail or status -1 are left out.
     */
    private ArrayList<FileManagerRow> loadFileRows(Context context, String keyword) {
        ArrayList<FileManagerRow> fileRows = new ArrayList<>();

        Cursor cursor;

        if (StringUtil.isNotEmpty(keyword)) {
            cursor = context.getContentResolver()
                    .query(FileManagerProvider.VIDEO_KEY_URI,
                            new String[]{"video_key", "cid", "learning_param", "mat_url",
                                    "video_download_status", "material_download_status", "title_program"},
                            "aid=?  AND video_keyword like ?",
                            new String[]{accountId, "%" + keyword + "%"},
                            "aid,cid,pid,pid,sid,lecNO,lec_status");
        } else {
            cursor = context.getContentResolver()
                    .query(FileManagerProvider.VIDEO_KEY_URI,
                            new String[]{"video_key", "cid", "learning_param", "mat_url",
                                    "video_download_status", "material_download_status", "title_program"},
                            "aid=? ",
                            new String[]{accountId},
                            "aid,cid,pid,pid,sid,lecNO,lec_status");
        }

        // A null cursor yields an empty list rather than an exception.
        if (cursor == null) return fileRows;

        try {
            // Reassigned in every branch of the JSON check below, so a value from an earlier row
            // never carries over.
            Object learningParamsObject = null;

            String name, lastModified, learningParamJson, type, titleProgram;
            int status, cid;
            // Returning inside the try still runs the finally block, so an empty cursor is closed
            // too.
            if (!cursor.moveToFirst()) return fileRows;

            do {

                name = cursor.getString(cursor.getColumnIndex("video_key"));
                cid = cursor.getInt(cursor.getColumnIndex("cid"));
                lastModified = cursor.getString(cursor.getColumnIndex("mat_url"));
                status = cursor.getInt(cursor.getColumnIndex("video_download_status"));
                type = cursor.getString(cursor.getColumnIndex("material_download_status"));
                learningParamJson = cursor.getString(cursor.getColumnIndex("learning_param"));
                // In a do-while loop, continue jumps to the moveToNext() condition, so a skipped
                // row still advances the cursor.
                if (learningParamJson == null || learningParamJson.equals("")) {
                    AppLog.errorTagged(AirSearchDialogFragment.class,
                            "No json is saved in Database, learningParamJson return null or empty");
                    continue;
                }
                // The stored JSON's shape tells which params class it was written from
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(learningParamJson);
                } catch (JSONException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                    continue;
                }
                // Picks the class from the JSON keys: "y" holding a String together with a Boolean
                // "D" gives LearningParamsVersion34, a String "y" without that gives
                // LearningParams, and a non-String or missing "y" gives LearningParamsOldVersion.
                if (jsonObject.has("y")) {
                    Object object = jsonObject.get("y");
                    if (object instanceof String) {
                        if (jsonObject.has("D") && jsonObject.get("D") instanceof Boolean) {
                            learningParamsObject = new Gson()
                                    .fromJson(cursor.getString(cursor.getColumnIndex("learning_param")),
                                            LearningParamsVersion34.class);
                        } else {
                            learningParamsObject = new Gson()
                                    .fromJson(cursor.getString(cursor.getColumnIndex("learning_param")),
                                            LearningParams.class);
                        }
                    } else {
                        learningParamsObject = new Gson()
                                .fromJson(cursor.getString(cursor.getColumnIndex("learning_param")),
                                        LearningParamsOldVersion.class);
                    }
                } else {
                    learningParamsObject = new Gson()
                            .fromJson(cursor.getString(cursor.getColumnIndex("learning_param")),
                                    LearningParamsOldVersion.class);
                }
                titleProgram = cursor.getString(cursor.getColumnIndex("title_program"));

                // The stored video_key goes through VideoFileDao.decryptKey; that result is used
                // as the row's file name, to derive the folder path and as the key for loading the
                // PrgDetail.
                String decodeKey = VideoFileDao.decryptKey(name);
                String folderPath = LearningParamsKeyParser.parse(decodeKey).getVideoFileName();

                PrgDetail prgDetail = null;
                // StreamCorruptedException is a subclass of IOException, so it must be caught
                // first; a corrupt or unknown-class detail only skips the row, while any other
                // IOException also deletes the row's database entry.
                try {
                    prgDetail = PrgDetail.loadDetail(decodeKey, context);
                } catch (StreamCorruptedException | ClassNotFoundException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                    continue;
                } catch (IOException ioe) {
                    VideoFileDao.deleteByKey(context, decodeKey);
                    AppLog.errorThrowable(ioe.getMessage(), ioe);
                    continue;
                }

                // Create a new program row
                FileManagerRow fileRow = new FileManagerRow();

                fileRow.setPrgDetail(prgDetail);
                fileRow.setFolderPath(folderPath);
                fileRow.setFileName(decodeKey);
                fileRow.setLastModified(lastModified);

                // The type comes from material_download_status and is kept only when the column is
                // non-null.
                if (type != null) fileRow.setType(type);

                if (learningParamsObject != null) {
                    if (learningParamsObject instanceof LearningParams) {
                        fileRow.setLearningParams((LearningParams) learningParamsObject);
                    } else {
                        // Older param shapes are copied into a new LearningParams field by field;
                        // each material keeps only its URL and title, and an empty material list
                        // is stored as null.
                        if (learningParamsObject instanceof LearningParamsOldVersion) {
                            LearningParamsOldVersion oldLearningParams = (LearningParamsOldVersion) learningParamsObject;
                            List<LearningParams.Material> materials = new ArrayList<LearningParams.Material>();
                            if (((LearningParamsOldVersion) learningParamsObject).getMaterials() != null) {
                                for (LearningParamsOldVersion.Material mt : oldLearningParams.getMaterials()) {
                                    LearningParams.Material newMaterial = new LearningParams.Material();
                                    newMaterial.setUrl(mt.getUrl());
                                    newMaterial.setTitle(mt.getTitle());
                                    materials.add(newMaterial);
                                }
                            }
                            // The old getRoom value is put into the auth token and getPrefix into
                            // the account id, so these two pairs must stay matched if the mapping
                            // changes.
                            LearningParams newLearningParams = new LearningParams.LearningParamsBuilder()
                                    .setFileName(oldLearningParams.getFileName())
                                    .setCourseCode(oldLearningParams.getCourseCode())
                                    .setInstructor(oldLearningParams.getInstructor())
                                    .setTerm(oldLearningParams.getTerm())
                                    .setSection(oldLearningParams.getSection())
                                    .setSchoolYear(oldLearningParams.getSchoolYear())
                                    .setLectureNo(oldLearningParams.getLectureNo())
                                    .setCampus(oldLearningParams.getCampus())
                                    .setAuthToken(oldLearningParams.getRoom())
                                    .setSessionNo(oldLearningParams.getSessionNo())
                                    .setLectureTitle(oldLearningParams.getLectureTitle())
                                    .setSubject(oldLearningParams.getSubject())
                                    .setLocation(oldLearningParams.getLocation())
                                    .setGrade(oldLearningParams.getGrade())
                                    .setCategory(oldLearningParams.getCategory())
                                    .setMediaUrl(oldLearningParams.getMediaUrl())
                                    .setStreamUrl(oldLearningParams.getStreamUrl())
                                    .setLanguage(oldLearningParams.getLanguage())
                                    .setAccountId(oldLearningParams.getPrefix())
                                    .setMaterials(materials.size() > 0 ? materials : null)
                                    .setDepartment(oldLearningParams.getDepartment())
                                    .setUnit(oldLearningParams.getUnit())
                                    .setSubtitle(oldLearningParams.getSubtitle())
                                    .setIsPublic(oldLearningParams.getIsPublic())
                                    .build();
                            fileRow.setLearningParams(newLearningParams);
                        } else {
                            // The only remaining class assigned above is LearningParamsVersion34,
                            // so this cast holds; it gets the same copy as the old version.
                            LearningParamsVersion34 oldLearningParamsVersion34 = (LearningParamsVersion34) learningParamsObject;
                        List<LearningParams.Material> materials = new ArrayList<LearningParams.Material>();
                        if (((LearningParamsVersion34) learningParamsObject).getMaterials() != null) {
                            for (LearningParamsVersion34.Material mt : oldLearningParamsVersion34.getMaterials()) {
                                LearningParams.Material newMaterial = new LearningParams.Material();
                                newMaterial.setUrl(mt.getUrl());
                                newMaterial.setTitle(mt.getTitle());
                                materials.add(newMaterial);
                            }
                        }
                        LearningParams newLearningParams = new LearningParams.LearningParamsBuilder()
                                .setFileName(oldLearningParamsVersion34.getFileName())
                                .setCourseCode(oldLearningParamsVersion34.getCourseCode())
                                .setInstructor(oldLearningParamsVersion34.getInstructor())
                                .setTerm(oldLearningParamsVersion34.getTerm())
                                .setSection(oldLearningParamsVersion34.getSection())
                                .setSchoolYear(oldLearningParamsVersion34.getSchoolYear())
                                .setLectureNo(oldLearningParamsVersion34.getLectureNo())
                                .setCampus(oldLearningParamsVersion34.getCampus())
                                .setAuthToken(oldLearningParamsVersion34.getRoom())
                                .setSessionNo(oldLearningParamsVersion34.getSessionNo())
                                .setLectureTitle(oldLearningParamsVersion34.getLectureTitle())
                                .setSubject(oldLearningParamsVersion34.getSubject())
                                .setLocation(oldLearningParamsVersion34.getLocation())
                                .setGrade(oldLearningParamsVersion34.getGrade())
                                .setCategory(oldLearningParamsVersion34.getCategory())
                                .setMediaUrl(oldLearningParamsVersion34.getMediaUrl())
                                .setStreamUrl(oldLearningParamsVersion34.getStreamUrl())
                                .setLanguage(oldLearningParamsVersion34.getLanguage())
                                .setAccountId(oldLearningParamsVersion34.getPrefix())
                                .setMaterials(materials.size() > 0 ? materials : null)
                                .setDepartment(oldLearningParamsVersion34.getDepartment())
                                .setUnit(oldLearningParamsVersion34.getUnit())
                                .setSubtitle(oldLearningParamsVersion34.getSubtitle())
                                .setIsPublic(oldLearningParamsVersion34.getIsPublic())
                                .build();
                        fileRow.setLearningParams(newLearningParams);
                    }
                    }
                } else {
                    // The row is still added, without params, when Gson produced nothing.
                    AppLog.errorTagged(AirSearchDialogFragment.class, "Cannot parse json to object, learningParams return null");
                }
                // The thumbnail URL field receives the title_program column value.
                fileRow.setSelected(true);
                fileRow.setThumbnailUrl(titleProgram);

                // A video_download_status of -1 excludes the row after it is built; any other
                // value, including 0, adds it.
                if (status != -1) {
                    fileRows.add(fileRow);
                }
            } while(cursor.moveToNext());
        } catch (SQLException e) {
            // A SQL error ends the scan, and the rows collected so far are returned.
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (JSONException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            // Closes the cursor on every path, including the early returns and caught exceptions.
            cursor.close();
        }

        return fileRows;
    }

    /**
     * Exposes the type decoded by the most recent onCreateView.
     */
    public static AirSearchType getSearchType() {
        return searchType;
    }

    /**
     * Returns the manager stored by the most recent onCreateView; null before any view is created.
     */
    public static FragmentManager currentFragmentManager() {
        return fragmentManager;
    }

    /**
     * Downloads the lecture shown in the dialog.
     */
    static class DownloadClickListener implements View.OnClickListener {
        final LectureDownloadActivity activity;
        final LearningParams params;
        final String returnUrl;
        final LearningObj obj;
        final Button button;
        /**
         * Bound to the main looper so the worker thread can post UI updates and toasts.
         */
        private Handler handler;
        private PrgDetail detail;
        private double fileSize;
        /**
         * Shown in onClick and cleared by whichever runnable dismisses it, so a later runnable
         * skips a second dismiss.
         */
        private AirCampusLoadingDialogFragment progressDialog;

        DownloadClickListener(LectureDownloadActivity activity, LearningParams params, String returnUrl,
                              LearningObj obj, Button button) {
            this.activity = activity;
            this.params = params;
            this.returnUrl = returnUrl;
            this.obj = obj;
            this.button = button;
            this.handler = new Handler(Looper.getMainLooper());
            this.detail = null;
            this.fileSize = 0.0;
            this.progressDialog = null;
        }

        @Override
        public void onClick(View view) {
            // Acts only for the button passed in; the shared dialog is dismissed before the
            // network check, so an offline warning appears with the dialog already gone.
            if (view == this.button) {
                dialog.dismiss();
                if (!NetworkStatus.checkNetworkAndWarn(activity)) {
                    return;
                }

                this.progressDialog = FragmentNavigator.showMessageDialog(currentFragmentManager(),
                        R.string.download_ready, "createDownloadOnClickListener");

                // The detail fetch and URL resolution run off the main thread; every UI change
                // afterwards goes through handler.
                createDownloadThread().start();
            }
        }

        static class DownloadThread extends Thread {
            final DownloadClickListener owner;

            DownloadThread(DownloadClickListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // Connectivity is checked again on the worker because it may have changed since
                // the click; on failure the progress dialog is dismissed on the main thread before
                // the warning.
                if (!new NetworkStatus(owner.activity).hasUsableConnection()) {
                    owner.handler.post(() -> {
                        if (owner.progressDialog != null) {
                            owner.progressDialog.dismissIfShowing();
                            owner.progressDialog = null;
                        }
                        NetworkStatus.checkNetworkAndWarn(owner.activity);
                    });
                    return;
                }
                // Loads the detail for storage playback; a null result means no detail for this
                // account, reported by the account error toast.
                owner.detail = PlaybackHelper.loadPrgDetail(owner.activity, owner.progressDialog, owner.handler, owner.params, VideoSourceProtocol.STORAGE, owner.returnUrl);
                if(owner.detail == null) {
                    // show account error toast and dismiss loading dialog
                    owner.handler.post(new DownloadAccountErrorRunnable(this));
                    return;
                }
                // A null isFinished counts as finished, so only an explicit false takes the
                // account error path below.
                if(owner.detail.isFinished() == null || owner.detail.isFinished()) {
                    Pair<String,Double> p;
                    try {
                        // The pair's first value is used as the department and its second as the
                        // file size; a resolution failure aborts with a download-failed toast.
                        p = DownloadManager2.resolveDownloadUrl(owner.activity, owner.detail);
                    } catch (IOException e) {
                        owner.handler.post(new DownloadFailedRunnable(this));
                        return;
                    }
                    String department = p.first;
                    double fileSize = p.second;

                    // Copies the params with the resolved department, leaving owner.params
                    // unchanged for later use.
                    LearningParams params = new LearningParams.LearningParamsBuilder(owner.params).setDepartment(department).build();
                    try {
                        // If commitBitData fails nothing is saved or downloaded, and the user sees
                        // the download-failed toast.
                        BitDataSync.commitBitData(owner.activity, params, owner.detail);
                    } catch(IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                        owner.handler.post(new DownloadStorageFailedRunnable(this));
                        return;
                    }

                    // Merges the learning object into the detail before it is saved, so the saved
                    // copy and the keywords include it.
                    owner.detail = PlaybackHelper.fillPrgDetail(owner.detail, owner.obj);

                    // save detail
                    PrgDetail.saveDetailQuietly(owner.detail, params.getFullName(), owner.activity);

                    // save keyword
                    SearchKeywordSaver.saveSearchKeywords(owner.detail, params, owner.activity);

                    // download thumbnail
                    try {
                        // A thumbnail failure is only logged; the download still starts.
                        DownloadManager2.downloadThumbnail(owner.detail, owner.activity);
                    } catch(IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }

                    String detailIds = LearningFragment.joinDetailIds(owner.detail);
                    // The progress dialog and handler are handed over, so startLectureDownload is
                    // left to close the dialog on this path.
                    PlaybackHelper.startLectureDownload(owner.activity, params, owner.progressDialog,
                            fileSize, owner.obj.getObjectType(), detailIds, owner.handler, null, "", true);

                } else {
                    // show account error toast and dismiss loading dialog
                    owner.handler.post(new DownloadAccountErrorRunnable(this));
                }
            }

            /**
             * Clears the progress dialog and reports that the download URL could not be resolved.
             */
            static class DownloadFailedRunnable implements Runnable {
                final DownloadThread thread;

                DownloadFailedRunnable(DownloadThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    if(thread.owner.progressDialog != null) {
                        thread.owner.progressDialog.dismissIfShowing();
                        thread.owner.progressDialog = null;
                    }
                    Context context = thread.owner.activity;
                    CampusUtils.showToast(context, context.getString(R.string.download_failed));
                }
            }

            /**
             * Clears the progress dialog and reports that saving the data before download failed,
             * with the same message as a URL failure.
             */
            static class DownloadStorageFailedRunnable implements Runnable {
                final DownloadThread thread;

                DownloadStorageFailedRunnable(DownloadThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    if(thread.owner.progressDialog != null) {
                        thread.owner.progressDialog.dismissIfShowing();
                        thread.owner.progressDialog = null;
                    }
                    Context context = thread.owner.activity;
                    CampusUtils.showToast(context, context.getString(R.string.download_failed));
                }
            }

            /**
             * Clears the progress dialog and shows the not-an-account message for a null or
             * unfinished detail.
             */
            static class DownloadAccountErrorRunnable implements Runnable {
                final DownloadThread thread;

                DownloadAccountErrorRunnable(DownloadThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    if(thread.owner.progressDialog != null) {
                        thread.owner.progressDialog.dismissIfShowing();
                        thread.owner.progressDialog = null;
                    }
                    Context context = thread.owner.activity;
                    CampusUtils.showToast(context, context.getString(R.string.notAccountAirSearch));
                }
            }
        }

        /**
         * A new thread per click, so repeated clicks each run their own download sequence.
         */
        private Thread createDownloadThread() {
            return new DownloadThread(this);
        }
    }

    /**
     * Plays the lecture, from a matching downloaded file when there is one.
     */
    static class PlayClickListener implements View.OnClickListener {
        final AirSearchDialogFragment fragment;
        final VideoFileStatus status;
        final LectureDownloadActivity activity;
        final LearningParams params;
        final String returnUrl;
        /**
         * The activity's window, used later to measure the keyboard height before playback.
         */
        final Window window;
        final Button button;
        private Handler handler;
        private PrgDetail detail;
        /**
         * Shown in onClick; some paths dismiss it from the worker thread and others from posted
         * runnables.
         */
        private AirCampusLoadingDialogFragment progressDialog;

        PlayClickListener(AirSearchDialogFragment fragment, VideoFileStatus status, LectureDownloadActivity activity,
                          LearningParams params, String returnUrl, Window window, Button button) {
            this.fragment = fragment;
            this.status = status;
            this.activity = activity;
            this.params = params;
            this.returnUrl = returnUrl;
            this.window = window;
            this.button = button;
            this.handler = new Handler(Looper.getMainLooper());
            this.detail = null;
            this.progressDialog = null;
        }

        @Override
        public void onClick(View view) {
            // Dismisses first, then stops if the network check or checkDebugDisabled fails, before
            // any progress dialog is shown.
            if (view == this.button) {
                dialog.dismiss();
                if (!NetworkStatus.checkNetworkAndWarn(this.activity)) {
                    return;
                }
                if (!PlaybackHelper.checkDebugDisabled(activity)) {
                    return;
                }

                this.progressDialog = FragmentNavigator.showMessageDialog(currentFragmentManager(),
                        R.string.play_ready, "createPlayOnClickListener");

                boolean hasDownload = false;
                FileManagerRow downloadedRow = null;
                // A stored row matches when its file name starts with the full name's text before
                // the first "-" and ends with the text after the last "-"; for "A-B-C" any name
                // starting "A" and ending "C" matches, and the first match wins. The full name
                // must contain a "-", since indexOf returning -1 would make substring(0, -1)
                // throw.
                for (FileManagerRow fileRow : fileRows) {
                    if (fileRow.getFileName().startsWith(this.params.getFullName().substring(0, this.params.getFullName().indexOf("-"))) &&
                            fileRow.getFileName().endsWith(this.params.getFullName().substring(this.params.getFullName().lastIndexOf("-") + 1))) {
                        hasDownload = true;
                        downloadedRow = fileRow;
                        break;
                    }
                }

                if (hasDownload) {

                    // The search type comes from the stored row's detail and is later read by
                    // PrgDetailFetchThread.
                    currentSearchType = AirSearchType.createAirSearchType(downloadedRow.getPrgDetail());
                    // Rebuilds the params from the stored file name and the current auth token,
                    // keeping the current account id.
                    LearningParams params = new LearningParams.LearningParamsBuilder(LearningParamsKeyParser.parse(downloadedRow.getFileName(), this.params.getAuthToken())).setAccountId(this.params.getAccountId()).build();
                    // Created on the main thread, so the no-argument Handler binds to the main
                    // looper.
                    Handler mHandler = new Handler();
                    // A one-element array lets the worker thread set the flag and the posted
                    // runnable read it.
                    final Boolean[] accountErrorFlag = {false};

                    String folderPath = downloadedRow.getFolderPath();
                    String grade = downloadedRow.getPrgDetail().getGrade();
                    // Measured on the main thread before the worker starts, since it reads the
                    // activity window.
                    int windowHeight = CampusUtils.getKeyboardHeight(this.activity.getWindow(), this.activity);

                    if (!PlaybackHelper.checkDebugDisabled(activity)) {
                        return;
                    }

                    // The stored-file path: the worker checks the detail online and then plays the
                    // local file.
                    new PrgDetailFetchThread(this, folderPath, params, mHandler, downloadedRow, accountErrorFlag, grade, windowHeight).start();

                } else {
                    // No stored copy was found, so the detail is loaded and played through
                    // PlayDownloadThread.
                    createPlayThread().start();
                }

            }
        }

        static class PlayDownloadThread extends Thread {
            final PlayClickListener owner;

            PlayDownloadThread(PlayClickListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {

                // A fully stored video (OK) loads its detail for storage playback; every other
                // status, ARCHIVE included, uses HTTP.
                if (owner.status == VideoFileStatus.OK) {
                    owner.detail = PlaybackHelper.loadPrgDetail(owner.activity, owner.progressDialog, owner.handler, owner.params, VideoSourceProtocol.STORAGE, owner.returnUrl);
                } else {
                    owner.detail = PlaybackHelper.loadPrgDetail(owner.activity, owner.progressDialog, owner.handler, owner.params, VideoSourceProtocol.HTTP, owner.returnUrl);
                }
                if (owner.detail != null && owner.fragment.slidePosition != null) {
                    // The slide position is stored as text in the detail's level; position 5
                    // becomes "5".
                    owner.detail.setLevel(String.valueOf(owner.fragment.slidePosition));
                }

                // A null isFinished counts as finished, so only a null detail or an explicit false
                // gives the account error.
                if (owner.detail != null && (owner.detail.isFinished() == null || owner.detail.isFinished())) {
                    owner.handler.post(new StreamFailedRunnable(this));
                } else {
                    owner.handler.post(new AccountErrorRunnable(this));
                }
            }

            /**
             * Despite its name, this is the success path: it dismisses the progress dialog,
             * commits the data and starts playback on the main thread.
             */
            static class StreamFailedRunnable implements Runnable {
                final PlayDownloadThread thread;

                StreamFailedRunnable(PlayDownloadThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    if(thread.owner.progressDialog != null) {
                        thread.owner.progressDialog.dismissIfShowing();
                        thread.owner.progressDialog = null;
                    }

                    try {
                        // If commitBitData throws, playback is skipped and the streaming-failed
                        // toast is shown.
                        BitDataSync.commitBitData(thread.owner.activity, thread.owner.params, thread.owner.detail);

                       int windowHeight = CampusUtils.getKeyboardHeight(thread.owner.window, thread.owner.activity);

                        // For an OK status the video plays from a content URI built from the
                        // params' video file name; otherwise it plays over HTTP with no local URI.
                        if (thread.owner.status == VideoFileStatus.OK) {
                            String storage_uri = FileUtil.buildContentUri(thread.owner.params.getVideoFileName());
                            CampusUtils.playVideo(thread.owner.params.getFullName(), storage_uri, thread.owner.detail, VideoSourceProtocol.STORAGE,
                                    thread.owner.activity, windowHeight, searchType, thread.owner.params.getAccountId(), thread.owner.params.getAuthToken(), false, false);
                        } else {
                            CampusUtils.playVideo(thread.owner.params.getFullName(), null, thread.owner.detail, VideoSourceProtocol.HTTP,
                                    thread.owner.activity, windowHeight, searchType, thread.owner.params.getAccountId(), thread.owner.params.getAuthToken(), false, false);
                        }

                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                        Context context = thread.owner.activity;
                        CampusUtils.showToast(context, context.getString(R.string.streaming_failed));
                    }
                }
            }

            /**
             * Shown when the detail is null or marked unfinished; the message is formatted with
             * the account id.
             */
            static class AccountErrorRunnable implements Runnable {
                final PlayDownloadThread thread;

                AccountErrorRunnable(PlayDownloadThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    if(thread.owner.progressDialog != null) {
                        thread.owner.progressDialog.dismissIfShowing();
                        thread.owner.progressDialog = null;
                    }
                    Context context = thread.owner.activity;
                    CampusUtils.showToast(context, context.getString(R.string.notAccountAirSearch, thread.owner.params.getAccountId()));
                }
            }
        }

        static class PrgDetailFetchThread extends Thread {

            final PlayClickListener owner;
            final String folderPath;
            final LearningParams learningParams;
            final Handler handler;
            final FileManagerRow row;
            final Boolean[] accountErrorFlag;
            final String grade;
            final int windowHeight;



            PrgDetailFetchThread(PlayClickListener owner, String folderPath, LearningParams learningParams, Handler handler, FileManagerRow row, Boolean[] accountErrorFlag, String grade, int windowHeight) {
                this.owner = owner;
                this.folderPath = folderPath;
                this.learningParams = learningParams;
                this.handler = handler;
                this.row = row;
                this.accountErrorFlag = accountErrorFlag;
                this.grade = grade;
                this.windowHeight = windowHeight;
            }

            @Override
            public void run() {

                // The content URI is a fixed provider prefix followed by the row's folder path, so
                // a folder path "x" gives the prefix plus "x".
                final String storage_uri = "content://com.dorvora.fileproviderzebra/" + folderPath;
                final NetworkStatus networkStatus = new NetworkStatus(owner.activity);
                PrgDetail detail;

                // Any connection, not only a usable one, is enough to try the online check; with
                // none, the error flag is set and the stored detail is played after the error
                // dialog.
                if (networkStatus.hasAnyConnection()) {
                    try {
                        detail = PrgDetailFetcher.fetchDownloadDetail(this.learningParams, owner.activity, false);

                        // A null detail dismisses the progress dialog directly from this worker
                        // thread and posts the can-not-play toast.
                        if (detail == null) {
                            if (owner.progressDialog != null) {
                                owner.progressDialog.dismiss();
                            }
                            this.handler.post(new CanNotPlayRunnable(this));
                            return;
                        }

                        // A file name of "400" dismisses the progress dialog and ends silently,
                        // with no message and no playback.
                        if (detail.getFileName().equals("400")) {
                            if (owner.progressDialog != null) {
                                owner.progressDialog.dismiss();
                            }
                            return;
                        }

                        // In this response the file name field carries a code and the category
                        // carries a message, which is the form written to the log.
                        if ((!detail.getFileName().isEmpty()) || (!detail.getCategory().isEmpty())) {
                            AppLog.errorTaggedThrowable(FileManagerFragment.class, "Failed GetPrgDetail ", new PrgDetailException("code:" + detail.getFileName() + " message:" + detail.getCategory()));
                        }

                        // Only the numeric code 401 is handled: a category matching the
                        // authorization pattern, with uid, a numeric lid and either pid or cid,
                        // shows the expired dialog; any other 401 goes to showSessionExpired.
                        // Other numeric codes fall through.
                        if (StringUtil.isNumeric(detail.getFileName())) {
                            int code = Integer.parseInt(detail.getFileName());
                            if (code == 401) {
                                if (StringUtil.isNotEmpty(detail.getCategory()) &&
                                        (detail.getCategory().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), pid:(.+)\\}:.*") || detail.getCategory().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), cid:(.+)\\}:.*"))) {
                                    this.handler.post(new AuthExceptionDialogRunnable(this));
                                    return;
                                }
                                this.handler.post(new ShowErrorCodeRunnable(this, code));
                                return;
                            }
                        }
                        // An explicit false for isFinished means the download has expired, and
                        // playback stops.
                        if (detail.isFinished() != null && !detail.isFinished()) {
                            this.handler.post(new ExpiredDialogRunnable(this));
                            return;
                        }
                        // Any remaining code or message falls back to the stored detail with the
                        // teacher cleared, and forces the search type to AIRSEARCH.
                        if (!detail.getCategory().equals("") || !detail.getFileName().equals("")) {
                            owner.progressDialog.dismiss();

                            currentSearchType = AirSearchType.AIRSEARCH;

                            detail = PrgDetail.loadDetailQuietly(this.row.getFileName(), owner.activity);
                            detail.setTeacher("");
                        }
                    } catch (ParserConfigurationException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                        detail = PrgDetail.loadDetailQuietly(this.row.getFileName(), owner.activity);
                        this.accountErrorFlag[0] = true;
                    } catch (SAXException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                        detail = PrgDetail.loadDetailQuietly(this.row.getFileName(), owner.activity);
                        this.accountErrorFlag[0] = true;
                    } catch (AuthorizationException e) {
                        // An authorization failure stops here with a toast and no playback.
                        this.handler.post(new AuthFailedRunnable(this));
                        return;
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                        detail = PrgDetail.loadDetailQuietly(this.row.getFileName(), owner.activity);
                        this.accountErrorFlag[0] = true;
                    }

                    try {
                        // A commit failure is only logged; playback still proceeds.
                        BitDataSync.commitBitData(owner.activity, this.learningParams, detail);
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                } else {
                    accountErrorFlag[0] = true;
                }

                // On every path that reaches here the detail is reloaded from storage, so the
                // online result affects only the checks above and the commit.
                detail = PrgDetail.loadDetailQuietly(this.row.getFileName(), owner.activity);
                // Resets the saved playback position for this file to 0, so the stored video plays
                // from the start.
                VideoPlaybackPrefs.savePlaybackPosition(this.owner.activity, this.row.getFileName(), 0);
                AppLog.debugTagged(FileManagerFragment.class, "storage_uri=" + storage_uri);

                // Puts the stored row's grade into the reloaded detail.
                detail.setGrade(grade);
                // Copied on the worker thread so a later change to the static field does not alter
                // this play request.
                AirSearchType searchType = currentSearchType;
                this.handler.post(new PlayAfterDetailRunnable(this, storage_uri, detail, searchType));
            }

            static class PlayAfterDetailRunnable implements Runnable {
                final PrgDetailFetchThread thread;
                final String storageUri;
                final PrgDetail detail;
                final AirSearchType type;

                PlayAfterDetailRunnable(PrgDetailFetchThread thread, String storageUri, PrgDetail detail, AirSearchType type) {

                    this.thread = thread;
                    this.storageUri = storageUri;
                    this.detail = detail;
                    this.type = type;
                }

                /**
                 * Colors the negative and positive buttons; it runs from the show listener because
                 * AlertDialog buttons are only available once the dialog has been created and
                 * shown.
                 */
                private void tintDialogButtons(AlertDialog dialog, DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                            thread.owner.activity.getResources().getColor(R.color.option_button_activated, null)
                    );
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                            thread.owner.activity.getResources().getColor(R.color.option_button_activated, null)
                    );
                }

                @Override
                public void run() {
                    try {
                        // Skips all UI work if the activity was destroyed while the worker ran.
                        if (CampusUtils.isActivityDestroyed(thread.owner.activity)) {
                            return;
                        }

                        thread.owner.progressDialog.dismiss();

                        // With the error flag set, a non-cancelable alert explains the connection
                        // problem, and its OK button still plays the stored file; otherwise
                        // playback starts at once.
                        if (thread.accountErrorFlag[0]) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    thread.owner.activity
                            );
                            builder.setTitle(thread.owner.activity.getString(R.string.connection_error));
                            builder.setMessage(thread.owner.activity.getString(R.string.download_prgdetail_error));
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new PlayErrorOkListener(this));
                            AlertDialog dialog = builder.create();
                            dialog.setOnShowListener(d -> tintDialogButtons(dialog, d));
                            dialog.show();
                        } else {
                            CampusUtils.playVideo(thread.row.getFileName(), storageUri, detail, VideoSourceProtocol.STORAGE, thread.owner.activity,
                                    thread.windowHeight,
                                    type,
                                    thread.learningParams.getAccountId(),
                                    thread.learningParams.getAuthToken(), false, false);
                        }

                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure in playVideo becomes the can-not-play toast.
                        AppLog.errorThrowable(e.getMessage(), e);
                        Context context = thread.owner.activity;
                        CampusUtils.showToast(context, context.getString(R.string.can_not_play));
                    }
                }

                /**
                 * Starts storage playback with the same arguments the no-error path would have
                 * used.
                 */
                static class PlayErrorOkListener implements DialogInterface.OnClickListener {
                    final PlayAfterDetailRunnable runnable;

                    PlayErrorOkListener(PlayAfterDetailRunnable runnable) {
                        this.runnable = runnable;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                             CampusUtils.playVideo(runnable.thread.row.getFileName(),
                                    runnable.storageUri, runnable.detail, VideoSourceProtocol.STORAGE, runnable.thread.owner.activity,
                                     runnable.thread.windowHeight,
                                     runnable.type,
                                     runnable.thread.learningParams.getAccountId(),
                                     runnable.thread.learningParams.getAuthToken(), false, false);

                        } catch (UnsupportedEncodingException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                            Context context = runnable.thread.owner.activity;
                            CampusUtils.showToast(context, context.getString(R.string.can_not_play));
                        }
                    }
                }
            }

            static class AuthFailedRunnable implements Runnable {
                final PrgDetailFetchThread thread;

                AuthFailedRunnable(PrgDetailFetchThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    // Dismisses only when the progress fragment still holds a dialog, then shows
                    // the authorization-failed toast.
                    if (thread.owner.progressDialog.hasDialog()) {
                        thread.owner.progressDialog.dismiss();
                    }

                    String message = thread.owner.activity.getString(R.string.authorization_failed);
                    CampusUtils.showToast(thread.owner.activity, message);
                }
            }

            static class ExpiredDialogRunnable implements Runnable{
                final PrgDetailFetchThread thread;

                ExpiredDialogRunnable(PrgDetailFetchThread thread){
                    this.thread = thread;
                }

                @Override
                public void run() {
                    // Shows the expired message in an alert with an empty title after closing the
                    // progress dialog.
                    thread.owner.progressDialog.dismiss();
                    String message = thread.owner.activity.getString(R.string.download_is_expired);
                    new AlertDialog.Builder(thread.owner.activity)
                            .setTitle("")
                            .setMessage(message)
                            .show();
                 }
            }

            static class ShowErrorCodeRunnable implements Runnable {
                final PrgDetailFetchThread thread;
                final int code;

                ShowErrorCodeRunnable(PrgDetailFetchThread thread, int code) {
                    this.thread = thread;
                    this.code = code;
                }

                @Override
                public void run() {
                    // Hands the 401 code to AccountLoginTask.showSessionExpired to show the
                    // session message.
                    AccountLoginTask.showSessionExpired(thread.owner.activity, code);
                }
            }

            static class AuthExceptionDialogRunnable implements Runnable{
                final PrgDetailFetchThread thread;

                AuthExceptionDialogRunnable(PrgDetailFetchThread thread){
                    this.thread = thread;
                }

                @Override
                public void run() {
                    // The authorization-pattern case shows the same expired message as
                    // ExpiredDialogRunnable.
                    thread.owner.progressDialog.dismiss();
                    String message = thread.owner.activity.getString(R.string.download_is_expired);
                    new AlertDialog.Builder(thread.owner.activity)
                            .setTitle("")
                            .setMessage(message)
                            .show();
                 }
            }

            static class CanNotPlayRunnable implements Runnable {
                final PrgDetailFetchThread thread;

                CanNotPlayRunnable(PrgDetailFetchThread thread) {
                    this.thread = thread;
                }

                @Override
                public void run() {
                    // The progress dialog was dismissed on the worker before this was posted, so
                    // only the toast remains.
                    Context context = thread.owner.activity;
                    CampusUtils.showToast(context, context.getString(R.string.can_not_play));
                }
            }

        }

        /**
         * A new thread per click, used when no stored copy matched.
         */
        private Thread createPlayThread() {
            return new PlayDownloadThread(this);
        }
    }
}
