/*
 * Runs a compose screen for a forum message, with a title field, a body that is either a plain
 * EditText or a JavaScript-driven rich editor, an attachment strip, @-mention suggestions drawn
 * from the course participants, and scheduled-send shortcuts. Loading is a chain. onViewCreated
 * fetches the participant list through TagUserCallback, whose result sets tagsLoaded and calls
 * viewModel.fetchDetail. The detailData observer, onDetailLoaded, sets contentLoaded, picks the
 * editor mode and fills title and body from postMessage or from a PostMsgLoadTask result. In the
 * plain body, mention positions live in the parallel lists mentionStarts and mentionEnds, which
 * the body TextWatcher, the user picker and collectMentionRanges keep in step; in stored text a
 * mention ends with the U+007F marker. Sends and saves go through submitMessageInternal into a
 * save thread, and confirmation dialogs report back by request code to onButtonClick and
 * onNegativeClick.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.MessageReplyActivity;
import com.dorvora.android.acmobileandroidzebra.activity.PostMessageActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DiscussionTagUserAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.MessageReserveStatus;
import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.receiver.PostMessageReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.CameraUtils;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.HtmlUtils;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.MediaUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.RichEditor;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.view.CursorEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.model2.LabelFlag;
import app.async.AccountLoginTask;
import app.async.AttachImageLoader;
import app.async.JsonRpcTask;
import app.async.PostMsgLoadTask;
import app.auth.MessageService;
import app.course.ReactionViewModel;
import app.dialog.DismissListener;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import app.model.MediaItem;
import app.net.DialogPrefs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of its own dialogs, the rich editor, the selection-aware body
 * field, the reservation picker and the message loader, so each of those parts reports straight
 * back to this fragment.
 */
public class PostMessageFragment2 extends ErrorDialogFragment implements AlertDialogFragment.OnDialogResultListener,
        CursorEditText.OnSelectionChangedListener, RichEditor.OnTextChangeListener,
        ReservationDialogFragment.ReservationListener, PostMsgLoadTask.PostMsgListener,
        RichEditor.OnCallbackResultListener, RichEditor.OnKeyEventListener, DismissListener {
    /**
     * Request code for the document chooser started in launchFilePicker; onActivityResult handles
     * only results carrying this code with RESULT_OK and non-null data.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Compared with the lowercased text after the last dot of the picked file name, so
     * "Report.PDF" gives "pdf" and is accepted. A name with no dot is compared as a whole, because
     * lastIndexOf returns -1 and substring(0) keeps everything.
     */
    private final String[] supportedExtensions = {"xls", "xlsx", "doc", "docx", "ppt", "pptx", "rtf", "pdf", "x1d", "txt", "zip", "lzh", "jpg", "jpeg", "png", "gif", "tiff", "tif", "bmp", "mp4", "mp3", "odt", "odp", "ods", "htm", "html", "pptm", "heic"};
    /**
     * Set while the chooser result is processed and shown as a dialog by the next onResume, which
     * clears it again; a dialog cannot be opened reliably in the middle of onActivityResult.
     */
    private boolean unsupportedFile = false;
    /**
     * Same pattern as unsupportedFile: set by addAttachmentFromIntent or onCameraResult when a
     * file exceeds forumItem's maximum size, reported and reset in onResume.
     */
    private boolean oversize = false;
    /**
     * Byte size of the rejected file, kept for the size-over message that onResume formats in
     * megabytes.
     */
    private long oversizeLength = 0L;
    /**
     * Set to 1 by any schedule choice, reset to 0 when a confirmation is declined, and passed to
     * every save.
     */
    private int saveType = 0;
    /**
     * Send time picked by the tomorrow or next-Monday shortcuts or by the reservation picker. The
     * shortcuts build it as year-month-dayT09:00:00+09:00 with month and day not zero-padded, so
     * the third month gives "-3-" rather than "-03-".
     */
    private String scheduledTime = "";
    /**
     * Comes from the "reservedDate" argument. When it is non-null and non-empty, the message
     * already has a reservation: the label under the schedule button shows it, and an immediate
     * send first asks for confirmation with request code 700.
     */
    private String reservedDate = "";
    /**
     * Assigned only when the fragment is created fresh, not when it is restored from saved state.
     */
    private FragmentManager fragmentManager = null;
    private String forumId;
    private String messageId;
    private String courseId;
    private String accountId;
    private String authToken;
    /**
     * True when this screen is used to reply
     */
    private boolean isReply;
    private ForumItem forumItem;
    private ArrayList<String> selectedMessages;
    /**
     * Kept in a field so TagUserCallback.onError can read the response code of the failed
     * participant request.
     */
    JsonLoadTask tagUserTask;
    private PostMsgItem postMessage;
    private NamedLink account;
    /**
     * Set by the title watcher when an edit leaves the title text different from what it was
     * before.
     */
    private boolean textChanged = false;
    /**
     * Set by the body watcher in the same way as textChanged, by comparing the body before and
     * after each edit.
     */
    private boolean bodyChanged = false;
    private AnimationSet tapAnimation;
    private ImageButton draftDeleteButton;
    /**
     * The Post Title
     **/
    private EditText titleEdit;
    /**
     * The Post message/body
     **/
    private CursorEditText bodyEdit;
    /**
     * The Rich post message/body
     **/
    private RichEditor richEditor;
    /**
     * The list of attachments
     **/
    private LinearLayout attachmentContainer;
    private Uri photoUri;
    /**
     * The Receiver so we know when the service completed loading
     */
    private PostMessageReceiver receiver;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog loadingDialog;
    private View rootView;
    private Handler mainHandler;
    /**
     * Set in onDetailLoaded when it requests the parent message. It tells onMessageLoaded to take
     * only the recipient for the title bar, instead of building a new postMessage from the result.
     */
    private Boolean parentRequested = Boolean.FALSE;
    /**
     * True from the moment the camera or file chooser is launched until onCameraResult or
     * onFilePicked runs.
     */
    private Boolean awaitingResult = Boolean.FALSE;
    /**
     * Guards against double submission: submitMessageInternal returns at once while it is true,
     * and the PostMessageReceiver callback clears it when a result arrives.
     */
    private Boolean isSending = Boolean.FALSE;
    /**
     * list tag user
     */
    private ArrayList<MediaItem> userList;
    /**
     * The editing area becomes visible only when both tagsLoaded and contentLoaded are true.
     * Whichever of TagUserCallback.onResult and onDetailLoaded finishes second reveals it.
     */
    private boolean tagsLoaded = false;
    private boolean contentLoaded = false;
    /**
     * One entry per mention segment of the text before the caret; a true last entry means the
     * caret sits in a mention being typed. Both onTextChanged and onSelectionChanged clear it at
     * the end, so it is rebuilt from scratch on each event.
     */
    private List<Boolean> mentionFlags = new ArrayList<>();
    /**
     * Text typed after the current '@' and fed to the adapter filter. Its length also tells
     * onUserSelected how many characters before the caret to replace with the chosen name.
     */
    private String filterText = "";
    private LinearLayout titleLayout;
    View apiLoading;
    View mainLoading;
    View showDataLayout;
    ImageButton tagButton;
    ImageButton scheduleButton;
    TextView customScheduleText;
    TextView reservedText;
    ConstraintLayout scheduleLayout;
    ScrollView scrollView;
    TextView tomorrowText;
    TextView nextMondayText;
    /**
     * Measured in the keyboard visibility listener and used, together with the screen height, to
     * decide where the suggestion list may be placed without being covered.
     */
    private int keyboardHeight;
    View buttonLayout;
    View recyclerLayout;
    // Marks the end of a mention in the message body
    private final String markerString = Character.toString('\u007f');
    /**
     * Working copy of the body. In plain mode syncBodyAndSend rebuilds it from the EditText, with
     * a marker after each participant name. In rich mode it holds HTML from the editor, set by
     * processEditorHtml or by the send button handler.
     */
    private String bodyText;
    /**
     * Filled with the title of every participant in TagUserCallback.onResult. syncBodyAndSend
     * removes repeats and appends the marker after each of these names found in the plain body.
     */
    private ArrayList<String> mentionedNames = new ArrayList<>();
    private Context hostContext;
    private RecyclerView userRecycler;
    private DiscussionTagUserAdapter userAdapter;
    private boolean isParticipant;
    /**
     * Created when the fragment object is constructed, so its Handler is bound to the looper of
     * the thread that builds the fragment. sendPostMessage posts the UI updates for a new message
     * through it.
     */
    private PostMessageHandler messageHandler = new PostMessageHandler(this);
    private Boolean tagListVisible = Boolean.FALSE;
    /**
     * Last HTML reported by onHtmlChanged. A shorter new text means the user deleted something,
     * which starts the check for a partly deleted mention.
     */
    private String lastEditorText = "";
    private SharedPreferences preferences;
    // Start and end offsets of the highlighted mentions in the plain body
    ArrayList<Integer> mentionStarts = new ArrayList<>();
    ArrayList<Integer> mentionEnds = new ArrayList<>();
    /**
     * mentionStart and mentionEnd hold the range of a mention that an edit cut into. onTextChanged
     * records it and sets mentionRemoved, and afterTextChanged then removes the rest of that
     * mention.
     */
    int mentionStart = 0;
    int mentionEnd = 0;
    boolean mentionRemoved = false;
    /**
     * Set when onTextChanged moved stored ranges, so the next onUserSelected pulls later mentions
     * back by one before highlighting.
     */
    boolean mentionShifted = false;
    /**
     * Set in onUserSelected after that adjustment, so the caret is placed at nextMentionCursor
     * instead of at the end of the text.
     */
    boolean mentionAppended = false;
    int nextMentionCursor = 0;
    /**
     * Kept in a field so afterTextChanged can detach and reattach this same watcher while it
     * rewrites the text.
     */
    TextWatcher textWatcher;
    /**
     * Taken from the "richedit" flag of the forum detail in onDetailLoaded; false until the detail
     * arrives.
     */
    private Boolean isRichEdit = Boolean.FALSE;
    private ReactionViewModel viewModel;
    // Skip reload, keep everything in fragment as-is
    private boolean skipDataReload = false;

    /**
     * Rebuilds the whole attachment strip from postMessage's list on every call, skipping items
     * marked deleted. The list must be non-null and the context must be a FragmentActivity because
     * of the cast.
     */
    private void renderAttachments(Context context) {
        attachmentContainer.removeAllViews();
        Activity activity = (FragmentActivity) context;
        ConstraintLayout newLayout;
        for (final AttachFileItem attachment : postMessage.getAttachments()) {
            if (attachment.isDeleted()) {
                continue;
            } else {
                newLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.attachment_message_reply, null);
            }
            // Thumbnail size comes from the screen width: width/3 - 16 wide and width*9/48 tall.
            // For a 1080 px screen that is 344 by 202 pixels, because 9720/48 = 202.5 and integer
            // division truncates.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            ImageView attachmentImage = newLayout.findViewById(R.id.attachment_image);
            TextView attachmentName = newLayout.findViewById(R.id.attachment_filename);
            ImageView attachmentDelete = newLayout.findViewById(R.id.attachment_delete);
            ImageView attachmentIcon = newLayout.findViewById(R.id.attachment_icon);
            newLayout.setPadding(8, 8, 8, 8);
            int parentWith = width / 3 - 16;
            int parentHeight = width * 9 / 48;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(parentWith, parentHeight);
            attachmentImage.setLayoutParams(layoutParams);
            attachmentContainer.addView(newLayout);
            // Tapping the delete icon asks for confirmation with request code 500 and carries the
            // item in the bundle; onButtonClick then removes it and calls this method again.
            View.OnClickListener ocl = new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle callbackData = new Bundle();
                    // Serializing the item can fail; the dialog is then still shown, but
                    // onButtonClick receives no item.
                    try {
                        callbackData.putSerializable("AttachFileItem", attachment);
                    } catch (Exception ex) {
                        AppLog.debug(PostMessageFragment2.class, ex.getMessage());
                    }
                    String fileTitle = attachment.getPath();
                    String message;
                    if (fileTitle != null) {
                        message = getString(R.string.post_message_confirm_attach_file_with_name, fileTitle);
                    } else {
                        message = getString(R.string.post_message_confirm_attach_file);
                    }
                    AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(PostMessageFragment2.this)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveLabelRes(R.string.yes)
                            .setNegativeLabelRes(R.string.no)
                            .setParams(callbackData)
                            .setRequestCode(500);
                    dialog.show();
                }
            };
            // For local files the decoded thumbnail is cached on the item, so later redraws of the
            // strip do not decode the file again.
            if (attachment.isLocalFile()) {
                Drawable attachButtonBackground;
                Bitmap bitmap = attachment.getBitmap();
                if (bitmap == null) {
                    // Initialize the thumbnail image.
                    List<String> imageTypes = Arrays.asList("image/gif", "image/jpeg", "image/png", "image/tiff", "image/heic");
                    if (imageTypes.contains(attachment.getMimeType())) {
                        // Uses the MediaStore thumbnail when the item's file id is known there,
                        // and otherwise decodes the file behind the label parsed as a uri.
                        if (MediaUtils.existsInMediaStore(activity, attachment.getFileId())) {
                            bitmap = MediaUtils.getThumbnail(activity, Long.valueOf(attachment.getFileId()));
                        } else {
                            Uri uri = Uri.parse(attachment.getLabel());
                            bitmap = decodeUriBitmap(context, uri);
                        }
                    }
                    // A null result is stored too, so the next redraw tries to decode again.
                    attachment.setBitmap(bitmap);
                }
                if (bitmap != null) {
                    attachmentImage.setImageBitmap(bitmap);
                    attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attachButtonBackground = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_attachment_picture,
                            null
                    );
                } else {
                    attachmentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    attachmentImage.setImageResource(R.drawable.file_attachment);
                    attachButtonBackground = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_attach_file_black_24dp,
                            null
                    );
                }
                attachmentIcon.setImageDrawable(attachButtonBackground);
                attachmentName.setText(attachment.getPath());
            } else {
                // Remote attachments: PNG, JPEG and GIF first show the icon for their type, then
                // AttachImageLoader fetches the image from the item's href into the same
                // ImageView. Other types keep the generic file icon.
                Drawable attachButtonBackground;
                if ("image/png".equals(attachment.getMimeType()) || "image/jpeg".equals(attachment.getMimeType()) || "image/gif".equals(attachment.getMimeType())) {
                    //set filetype image thumbnail
                    attachmentImage.setImageResource(FileUtil.getFileIconResource(attachment.getMimeType()));
                    attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attachButtonBackground = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_attachment_picture,
                            null
                    );
                    //load image
                    String[] params = {attachment.getHref()};
                    AttachImageLoader attachImageLoader = new AttachImageLoader(attachmentImage, attachment);
                    attachImageLoader.execute(params);
                } else {
                    //set filetype Icon
                    attachmentImage.setImageResource(R.drawable.file_attachment);
                    attachmentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    attachButtonBackground = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_attach_file_black_24dp,
                            null
                    );
                }
                attachmentIcon.setImageDrawable(attachButtonBackground);
                attachmentName.setText(attachment.getPath());
            }
            attachmentDelete.setClickable(true);
            attachmentDelete.setOnClickListener(ocl);
        }
        // Any redraw marks the state as edited, so the next detail delivery does not reload the
        // body over it.
        skipDataReload = true;
    }

    /**
     * Adds a document picked through ACTION_OPEN_DOCUMENT to postMessage. It returns false without
     * any message when context, uri or file name is missing or an exception occurs. For an
     * unsupported extension or a file over the size limit, it instead sets the flag that onResume
     * turns into a dialog.
     */
    private boolean addAttachmentFromIntent(Intent data) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            int takeFlags;
            long takeSize = 0;
            AttachFileItem item = new AttachFileItem();
            Uri uri = data.getData();
            if (uri != null) {
                takeFlags = data.getFlags();
                // Keeps only the read and write grant bits of the result intent, the form
                // takePersistableUriPermission expects, so access to the uri lasts beyond the
                // current session.
                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } else {
                return false;
            }

            String uriStr = data.getDataString();
            String type = context.getContentResolver().getType(uri);
            String fileName = AttachmentDao.getFileName(context, uri);
            if (StringUtil.isEmpty(fileName) || StringUtil.isEmpty(uriStr)) {
                return false;
            }
            // "a.b.DOCX" gives "DOCX" here and "docx" after lowercasing, which is in
            // supportedExtensions.
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            ext = ext.toLowerCase();
            if (!Arrays.asList(supportedExtensions).contains(ext)) {
                AppLog.info("Unsupport extension.");
                unsupportedFile = true;
                return false;
            }

            String thumbnail = "";
            item.setFileId(thumbnail);
            item.setUri(uriStr);
            item.setPath(fileName);
            item.setLocal(true);
            item.setMimeType(type);

            // File.length returns 0 for a path that does not exist, which is the usual case for a
            // content uri string. When the content resolver query returns a row, its SIZE column
            // replaces this value.
            File file = new File(uriStr);
            takeSize = file.length();

            String[] projection = new String[]{MediaStore.Images.ImageColumns.SIZE};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    takeSize = c.getLong(0);
                }
                c.close();
            }

            // The comparison is strict, so a file exactly at the limit is accepted. With the
            // default limit of 2097152 bytes, 2097152 passes and 2097153 is rejected.
            if (forumItem.getMaxFileSize() < takeSize) {
                AppLog.info("File size is over.");
                oversize = true;
                oversizeLength = takeSize;
                return false;
            }
            item.setFileSize(String.valueOf(takeSize));
            postMessage.addAttachment(item);
            renderAttachments(context);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            return false;
        }
        return true;
    }

    private static void logInnerText(String inner) {
        AppLog.debug("JDOE - innerText: " + inner);
        AppLog.debug("JDOE - size: " + inner.length());
    }

    private String markMentions(String src) {
        String replaced = src.replaceAll("\n", "<br>");
        Pattern pattern = Pattern.compile(markerString);
        Matcher matcher = pattern.matcher(replaced);
        ArrayList<String> mentions = new ArrayList<>();
        // For each marker, the text from the nearest '@' before it up to the marker is taken as
        // one mention.
        while (matcher.find()) {
            try {
                String subStr = replaced.substring(0, matcher.start());
                int mentionStart = subStr.lastIndexOf("@");
                String mentionStr = subStr.substring(mentionStart, matcher.start());
                mentions.add(mentionStr);
            } catch (Exception ignored) {
            }
        }
        if (mentions.size() > 0) {
            // replace changes every occurrence, so a name mentioned twice is found twice and each
            // copy gains two <mark> tags; the loop below collapses "<mark><mark>" back to one.
            for (String mention : mentions) {
                replaced = replaced.replace(mention, "<mark>" + mention);
            }
        }
        replaced = replaced.replaceAll(markerString, "</mark>");
        while (replaced.contains("<mark><mark>")) {
            replaced = replaced.replace("<mark><mark>", "<mark>");
        }
        return replaced;
    }

    /**
     * Resets postMessage to a new item for a fresh post or reply and fills the screen through
     * messageHandler: what 6 with the forum name, 4 with the formatted title, 5 with the quoted
     * body, then 3. The message argument is the message id; empty or "0" means no existing
     * message, and that becomes hasMessage for formatTitle.
     */
    private void sendPostMessage(PostMessageHandler messageHandler, String course, String forum, String message, String forumName, PostMsgItem preloadedMessage) {
        try {
            postMessage = new PostMsgItem();
            boolean hasMessage;
            if (StringUtil.isNotEmpty(message) && !message.equals("0")) {
                hasMessage = true;
            } else {
                hasMessage = false;
            }

            PostMsgItem msg;
            if (preloadedMessage == null) {
                msg = new PostMsgItem();
            } else {
                msg = preloadedMessage;
            }

            Message nameMsg = messageHandler.obtainMessage(6, forumName);
            messageHandler.sendMessage(nameMsg);
            Message titleMsg = messageHandler.obtainMessage(4, StringUtil.formatTitle(msg.getTitle(), hasMessage));
            messageHandler.sendMessage(titleMsg);
            // A recipient on the loaded message is shown in the title bar as "To: name", by
            // whichever of the two host activity types is present.
            if (StringUtil.isNotEmpty(msg.getRecipient()) && CampusUtils.isActivityAvailable(getActivity())) {
                if (getActivity() instanceof PostMessageActivity) {
                    ((PostMessageActivity) getActivity()).setTitleAndBackAction("To: " + msg.getRecipient());
                }
                if (getActivity() instanceof MessageReplyActivity) {
                    ((MessageReplyActivity) getActivity()).setDraftTitle("To: " + msg.getRecipient());
                }
            }

            // Each selected message is quoted line by line. For example "a\nb" becomes "> a\n>
            // b\n" followed by three blank lines, leaving room to type under the quote.
            StringBuilder quotedBody = new StringBuilder();
            if (selectedMessages != null && selectedMessages.size() > 0) {
                for (String body : selectedMessages) {
                    for (String line : body.split("\n")) {
                        quotedBody.append("> ").append(line).append("\n");
                    }
                    quotedBody.append("\n\n\n");
                }
                messageHandler.sendMessage(messageHandler.obtainMessage(5, quotedBody.toString()));
            } else {
                messageHandler.sendMessage(messageHandler.obtainMessage(5, ""));
            }

            postMessage.setAccountId(this.account.getName());
            postMessage.setAuthToken(this.account.getAuthToken());
            postMessage.setCid(course);
            postMessage.setFid(forum);
            postMessage.setForumname(forumName);
            // A null message id means a top-level post, stored as parent "-1".
            if (messageId == null) {
                postMessage.setParentMessageId("-1");
            } else {
                postMessage.setParentMessageId(messageId);
            }
            // A fresh message starts as a non-draft with no reservation; schedule choices later
            // change how it is saved through saveType, not through these fields.
            postMessage.setDraft(false);
            postMessage.setReserveStatus(MessageReserveStatus.NONE.getStatusAsString());
            postMessage.setReserveDate(null);
            messageHandler.sendEmptyMessage(3);
        } catch (Exception ex) {
            if (postMessage == null) {
                AppLog.error(ex.getMessage(), ex);
            } else {
                AppLog.error(ex.getMessage() + postMessage.toString(), ex);
            }
            messageHandler.sendEmptyMessage(3);
            Message msg = messageHandler.obtainMessage(1, R.string.server_connection_failed, 0);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the label shown under the schedule button. The date part becomes the "today" or
     * "tomorrow" text when the reservation falls on one of those days. Japanese locales get a
     * date-hour-minute form with fixed suffixes; all other locales get the reserve_send_at text,
     * the time, " on " and the date label.
     */
    private String formatScheduleLabel(String scheduledTime) {
        DateFormatter df = new DateFormatter();
        String dateLabel = df.formatWeekdayDate(scheduledTime);
        String timeLabel = df.formatTime(scheduledTime);
        String today = df.formatIsoDate(scheduledTime);
        // Compared as strings with getTodayDate and getTomorrowDate, so the match depends on
        // formatIsoDate producing the same zero-padded yyyy-MM-dd shape.
        if (today.equals(getTodayDate())) {
            dateLabel = requireContext().getString(R.string.today);
        }
        if (today.equals(getTomorrowDate())) {
            dateLabel = requireContext().getString(R.string.tomorrow);
        }
        Locale current = Locale.getDefault();
        if (current.equals(Locale.JAPAN) || current.equals(Locale.JAPANESE)) {
            String hour = df.getTimePart(timeLabel, 1);
            String minute = df.getTimePart(timeLabel, 2);
            if (today.equals(getTodayDate()) || today.equals(getTomorrowDate())) {
                // The weekday comes from the current calendar, moved one day ahead for tomorrow,
                // not from scheduledTime. That is only correct because this branch is reached just
                // for today and tomorrow.
                Calendar day = Calendar.getInstance();
                if (today.equals(getTomorrowDate())) day.add(Calendar.DATE, 1);
                String weekday = new SimpleDateFormat("E", Locale.JAPANESE).format(day.getTime());
                return dateLabel + " (" + weekday + ") " + hour + "\u6642" + minute + "\u5206" + requireContext().getString(R.string.reserve_send_at);
            } else {
                String day = df.formatIsoDate(scheduledTime);
                df.getDatePart(day, 3);
                df.getDatePart(day, 2);
                String monthDate = df.formatJapaneseDate(today);
                return monthDate + hour + "\u6642" + minute + "\u5206" + getContext().getString(R.string.reserve_send_at);
            }
        } else
            return getContext().getString(R.string.reserve_send_at) + " " + timeLabel + " on " + dateLabel;
    }

    /**
     * The spinner is hidden at once, but the draft dialog is dismissed only while the fragment is
     * resumed.
     */
    private void hideLoading() {
        apiLoading.setVisibility(View.GONE);
        if (isResumed()) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }
    }

    /**
     * Called from onStart, so a new receiver and callback replace the previous ones on each start.
     * The Handler is created on the calling thread. The outcome of a send arrives in onResult with
     * a result code and a bundle.
     */
    private void registerPostReceiver() {
        receiver = new PostMessageReceiver(new Handler());
        receiver.setCallback(new PostMessageReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle data) {
                // Cleared before anything else, so every outcome below, including the retry
                // dialog, allows a new submit.
                isSending = Boolean.FALSE;
                hideLoading();
                Activity activity = getActivity();
                if (CampusUtils.isActivityFinishing(activity)) {
                    return;
                }

                // A non-zero result code shows the returned text and closes the screen.
                if (resultCode != 0) {
                    Toast.makeText(activity, data.getString("resultValue"), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    return;
                }
                int httpStatus = data.getInt("httpStatus", -1);
                // HTTP 401 means the session ended; the login task shows its expiry handling and
                // the screen stays open.
                if (httpStatus == 401) {
                    AccountLoginTask.showSessionExpired(PostMessageFragment2.this.getActivity(), httpStatus);
                    return;
                }

                boolean hasSent = data.getBoolean("hasAlreadySent");
                boolean isDraft = data.getBoolean("isDraft");
                // Drafts and messages the server reports as already sent need no retry: the
                // returned text is shown and the screen closes.
                if (isDraft || hasSent) {
                    Toast.makeText(activity, data.getString("resultValue"), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    return;
                }

                // Otherwise the user is offered a retry with request code 600. Positive sends
                // again through onButtonClick; negative saves a draft through onNegativeClick.
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(PostMessageFragment2.this)
                        .setTitle("")
                        .setMessageRes(R.string.post_message_confirm_retry_post)
                        .setPositiveLabelRes(R.string.postMessageAgainOK)
                        .setNegativeLabelRes(R.string.postMessageAgainCancel)
                        .setRequestCode(600);
                builder.show();
            }
        });
    }

    private void addTextWatchers() {
        // The title watcher only records whether the last edit changed the text; it does no
        // mention handling.
        titleEdit.addTextChangedListener(new TextWatcher() {
            // text before and after the change
            private String before, after;

            public void afterTextChanged(Editable s) {
                after = s.toString();
                textChanged = !before.equals(after);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The body watcher keeps the mention ranges aligned with the text. onTextChanged shifts
        // ranges or detects that an edit cut into a mention; afterTextChanged then removes the
        // rest of that mention and highlights all ranges again.
        textWatcher = new TextWatcher() {
            private String before;
            private String after;

            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                after = s.toString();
                bodyChanged = !before.equals(after);

                // The watcher detaches itself first, because setText below would otherwise call it
                // again and recurse.
                if (mentionRemoved) {
                    bodyEdit.removeTextChangedListener(textWatcher);
                    String body = bodyEdit.getText().toString();
                    String newText;
                    // Keeps the text before the mention and the text after it. The end is taken
                    // one earlier because one character of the mention is already gone. Example:
                    // mention [2,6) in "x @Ann y"; deleting "n" at 5 leaves "x @An y", and since 6
                    // < 7 the new text is "x " + " y" = "x  y".
                    if (mentionEnd < body.length())
                        newText = body.substring(0, mentionStart) + body.substring(mentionEnd - 1);
                    else
                        newText = body.substring(0, mentionStart);
                    bodyEdit.setText(newText);
                    syncBodyAndSend(true);
                    Spannable spannableText = new SpannableString(newText);
                    // Mentions after the removed one move left by its full length, 4 in that
                    // example.
                    int indexShifted = mentionEnd - mentionStart;
                    for (int i = 0; i < mentionStarts.size(); i++) {
                        // A stale range outside the new text makes setSpan throw; the exception is
                        // caught and logged, and only that mention loses its highlight.
                        try {
                            if (mentionEnd <= mentionStarts.get(i)) {
                                // for adjust other highlighted text positions
                                mentionStarts.set(i, mentionStarts.get(i) - indexShifted);
                                mentionEnds.set(i, mentionEnds.get(i) - indexShifted);
                            }
                            spannableText.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableText.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            AppLog.debug(PostMessageFragment2.class, e.getMessage());
                        }
                    }
                    bodyEdit.setText(spannableText, TextView.BufferType.SPANNABLE);
                    // The caret goes to where the removed mention began, clamped to the text
                    // length.
                    if (mentionStart > bodyEdit.getText().toString().length()) {
                        bodyEdit.setSelection(bodyEdit.getText().toString().length());
                    } else {
                        bodyEdit.setSelection(mentionStart);
                    }
                    mentionRemoved = false;
                    bodyEdit.addTextChangedListener(textWatcher);
                }
                // An empty body leaves no mentions, so both range lists are reset together.
                if (bodyEdit.getText().toString().equals("")) {
                    mentionStarts.clear();
                    mentionEnds.clear();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s == null) {
                    return;
                }
                before = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // oldString is bodyText before syncBodyAndSend rebuilds it from the field. The
                // length difference later tells how many characters the edit removed.
                String oldString = bodyText;
                syncBodyAndSend(true);
                String bodyString = bodyEdit.getText().toString();
                // Everything below reasons only about the text from the start of the body up to
                // the caret.
                String textToSelectionStart = bodyString.substring(0, bodyEdit.getSelectionStart());
                String[] parts0 = textToSelectionStart.split("\\s+");
                String[] parts1 = textToSelectionStart.split("\n");
                int lineLength = 1;
                boolean endsWithAtAt = true;
                if ((parts1.length > 0) && (textToSelectionStart.length() > 0)) {
                    // lineLength counts the words in the current line after its first character.
                    // "@Ann" gives 1 and "hi @A" gives 2. A line ending in "@@" is treated as not
                    // starting a mention.
                    lineLength = parts1[parts1.length - 1].substring(1).split("\\s+").length;
                    if (parts1[parts1.length - 1].endsWith("@@"))
                        endsWithAtAt = true;
                    else
                        endsWithAtAt = false;
                }
                if (textToSelectionStart.length() > 0) {
                    String[] pStr;
                    // Splits on every '@' when the whole text is one token starting with '@', or
                    // when the current line is a single word. Otherwise it splits only on '@'
                    // preceded by whitespace. The appended space keeps a trailing segment, which
                    // split would otherwise drop: "hi @An" becomes ["hi", "An "].
                    if ((textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1))
                            || (lineLength <= 1 && !endsWithAtAt)) {
                        pStr = (textToSelectionStart + " ").split("@");
                    } else {
                        pStr = (textToSelectionStart + " ").split("\\s+@");
                    }
                    // mentionFlags is empty on entry because it is cleared at the end of each
                    // call. When the text splits into at least two parts, it therefore grows to
                    // one entry per mention segment, with only the last one true.
                    if (tagsLoaded && contentLoaded && isParticipant) {
                        if (pStr.length != 0 && pStr.length - 1 > mentionFlags.size()) {
                            for (int i = 0; i < mentionFlags.size(); i++)
                                mentionFlags.set(i, false);
                            for (int i = mentionFlags.size(); i < pStr.length - 1; i++)
                                mentionFlags.add(false);
                            mentionFlags.set(mentionFlags.size() - 1, true);
                        } else if (pStr.length - 1 < mentionFlags.size()) {
                            for (int i = pStr.length - 1; i < mentionFlags.size(); i++)
                                mentionFlags.remove(mentionFlags.size() - 1);
                        }
                    }
                    if (!mentionFlags.isEmpty() && mentionFlags.get(mentionFlags.size() - 1)) {
                        if (userAdapter != null) {
                            String[] parts1_0 = null;
                            String[] parts2;
                            int lastLen = 0;
                            if (pStr.length != 0) {
                                // filterText is the text after a leading '@', or the one-word line
                                // without its first character (without two when the line starts
                                // with a space or ideographic space), or else the last segment
                                // without the appended space. "hi @An" gives "An".
                                if (textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1)) {
                                    filterText = textToSelectionStart.substring(1);
                                } else if ((parts1.length > 0) && (parts1[parts1.length - 1].length() > 1) && (lineLength <= 1) && !endsWithAtAt) {
                                    if (parts1[parts1.length - 1].startsWith(" ") || parts1[parts1.length - 1].startsWith("\u3000")) {
                                        filterText = parts1[parts1.length - 1].substring(2);
                                    } else {
                                        filterText = parts1[parts1.length - 1].substring(1);
                                    }
                                } else {
                                    filterText = pStr[pStr.length - 1].substring(0, pStr[pStr.length - 1].length() - 1);
                                }
                                // lastLen becomes the number of whitespace characters in the last
                                // segment: its length minus the lengths of its words. "An " gives
                                // 3 - 2 = 1, meaning nothing was typed after the partial name, so
                                // the list is filtered with "An". "An b " gives 5 - 3 = 2.
                                parts1_0 = filterText.split("\\s+");
                                parts2 = pStr[pStr.length - 1].split("\\s+");
                                for (int i = 0; i < parts2.length; i++) {
                                    lastLen += parts2[i].length();
                                }
                                lastLen = pStr[pStr.length - 1].length() - lastLen;
                                if (parts1_0.length == 1 && lastLen == 1) {
                                    userAdapter.getFilter().filter(filterText);
                                } else {
                                    // filter text that matches no user
                                    userAdapter.getFilter().filter("/@;.,");
                                }
                            }

                            // The list is shown only while the last whitespace-separated token
                            // starts with '@' and the caret does not follow a newline, a space or
                            // an ideographic space.
                            if ((parts1.length > 0) && (parts0[parts0.length - 1].substring(0, 1).equals("@")) && !textToSelectionStart.endsWith("\n") && !textToSelectionStart.endsWith(" ") && !textToSelectionStart.endsWith("\u3000")) {
                                userRecycler.setVisibility(View.VISIBLE);
                            } else {
                                userRecycler.setVisibility(View.GONE);
                            }
                            // uselessZone is the vertical space left for the list: screen height
                            // minus keyboard, three title heights and the button bar. With 2000,
                            // 800, 100 and 150 px it is 750. A caret y of 500 falls between 375
                            // and 750, y 900 is above 750, and y 200 takes the last branch.
                            int heightDiff = getContext().getResources().getDisplayMetrics().heightPixels;
                            int cursorFinal = bodyEdit.getSelectionStart();
                            Layout layout0 = bodyEdit.getLayout();
                            if (layout0 != null) {
                                int line0 = layout0.getLineForOffset(cursorFinal);
                                int offsetY = layout0.getLineBaseline(line0) + layout0.getLineAscent(line0);
                                int uselessZone = heightDiff - keyboardHeight - titleEdit.getHeight() * 3 - buttonLayout.getHeight();
                                // The list is moved only right after " @", at a lone leading '@'
                                // token, or while a single-word filter has no trailing whitespace.
                                if ((textToSelectionStart.endsWith(" @") && !textToSelectionStart.endsWith("@@")) ||
                                        (textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1)) ||
                                        (parts1_0.length == 1 && lastLen == 1)) {
                                    //cursor is above half screen
                                    if (offsetY > uselessZone / 2 && offsetY < uselessZone) {
                                        // Caret between half and all of the zone: the list fills
                                        // the space between the title and the caret line, with its
                                        // height set to the caret's y offset.
                                        scrollView.smoothScrollTo(0, 0);
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, offsetY);
                                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                        lp.setMargins(0, 0, 0, titleEdit.getHeight());
                                        recyclerLayout.setLayoutParams(lp);
                                    }
                                    //cursor is not shown on screen
                                    else if (offsetY > uselessZone) {
                                        // Caret beyond the zone: the scroll view moves slightly
                                        // and the list takes the zone height minus one title
                                        // height.
                                        scrollView.scrollTo(0, 33);
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, uselessZone - titleEdit.getHeight());
                                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                        lp.setMargins(0, 0, 0, titleEdit.getHeight());
                                        recyclerLayout.setLayoutParams(lp);
                                    }
                                    //cursor is below half screen
                                    else {
                                        // Caret in the upper half: the list starts just under the
                                        // caret line, pushed down by a top margin of the caret
                                        // offset plus the title height.
                                        scrollView.scrollTo(0, 0);
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                        lp.setMargins(0, offsetY + titleEdit.getHeight(), 0, 0);
                                        recyclerLayout.setLayoutParams(lp);
                                    }
                                }
                            }
                        }
                    } else {
                        userRecycler.setVisibility(View.GONE);
                    }
                } else
                    userRecycler.setVisibility(View.GONE);
                mentionFlags.clear();
                int spanSize = 0;
                // spanSize is positive when the edit removed text and negative when it added text.
                // It stays 0 when either string is null.
                if (!(oldString == null || bodyText == null)) {
                    spanSize = (oldString.length() - bodyText.length());
                }
                for (int i = 0; i < mentionEnds.size(); i++) {
                    // A range is only shifted when it starts at or after the edit, when the edit
                    // ends after it, or when nothing was removed. Typing one character at 0 before
                    // a mention at [2,6) gives spanSize -1 and moves it to [3,7).
                    if (mentionStarts.get(i) >= start || start + before > mentionEnds.get(i) || spanSize <= 0) {
                        if (mentionEnds.get(i) > start + before) {
                            mentionShifted = true;
                            int oldMentionStart = mentionStarts.get(i);
                            mentionStarts.set(i, oldMentionStart - (spanSize));
                            mentionEnds.set(i, mentionEnds.get(i) - (spanSize));
                        }
                    } else {
                        // a mention was partly deleted: remove it as a whole
                        mentionRemoved = true;
                        mentionStart = mentionStarts.get(i);
                        mentionEnd = mentionEnds.get(i);
                        mentionEnds.remove(i);
                        mentionStarts.remove(i);
                        break;
                    }
                }
            }
        };
        bodyEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Shows a plain dialog with the sending-draft text and keeps it in loadingDialog, so
     * hideLoading can dismiss it when the receiver reports a result.
     */
    private void buildDraftDialog(Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(context.getString(R.string.sendingDraft));
        loadingDialog = dialogBuilder.create();
        loadingDialog.show();
    }

    private void showLoading(Context context) {
        apiLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Package-level static accessors that give other classes in the package access to this
     * fragment's private state without making the fields visible.
     */
    static PostMsgItem getPostMessage(PostMessageFragment2 fragment) {
        return fragment.postMessage;
    }

    static PostMessageReceiver getReceiver(PostMessageFragment2 fragment) {
        return fragment.receiver;
    }

    static String getScheduledTime(PostMessageFragment2 fragment) {
        return fragment.scheduledTime;
    }

    static int getSaveType(PostMessageFragment2 fragment) {
        return fragment.saveType;
    }

    static void showLoadingOverlay(PostMessageFragment2 fragment, Context context) {
        fragment.showLoading(context);
    }

    static void showDraftDialog(PostMessageFragment2 fragment, Context context) {
        fragment.buildDraftDialog(context);
    }

    /**
     * Returns null on an IOException. The descriptor is always closed.
     */
    private Bitmap decodeUriBitmap(Context context, Uri uri) {
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // BitmapFactory returns null for data it cannot decode; renderAttachments then shows
            // the generic file icon for the item.
            return BitmapFactory.decodeFileDescriptor(fileDescriptor);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Toggles the schedule panel, then opens the date-time picker with the current reservation.
     * The choice comes back through onReservationSelected.
     */
    private void showScheduleDialog() {
        toggleScheduleLayout();
        ReservationDialogFragment picker = ReservationDialogFragment.newInstance(reservedDate);
        picker.setCallback(this);
        picker.show(requireActivity().getSupportFragmentManager(), "MessageScheduleDialog");
    }

    /**
     * The script result arrives asynchronously, so the save runs in processEditorHtml after this
     * method has returned. notify is passed before isDraft to match that method's parameter order.
     */
    private void fetchEditorHtml(final Context context, final boolean isDraft, final boolean notify) {
        richEditor.evaluateJavascript("javascript:getInnerHTMLEditor();", rawHtml -> processEditorHtml(context, notify, isDraft, rawHtml));
    }

    /**
     * Uses request code 300, which closes the screen from either dialog button.
     */
    private void showSettingError() {
        new AlertDialogFragment.Builder(PostMessageFragment2.this)
                .setTitleRes(R.string.handle_setting_get_error)
                .setMessageRes(R.string.handle_setting_get_error_verbose)
                .setRequestCode(300)
                .show();
    }

    private void showHandleSettingDialog() {
        showHandleDialog(null);
    }

    /**
     * The handle dialog gets this fragment as its target and the current handle, null when called
     * from showHandleSettingDialog, as its "userHandle" argument.
     */
    private void showHandleDialog(String userHandle) {
        UserHandleDialogFragment dialog = new UserHandleDialogFragment();
        dialog.setTargetFragment(this, 0);
        Bundle args = new Bundle();
        args.putString("userHandle", userHandle);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Normalizes the rich editor's HTML into the stored form, saves it as HTML content and as
     * plain text, and starts SaveThread. The script result is a JSON string literal, so its outer
     * quotes are cut and it is unescaped first. An empty result does nothing, so no save starts.
     */
    private void processEditorHtml(Context context, boolean notify, boolean isDraft, String rawHtml) {
        if (!StringUtil.isEmpty(rawHtml)) {
            bodyText = HtmlUtils.unescape(rawHtml.substring(1, rawHtml.length() - 1)).toString();
            // Divs become paragraphs, block tags are lifted out of paragraphs, <mark> is dropped
            // and </mark> becomes the U+007F marker, strike becomes del, and <br> is removed. For
            // example "<div>hi <mark>@Ann</mark></div>" becomes "<p>hi @Ann" + U+007F + "</p>".
            bodyText = bodyText.replaceAll("<div>", "<p>")
                    .replaceAll("</div>", "</p>").replaceAll("<p><blockquote>", "<blockquote>")
                    .replaceAll("<p><code>", "<code>").replaceAll("<p><ul>", "<ul>").replaceAll("<p><ol>", "<ol>")
                    .replaceAll("</p></p>", "</p>").replaceAll("\u200d", "").replaceAll("<mark>", "")
                    .replaceAll("</mark>", "\u007f").replaceAll("<span>", "").replaceAll("</span>", "")
                    .replaceAll("<strike", "<del").replaceAll("</strike>", "</del>")
                    .replaceAll("</code></p>", "</code>").replaceAll("</blockquote></p>", "</blockquote>")
                    .replaceAll("</ul></p>", "</ul>").replaceAll("</ol></p>", "</ol>").replaceAll("<br>", "");
            // One replaceAll pass can leave a new adjacent pair: "</p></p></p>" becomes
            // "</p></p>". Each of these loops repeats until no pair is left.
            while (bodyText.contains("</p></p>")) {
                bodyText = bodyText.replaceAll("</p></p>", "</p>");
            }
            while (bodyText.contains("</code></p>")) {
                bodyText = bodyText.replaceAll("</code></p>", "</code>");
            }
            while (bodyText.contains("</blockquote></p>")) {
                bodyText = bodyText.replaceAll("</blockquote></p>", "</blockquote>");
            }
            while (bodyText.contains("</ul></p>")) {
                bodyText = bodyText.replaceAll("</ul></p>", "</ul>");
            }
            while (bodyText.contains("</ol></p>")) {
                bodyText = bodyText.replaceAll("</ol></p>", "</ol>");
            }
            // Text in bold, italic or strikethrough right after a list would otherwise sit outside
            // any paragraph, so a <p> is opened after the list end.
            while (bodyText.contains("</ol><b>")) {
                bodyText = bodyText.replaceAll("</ol><b>", "</ol><p><b>");
            }
            while (bodyText.contains("</ul><b>")) {
                bodyText = bodyText.replaceAll("</ul><b>", "</ul><p><b>");
            }
            while (bodyText.contains("</ol><i>")) {
                bodyText = bodyText.replaceAll("</ol><i>", "</ol><p><i>");
            }
            while (bodyText.contains("</ul><i>")) {
                bodyText = bodyText.replaceAll("</ul><i>", "</ul><p><i>");
            }
            while (bodyText.contains("</ol><del>")) {
                bodyText = bodyText.replaceAll("</ol><del>", "</ol><p><del>");
            }
            while (bodyText.contains("</ul><del>")) {
                bodyText = bodyText.replaceAll("</ul><del>", "</ul><p><del>");
            }
            // Content that does not start with a tag is wrapped as one paragraph: "hi" becomes
            // "<p>hi</p>".
            if (!Pattern.compile("^<.*?>").matcher(bodyText).find()) {
                bodyText = "<p>" + bodyText + "</p>";
            }
            // Plain words between a list end and a paragraph end get their own opening tag:
            // "</ul>word</p>" becomes "</ul><p>word</p>".
            Matcher ulTextMatcher = Pattern.compile("</ul>\\w+</p>").matcher(bodyText);
            while (ulTextMatcher.find()) {
                String fixed = ulTextMatcher.group().replaceAll("</ul>", "</ul><p>");
                bodyText = bodyText.replaceAll(ulTextMatcher.group(), fixed);
            }
            Matcher olTextMatcher = Pattern.compile("</ol>\\w+</p>").matcher(bodyText);
            while (olTextMatcher.find()) {
                String fixed = olTextMatcher.group().replaceAll("</ol>", "</ol><p>");
                bodyText = bodyText.replaceAll(olTextMatcher.group(), fixed);
            }
            while (bodyText.contains("<p><p>")) {
                bodyText = bodyText.replaceAll("<p><p>", "<p>");
            }
            while (bodyText.contains("</p></p>")) {
                bodyText = bodyText.replaceAll("</p></p>", "</p>");
            }
            Matcher ulBreakMatcher = Pattern.compile("</ul>\\w+<br>").matcher(bodyText);
            while (ulBreakMatcher.find()) {
                String fixed = ulBreakMatcher.group().replaceAll("</ul>", "</ul><p>").replaceAll("<br>", "</p>");
                bodyText = bodyText.replaceAll(ulBreakMatcher.group(), fixed);
            }
            Matcher olBreakMatcher = Pattern.compile("</ol>\\w+<br>").matcher(bodyText);
            while (olBreakMatcher.find()) {
                String fixed = olBreakMatcher.group().replaceAll("</ol>", "</ol><p>").replaceAll("<br>", "</p>");
                bodyText = bodyText.replaceAll(olBreakMatcher.group(), fixed);
            }
            while (bodyText.contains("<code><p>")) {
                bodyText = bodyText.replaceAll("<code><p>", "<code>");
            }
            while (bodyText.contains("</p></code>")) {
                bodyText = bodyText.replaceAll("</p></code>", "</code>");
            }
            while (bodyText.contains("<p><ol>")) {
                bodyText = bodyText.replaceAll("<p><ol>", "<ol>");
            }
            while (bodyText.contains("<p><ul>")) {
                bodyText = bodyText.replaceAll("<p><ul>", "<ul>");
            }
            while (bodyText.contains("<p><blockquote>")) {
                bodyText = bodyText.replaceAll("<p><blockquote>", "<blockquote>");
            }
            while (bodyText.contains("<p><code>")) {
                bodyText = bodyText.replaceAll("<p><code>", "<code>");
            }
            // List items keep their text directly, without an inner paragraph.
            while (bodyText.contains("<li><p>")) {
                bodyText = bodyText.replaceAll("<li><p>", "<li>");
            }
            while (bodyText.contains("</p></li>")) {
                bodyText = bodyText.replaceAll("</p></li>", "</li>");
            }
            postMessage.setHtmlContent(bodyText);
            // Blockquotes get a leading ">" so quoted text keeps the "> " style in the plain body.
            // After conversion to text, each double newline becomes a single one.
            String quoted = bodyText.replaceAll("<blockquote>", "<blockquote>>").replaceAll("<br>", "");
            postMessage.setBody(Html.fromHtml(quoted, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\n\n", "\n"));
            // This path runs SaveThread with notify and isDraft only; saveType is not passed here,
            // unlike the plain path in submitMessageInternal.
            new SaveThread(this, context, notify, isDraft).start();
        }
    }

    /**
     * Only logs the editor's inner text; the result is not stored.
     */
    private void fetchEditorText() {
        richEditor.evaluateJavascript("javascript:getInnerTextEditor();", PostMessageFragment2::logInnerText);
    }

    private void onCaretPosition(String posArr) {
        // Results of evaluateJavascript come back as JSON literals, so a script returning the
        // string true arrives as "\"true\"" with the quotes.
        if (Objects.equals(posArr, "\"true\"")) {
            tagListVisible = Boolean.TRUE;
            recyclerLayout.setVisibility(View.VISIBLE);
            userRecycler.setVisibility(View.VISIBLE);
            filterText = "";
            userAdapter.getFilter().filter(filterText);
        }
    }

    private void requestCaretPos() {
        richEditor.evaluateJavascript("javascript:setCaretPos();", this::onCaretPosition);
    }

    /**
     * The script result has the form "left-top" in CSS pixels, wrapped in quotes. Multiplying by
     * density gives screen pixels: "12-40" at density 2.0 places the list at x 24, y 80. The caret
     * check that follows decides whether to show the list.
     */
    private void positionUserList(String json) {
        if (json != null && json.contains("-")) {
            String inner = json.substring(1, json.length() - 1);
            String[] parts = inner.split("-");
            String left = parts[0];
            String top = parts[1];
            recyclerLayout.setX(Float.parseFloat(left) * getResources().getDisplayMetrics().density);
            recyclerLayout.setY(Float.parseFloat(top) * getResources().getDisplayMetrics().density);
            richEditor.post(this::fetchEditorText);
            richEditor.post(this::requestCaretPos);
        }
    }

    /**
     * Only a typed '@' starts the rect lookup that places the suggestion list.
     */
    private void onAtTyped(String chr) {
        if (chr.equals("@")) {
            richEditor.evaluateJavascript("javascript:getRectElement();", this::positionUserList);
        }
    }

    /**
     * These empty callbacks are passed to evaluateJavascript where the script's return value is
     * not needed.
     */
    private static void onSetHtmlDone(String s) {
    }

    private static void onFocusDone(String s) {
    }

    private static void onSetHtmlEmptyDone(String s) {
    }

    private static void onFocusEmptyDone(String s) {
    }

    private static void onSetHtmlPlainDone(String s) {
    }

    private static void onFocusPlainDone(String s) {
    }

    /**
     * Receives the forum detail from the view model. It sets the editor mode and participant flag,
     * reveals the screen when the participants are also loaded, and then fills title, body and
     * attachments, unless skipDataReload asks it to keep the current state.
     */
    private void onDetailLoaded(Object json) {
        if (json != null) {
            focusInput();
            mainLoading.setVisibility(View.GONE);
            // The detail object is turned into JSON text and read back as a JSONObject, so
            // optBoolean can supply defaults. richedit is false when absent, and participant is
            // true when absent.
            String jsonText = new Gson().toJson(json);
            JsonObject jsonElement = new JsonParser().parse(jsonText).getAsJsonObject();

            try {
                JSONObject j = new JSONObject(jsonElement.toString());
                isRichEdit = j.optBoolean("richedit");
                bodyEdit.setVisibility(isRichEdit ? View.GONE : View.VISIBLE);
                richEditor.setVisibility(isRichEdit ? View.VISIBLE : View.GONE);
                apiLoading.setVisibility(View.GONE);
                isParticipant = j.optBoolean("participant", true);
                contentLoaded = true;
                // Reveals the screen only if the participant list has already loaded. For
                // participants it also wires focus listeners that show the tag button and asks for
                // the keyboard.
                if (tagsLoaded) {
                    apiLoading.setVisibility(View.GONE);
                    showDataLayout.setVisibility(View.VISIBLE);
                    if (isParticipant) {
                        InputMethodManager imm = (InputMethodManager) hostContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (isRichEdit) {
                            if (richEditor.hasFocus()) {
                                tagButton.setVisibility(View.VISIBLE);
                            }
                            richEditor.setOnFocusChangeListener(new FocusVisibilityListener(this));
                            // show keyboard
                            imm.showSoftInput(richEditor, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            if (bodyEdit.hasFocus()) {
                                tagButton.setVisibility(View.VISIBLE);
                            }
                            bodyEdit.setOnFocusChangeListener(new FocusVisibilityListener2(this));
                            // show keyboard
                            imm.showSoftInput(bodyEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // show keyboard
                        imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                // Consumed once, so only the detail delivery right after an attachment change or
                // picker launch is skipped.
                if (skipDataReload) {
                    skipDataReload = false;
                    return;
                }
                // load body
                if (postMessage == null) {
                    if (!"0".equals(messageId)) {
                        PostMsgLoadTask task = new PostMsgLoadTask(account, this);
                        task.execute(forumId, messageId);
                        return;
                    }
                    onMessageLoaded(null);
                    return;
                }
                String title = postMessage.getTitle();
                bodyText = postMessage.getBody();
                // Computes the highlight ranges as offsets into the body with its markers removed,
                // which is the text the plain editor shows.
                collectMentionRanges(postMessage.getBody(), "@(.*?)\u007f");
                // Plain mode shows the body without markers; rich mode keeps them so markMentions
                // can turn them into closing tags.
                String body = isRichEdit ? postMessage.getBody() : postMessage.getBody().replaceAll("\u007f", "");
                String htmlBody = postMessage.getHtmlContent();
                // Any parent id other than "0" starts a load of the parent, whose recipient then
                // goes into the title bar through onMessageLoaded. Otherwise the forum name is
                // shown as the title.
                if (!"0".equals(postMessage.getParentMessageId())) {
                    parentRequested = Boolean.TRUE;
                    PostMsgLoadTask task2 = new PostMsgLoadTask(account, this);
                    task2.execute(forumId, postMessage.getParentMessageId());
                } else if (CampusUtils.isActivityAvailable(getActivity())) {
                    if (getActivity() instanceof PostMessageActivity) {
                        ((PostMessageActivity) getActivity()).setTitleAndBackAction(postMessage.getForumname());
                    }
                    if (getActivity() instanceof MessageReplyActivity) {
                        ((MessageReplyActivity) getActivity()).setDraftTitle(postMessage.getForumname());
                    }
                }
                titleEdit.setText(title);
                Spannable mentionTextStyling = new SpannableString(body);
                for (int i = 0; i < mentionStarts.size(); i++) {
                    try {
                        mentionTextStyling.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i).intValue(), mentionEnds.get(i).intValue(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mentionTextStyling.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i).intValue(), mentionEnds.get(i).intValue(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.debug(PostMessageFragment2.class, e.getMessage());
                    }
                }
                // Plain mode gets the highlighted text with the caret at the end. Rich mode with
                // no HTML content, or empty content, converts the plain body with markMentions.
                // Otherwise the stored HTML is used after the same marker conversion. In all rich
                // cases empty inline tags are removed and paragraphs become divs before
                // RE.setHtml.
                if (!isRichEdit) {
                    bodyEdit.setText(mentionTextStyling, TextView.BufferType.SPANNABLE);
                    bodyEdit.setSelection(bodyEdit.getText().length());
                } else if (htmlBody == null) {
                    richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode(markMentions(mentionTextStyling.toString()).replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>")) + "');", PostMessageFragment2::onSetHtmlPlainDone);
                    richEditor.evaluateJavascript("javascript:RE.focus();", PostMessageFragment2::onFocusPlainDone);
                } else if (htmlBody.equals("")) {
                    richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode(markMentions(mentionTextStyling.toString()).replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>")) + "');", PostMessageFragment2::onSetHtmlEmptyDone);
                    richEditor.evaluateJavascript("javascript:RE.focus();", PostMessageFragment2::onFocusEmptyDone);
                } else {
                    // Same conversion as markMentions, applied to the stored HTML and without
                    // turning newlines into <br>.
                    ArrayList<String> mentionedNames = new ArrayList<>();
                    Matcher matchQuote = Pattern.compile("\u007f").matcher(htmlBody);
                    while (matchQuote.find()) {
                        try {
                            String subStr = htmlBody.substring(0, matchQuote.start());
                            int quoteStart = subStr.lastIndexOf("@");
                            String quoteStr = subStr.substring(quoteStart, matchQuote.start());
                            mentionedNames.add(quoteStr);
                        } catch (Exception ignored) {
                        }
                    }
                    if (mentionedNames.size() > 0) {
                        for (String name : mentionedNames) {
                            htmlBody = htmlBody.replace(name, "<mark>" + name);
                        }
                    }
                    htmlBody = htmlBody.replaceAll("\u007f", "</mark>");
                    while (htmlBody.contains("<mark><mark>")) {
                        htmlBody = htmlBody.replace("<mark><mark>", "<mark>");
                    }
                    richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode(htmlBody.replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>")) + "');", PostMessageFragment2::onSetHtmlDone);
                    richEditor.evaluateJavascript("javascript:RE.focus();", PostMessageFragment2::onFocusDone);
                }
                // Redrawing the attachments also sets skipDataReload, so the next detail delivery
                // leaves this content alone.
                renderAttachments(getActivity());
            } catch (JSONException e) {
                AppLog.debug(PostMessageFragment.class, e.getMessage());
            }
        }
    }

    private void onErrorEvent(LabelFlag evt) {
        // The shared error dialog opens only for an enabled event, while the fragment is attached,
        // and when DialogPrefs reports no dialog already showing.
        if (evt.getEnabled() && getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    private static void onRestoreHtmlDone(String s) {
    }

    private void onScheduleButtonClick(View v) {
        toggleScheduleLayout();
    }

    /**
     * Same as onCaretPosition: when the caret check returns true, the list opens showing all users
     * through an empty filter.
     */
    private void onCaretCheckTag(String arr) {
        if (Objects.equals(arr, "\"true\"")) {
            filterText = "";
            userAdapter.getFilter().filter(filterText);
            tagListVisible = Boolean.TRUE;
            recyclerLayout.setVisibility(View.VISIBLE);
            userRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void requestCaretCheck() {
        richEditor.evaluateJavascript("javascript:setCaretPos();", this::onCaretCheckTag);
    }

    private void onCaretMentionCheck(String arr) {
        if (Objects.equals(arr, "\"true\"")) {
            filterText = "";
            userAdapter.getFilter().filter(filterText);
            tagListVisible = Boolean.TRUE;
            recyclerLayout.setVisibility(View.VISIBLE);
            userRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void requestMentionCaret() {
        richEditor.evaluateJavascript("javascript:setCaretPos();", this::onCaretMentionCheck);
    }

    private static void onFocusMarkDoneInner(String s) {
    }

    /**
     * After a deletion, if the caret is inside a MARK element, the whole element is removed, so no
     * partly deleted mention stays highlighted. Focus then returns to the editor.
     */
    private void onFocusMarkDone(String type) {
        String text = type.substring(1, type.length() - 1);
        if (text.equals("MARK")) {
            richEditor.removeCurrentElement();
            richEditor.evaluateJavascript("javascript:RE.focus();", PostMessageFragment2::onFocusMarkDoneInner);
        }
    }

    private void requestCurrentTag() {
        richEditor.evaluateJavascript("javascript:getCurrentTag();", this::onFocusMarkDone);
    }

    private void onCharacterAfter(String arr) {
        if (arr != null) {
            // A no-break space after the caret is what onUserSelected appends after an inserted
            // mention, so the mention is treated as finished and the list closes. Otherwise the
            // returned characters become the filter, with literal backslash-n sequences removed.
            if (arr.substring(1, arr.length() - 1).equals("\u00A0")) {
                tagListVisible = Boolean.FALSE;
                recyclerLayout.setVisibility(View.GONE);
                userRecycler.setVisibility(View.GONE);
            } else {
                if (userAdapter != null) {
                    filterText = arr.substring(1, arr.length() - 1).replaceAll("\\\\n", "");
                    userAdapter.getFilter().filter(filterText);
                }
            }
        } else {
            tagListVisible = Boolean.FALSE;
            recyclerLayout.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
        }
    }

    private void requestAfterCharacter() {
        richEditor.evaluateJavascript("javascript:afterCharacter();", this::onCharacterAfter);
    }

    /**
     * Writes into the array so a lambda can report failure to its caller; it only ever sets the
     * flag to false.
     */
    private void validateBody(boolean[] ok, String body) {
        if (StringUtil.isBlank(body)) {
            bodyEdit.setError(getString(R.string.post_message_err_empty_body));
            ok[0] = false;
        }
    }

    private void requestValidateBody(boolean[] fieldsOK) {
        // The script answers later, so fieldsOK changes only after this method has returned.
        richEditor.evaluateJavascript("javascript:getInnerTextEditor();", body -> validateBody(fieldsOK, body));
    }

    /**
     * Sets skipDataReload first, so the detail load after returning from the camera keeps the
     * current edits. The attachment count includes remote items marked deleted, because the list
     * still holds them.
     */
    private void launchCamera() {
        skipDataReload = true;
        if (postMessage.getAttachments().size() >= forumItem.getMaxAttachCount()) {
            String message = getString(R.string.post_message_failed_attach_file_max, forumItem.getMaxAttachCount());
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveLabelRes(R.string.yes);
            dialog.show();
            return;
        }
        Activity activity = getActivity();
        if (!CampusUtils.isActivityAvailable(activity)) {
            return;
        }

        String[] permissions = {Manifest.permission.CAMERA};
        String[] deniedPermissions = CampusUtils.getDeniedPermissions(activity, permissions);
        // Missing camera permission is requested with request code 1 and the method returns. The
        // permission result is only logged, so the user has to tap the camera button again.
        if (deniedPermissions.length > 0) {
            if (CampusUtils.shouldShowRationale(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, deniedPermissions, 1);
            } else {
                ActivityCompat.requestPermissions(activity, deniedPermissions, 1);
            }
            return;
        }

        if (CameraUtils.hasFrontCamera()) {
            // photoUri is the capture target that onCameraResult later reads and resizes.
            awaitingResult = Boolean.TRUE;
            photoUri = CameraUtils.createJpegUri(getActivity());
            CameraUtils.startImageCapture(getActivity(), photoUri);
        } else {
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessageRes(R.string.post_message_no_camera)
                    .setPositiveLabelRes(R.string.ok_button);
            dialog.show();
        }
    }

    /**
     * Same limit check as launchCamera. The chooser result returns through onActivityResult with
     * FILECHOOSER_RESULTCODE.
     */
    private void launchFilePicker() {
        skipDataReload = true; // set flag to avoid reset fragment data
        if (!CampusUtils.isActivityAvailable(getActivity())) {
            return;
        }

        if (postMessage.getAttachments().size() >= forumItem.getMaxAttachCount()) {
            String message = getString(R.string.post_message_failed_attach_file_max, forumItem.getMaxAttachCount());
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveLabelRes(R.string.yes);
            dialog.show();
            return;
        }
        awaitingResult = Boolean.TRUE;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
    }

    /**
     * An empty title gets focus first. Otherwise both body editors ask for focus; requestFocus
     * does nothing for a view that is GONE, so whichever editor is visible ends up focused.
     */
    private synchronized void focusInput() {
        if (titleEdit.getText() == null || StringUtil.isEmpty(titleEdit.getText().toString())) {
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.setFocusable(true);
            titleEdit.requestFocus();
        } else {
            bodyEdit.setFocusableInTouchMode(true);
            bodyEdit.setFocusable(true);
            bodyEdit.requestFocus();
            richEditor.setFocusableInTouchMode(true);
            richEditor.setFocusable(true);
            richEditor.requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the shared error dialog once, with English text when the device display language
        // name is "English" and Japanese text otherwise.
        if (errorDialog == null) {
            errorDialog = app.dialog.ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English")
                    ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(), requireContext());
        }
        errorDialog.setDismissListener(this);

        viewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        account = new NamedLink();
        // A fresh start reads ids and account from the arguments. A restore reads them from saved
        // state and then finishes the host activity right away.
        if (savedInstanceState == null) {
            account.setName(getArguments().getString("accountId"));
            account.setAuthToken(getArguments().getString("authToken"));
            messageId = getArguments().getString("mMid");
            forumId = getArguments().getString("mFid");
            courseId = getArguments().getString("mCid");
            isReply = getArguments().getBoolean("reply", false);
        } else {
            account.setName(savedInstanceState.getString("accountId"));
            account.setAuthToken(savedInstanceState.getString("authToken"));
            messageId = savedInstanceState.getString("mMid");
            forumId = savedInstanceState.getString("mFid");
            courseId = savedInstanceState.getString("mCid");
            isReply = savedInstanceState.getBoolean("reply", false);
            requireActivity().finish();
        }

        // Set Hasmenu
        setHasOptionsMenu(true);

        // Quoted message bodies for a reply; without that argument the list is empty and no quote
        // is added.
        if (getArguments().containsKey("messageSelected")) {
            selectedMessages = (ArrayList<String>) getArguments().getSerializable("messageSelected");
        } else
            selectedMessages = new ArrayList<>();
        String serializedItem = getArguments().getString("SerializedForumItem");
        Object itemObj = null;
        try {
            itemObj = LetterCodec.deserialize(serializedItem);
        } catch (Exception e) {
            // falls back to a default forum item below
        }
        // When the forum item argument cannot be read back as a ForumItem, defaults apply: 3
        // attachments and 2097152 bytes per file.
        if (itemObj instanceof ForumItem) {
            forumItem = (ForumItem) itemObj;
        } else {
            forumItem = new ForumItem();
            forumItem.setMaxAttachCount(3);
            forumItem.setMaxFileSize(2097152);
        }

        // Both observers are tied to this fragment's lifecycle. detailData drives onDetailLoaded
        // and errorLiveData drives onErrorEvent.
        viewModel.detailData.observe(this, this::onDetailLoaded);

        viewModel.errorLiveData.observe(this, this::onErrorEvent);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.msg_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_post_message, container, false);
        hostContext = getContext();
        userRecycler = rootView.findViewById(R.id.list_data_user_recycler);
        scrollView = rootView.findViewById(R.id.post_message_scroll);
        buttonLayout = rootView.findViewById(R.id.layout_button);
        recyclerLayout = rootView.findViewById(R.id.recycler_layout);
        ImageButton cameraButton = rootView.findViewById(R.id.cameraButton);
        ImageButton attachButton = rootView.findViewById(R.id.attachButton);
        ImageButton saveDraftButton = rootView.findViewById(R.id.saveDraftButton);
        View sendButton = rootView.findViewById(R.id.sendButton);
        tagButton = rootView.findViewById(R.id.tagButton);
        scheduleButton = rootView.findViewById(R.id.btSchedule);
        scheduleLayout = rootView.findViewById(R.id.clSchedule);
        customScheduleText = rootView.findViewById(R.id.tvCustomSchedule);
        reservedText = rootView.findViewById(R.id.tvReserved);
        draftDeleteButton = rootView.findViewById(R.id.draftDeleteButton);
        titleLayout = rootView.findViewById(R.id.title_layout);
        tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.tap_image_button);
        // The icon color is rebuilt from its hex form and applied as a tint to the four toolbar
        // buttons.
        int iconColor = Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.icon_color)));
        Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.colorAccent)));
        cameraButton.setColorFilter(iconColor);
        attachButton.setColorFilter(iconColor);
        saveDraftButton.setColorFilter(iconColor);
        tagButton.setColorFilter(iconColor);
        accountId = getArguments().getString("accountId");
        authToken = getArguments().getString("authToken");
        reservedDate = getArguments().getString("reservedDate");
        showDataLayout = rootView.findViewById(R.id.layout_show_data);
        tomorrowText = rootView.findViewById(R.id.tvTomorrow);
        nextMondayText = rootView.findViewById(R.id.tvNextMonday);
        rootView.findViewById(R.id.title_border_top);
        rootView.findViewById(R.id.title_border_bottom);
        // Scrolling the suggestion list hides the keyboard, freeing space for more names.
        userRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        titleEdit = rootView.findViewById(R.id.post_title);
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CampusUtils.isActivityFinishing(getActivity())) {
                    return;
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(v, 0);
                }
            }
        });
        bodyEdit = rootView.findViewById(R.id.post_message);
        bodyEdit.setOnSelectionChangedListener(this);
        richEditor = rootView.findViewById(R.id.post_message_richtext);
        richEditor.setPlaceholder(getString(R.string.please_enter_text));
        richEditor.setOnTextChangeListener(this);
        richEditor.setOnCallbackResultListener(this);
        richEditor.setKeyEventCallback(this);
        // A touch released in the scroll area focuses the editors. Returning false lets the scroll
        // view still handle the event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    richEditor.setFocusableInTouchMode(true);
                    richEditor.setFocusable(true);
                    richEditor.requestFocus();
                    bodyEdit.setFocusableInTouchMode(true);
                    bodyEdit.setFocusable(true);
                    bodyEdit.requestFocus();
                }
                return false;
            }
        });
        // Inserts '@' at the caret and opens the suggestion list. Rich mode does this through
        // scripts: insert, filter, read the caret rect, place the list, then run the caret check.
        tagButton.setOnClickListener(new View.OnClickListener() {
            private void onCaretResult(String posArr) {
                if (Objects.equals(posArr, "\"true\"")) {
                    tagListVisible = Boolean.TRUE;
                    filterText = "";
                    userAdapter.getFilter().filter(filterText);
                    recyclerLayout.setVisibility(View.VISIBLE);
                    userRecycler.setVisibility(View.VISIBLE);
                }
            }

            private void onRectResult(String json) {
                if (json != null && json.contains("-")) {
                    String[] parts = json.substring(1, json.length() - 1).split("-");
                    String left = parts[0];
                    String top = parts[1];
                    // When the caret is 300 CSS px or more down, the list gets a fixed height of
                    // 700 px under the title and is placed at the title height plus 200. Otherwise
                    // it is placed at the caret.
                    if (Float.parseFloat(top) >= 300.0F) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, 700);
                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                        recyclerLayout.setLayoutParams(lp);
                        recyclerLayout.setX(Float.parseFloat(left) * getResources().getDisplayMetrics().density);
                        recyclerLayout.setY(titleLayout.getHeight() + 200);
                    } else {
                        recyclerLayout.setX(Float.parseFloat(left) * getResources().getDisplayMetrics().density);
                        recyclerLayout.setY(Float.parseFloat(top) * getResources().getDisplayMetrics().density);
                    }
                }
                richEditor.evaluateJavascript("javascript:setCaretPos();", this::onCaretResult);
            }

            private void onAtInserted(String result) {
                userAdapter.getFilter().filter(filterText);
                richEditor.evaluateJavascript("javascript:getRectElement();", this::onRectResult);
            }

            @Override
            public void onClick(View v) {
                if (isRichEdit) {
                    richEditor.evaluateJavascript("javascript:insertTextAtCaret('@');", this::onAtInserted);
                } else {
                    bodyEdit.clearComposingText();
                    Editable text = bodyEdit.getText();
                    Objects.requireNonNull(text);
                    // Inserting into the Editable runs the body TextWatcher, which filters the
                    // list for the new '@'.
                    text.insert(bodyEdit.getSelectionStart(), "@");
                    recyclerLayout.setVisibility(View.VISIBLE);
                    userRecycler.setVisibility(View.VISIBLE);
                }
            }
        });
        apiLoading = rootView.findViewById(R.id.loadingProgressAPI);
        mainLoading = rootView.findViewById(R.id.loadingProgressMain);
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                // Keyboard height is the part of the root view below the visible frame: a 2000 px
                // root with the visible bottom at 1200 gives 800. The list is then placed with the
                // same three cases as onTextChanged.
                keyboardHeight = rootView.getRootView().getHeight() - rect.bottom;
                int heightDiff = getContext().getResources().getDisplayMetrics().heightPixels;
                int cursorFinal = bodyEdit.getSelectionStart();
                Layout layout0 = bodyEdit.getLayout();
                if (layout0 != null) {
                    int line0 = layout0.getLineForOffset(cursorFinal);
                    int offsetY = layout0.getLineBaseline(line0) + layout0.getLineAscent(line0);
                    int uselessZone = heightDiff - keyboardHeight - titleEdit.getHeight() * 3 - buttonLayout.getHeight();
                    if (offsetY > uselessZone / 2 && offsetY < uselessZone) {
                        scrollView.smoothScrollTo(0, 0);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, offsetY);
                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                        lp.setMargins(0, 0, 0, titleEdit.getHeight());
                        recyclerLayout.setLayoutParams(lp);
                    } else if (offsetY > uselessZone) {
                        scrollView.scrollTo(0, 33);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, uselessZone - titleEdit.getHeight());
                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                        lp.setMargins(0, 0, 0, titleEdit.getHeight());
                        recyclerLayout.setLayoutParams(lp);
                    } else {
                        scrollView.scrollTo(0, 0);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                        lp.setMargins(0, offsetY + titleEdit.getHeight(), 0, 0);
                        recyclerLayout.setLayoutParams(lp);
                    }
                }
            }
        });
        attachmentContainer = rootView.findViewById(R.id.message_attach_base);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_camera_button");
                launchCamera();
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_attach_file");
                launchFilePicker();
            }
        });
        // Asks whether to discard the draft. An empty draft id means nothing was stored on the
        // server, so the screen closes at once with the delete toast. Otherwise
        // MessageService.loadDraftMessage is called with postMessage, and both its result and its
        // error close the screen.
        draftDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draftDeleteButton.startAnimation(tapAnimation);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.confirmation));
                builder.setMessage(getString(R.string.update_unsave));
                builder.setPositiveButton(getString(R.string.unsave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (CampusUtils.isActivityFinishing(getActivity())) {
                            return;
                        }
                        if (!CampusUtils.isActivityAvailable(getActivity())) {
                            return;
                        }
                        final Context context = getContext();
                        if ("".equals(postMessage.getDraftId())) {
                            getActivity().finish();
                            View currentFocus = getActivity().getCurrentFocus();
                            if (currentFocus != null) {
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                            Toast.makeText(context, R.string.delete_draft, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The toasts and keyboard hiding of the callbacks are posted to the main
                        // looper through this handler.
                        mainHandler = new Handler(getActivity().getMainLooper());
                        try {
                            MessageService.loadDraftMessage(context, postMessage, new JsonRpcTask.JsonRpcListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(int value) {
                                }

                                @Override
                                public void onResult(JSONObject result) {
                                    getActivity().finish();
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View currentFocus = getActivity().getCurrentFocus();
                                            if (currentFocus != null) {
                                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                            }
                                            Toast.makeText(context, R.string.delete_draft, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onRequest() {
                                }

                                @Override
                                public void onError(Exception ex, Integer responseCode) {
                                    getActivity().finish();
                                    AppLog.error(ex.getMessage(), ex);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View currentFocus = getActivity().getCurrentFocus();
                                            if (currentFocus != null) {
                                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                            }
                                            Toast.makeText(context, R.string.fail_delete_draft, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            AppLog.error(e.getMessage(), e);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.saved), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                });
                builder.setCancelable(true);
                final AlertDialog dialog = builder.create();
                // Dialog buttons exist only once the dialog is shown, so their colors are set in
                // the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface di) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(R.color.option_button_activated, null));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.option_button_activated, null));
                    }
                });
                dialog.show();
            }
        });
        saveDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
                // Saving a draft goes through confirmSend(false), which asks first and then saves
                // through request code 200.
                confirmSend(false);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            // The script returns the HTML as a quoted JSON literal, so its quotes are cut before
            // it becomes bodyText and the send is started.
            private void onEditorHtml(String html) {
                if (!StringUtil.isEmpty(html)) {
                    bodyText = HtmlUtils.unescape(html.substring(1, html.length() - 1)).toString();
                    syncBodyAndSend(false);
                }
            }

            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_send_button");
                if (isRichEdit) {
                    richEditor.evaluateJavascript("javascript:getInnerHTMLEditor();", this::onEditorHtml);
                } else {
                    syncBodyAndSend(false);
                }
            }
        });
        // A fresh start reads the message from the "mMsgBeans" argument; on an IOException
        // postMessage stays null and onDetailLoaded treats the post as new. A restore puts back
        // the title, the body in both editors and the saved message item.
        if (savedInstanceState == null) {
            fragmentManager = getFragmentManager();
            try {
                postMessage = (PostMsgItem) LetterCodec.deserialize(getArguments().getString("mMsgBeans"));
            } catch (IOException e) {
                AppLog.error(e.getMessage(), e);
            }
        } else {
            titleEdit.setText(savedInstanceState.getString("title"));
            bodyEdit.setText(savedInstanceState.getString("body"));
            try {
                richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode(savedInstanceState.getString("body")
                        .replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"), "UTF-8") + "');", PostMessageFragment2::onRestoreHtmlDone);
            } catch (UnsupportedEncodingException ignored) {
            }
            postMessage = (PostMsgItem) savedInstanceState.getSerializable("MsgItem");
        }
        // Watchers are attached after the restored text is set, so restoring does not count as a
        // change or run the mention logic.
        addTextWatchers();
        scheduleButton.setOnClickListener(this::onScheduleButtonClick);
        customScheduleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScheduleDialog();
            }
        });
        // Shows the existing reservation as a label, or hides the label when the argument is null.
        if (reservedDate != null) {
            reservedText.setVisibility(View.VISIBLE);
            reservedText.setText(formatScheduleLabel(reservedDate));
        } else {
            reservedText.setVisibility(View.GONE);
        }
        // Schedules for tomorrow at 09:00 with a fixed +09:00 offset. It sets saveType to 1 and
        // calls confirmSend(true), whose request code 200 saves on yes and resets saveType on no.
        tomorrowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleLayout.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                Date time = Calendar.getInstance().getTime();
                String zone = new SimpleDateFormat("Z").format(time);
                zone.substring(0, 3);
                zone.substring(3);
                int month = calendar.get(Calendar.MONTH) + 1;
                saveType = 1;
                scheduledTime = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DATE) + "T09:00:00+09:00";
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
                confirmSend(true);
            }
        });
        nextMondayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleLayout.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                // Moves forward day by day until Monday; on a Monday the loop does not run, so
                // today is chosen.
                while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    calendar.add(Calendar.DATE, 1);
                }
                Date time = calendar.getTime();
                String zone = new SimpleDateFormat("Z").format(time);
                zone.substring(0, 3);
                zone.substring(3);
                int month = calendar.get(Calendar.MONTH) + 1;
                saveType = 1;
                scheduledTime = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DATE) + "T09:00:00+09:00";
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
                confirmSend(true);
            }
        });
        return rootView;
    }

    /**
     * True when either the body or the title has non-whitespace text. In rich mode a null getHtml
     * result leaves only the title to decide.
     */
    public boolean hasContent() {
        String body;
        if (isRichEdit)
            body = richEditor.getHtml();
        else
            body = bodyEdit.getText().toString();
        String title = titleEdit.getText().toString();
        if (body != null) {
            if (body.trim().isEmpty() && title.trim().isEmpty())
                return false;
            else
                return true;
        }
        if (!title.trim().isEmpty()) return true;
        return false;
    }

    /**
     * pos indexes the editor's HTML string. When the character before it is '@', the list is
     * placed at the caret and shown after a caret check. Any other character, or pos 0, hides the
     * list on the UI thread.
     */
    @Override
    public void onEditorClick(int pos, String htmlEditor) {
        if (pos > 0) {
            String previousChar = String.valueOf(htmlEditor.charAt(pos - 1));
            if (previousChar.equals("@")) {
                richEditor.post(new Runnable() {
                    private void onCaretResult(String posArr) {
                        if (Objects.equals(posArr, "\"true\"")) {
                            filterText = "";
                            userAdapter.getFilter().filter(filterText);
                            tagListVisible = Boolean.TRUE;
                            recyclerLayout.setVisibility(View.VISIBLE);
                            userRecycler.setVisibility(View.VISIBLE);
                        }
                    }

                    private void requestCaret() {
                        richEditor.evaluateJavascript("javascript:setCaretPos();", this::onCaretResult);
                    }

                    private void onRectResult(String json) {
                        if (json != null && json.contains("-")) {
                            String inner = json.substring(1, json.length() - 1);
                            String[] parts = inner.split("-");
                            String left = parts[0];
                            String top = parts[1];
                            recyclerLayout.setX(Float.parseFloat(left) * getResources().getDisplayMetrics().density);
                            recyclerLayout.setY(Float.parseFloat(top) * getResources().getDisplayMetrics().density);
                            richEditor.post(this::requestCaret);
                        }
                    }

                    @Override
                    public void run() {
                        richEditor.evaluateJavascript("javascript:getRectElement();", this::onRectResult);
                    }
                });
            } else {
                requireActivity().runOnUiThread(this::hideUserList);
            }
        } else {
            requireActivity().runOnUiThread(this::hideUserPanel);
        }
    }

    private void hideUserList() {
        tagListVisible = Boolean.FALSE;
        recyclerLayout.setVisibility(View.GONE);
        userRecycler.setVisibility(View.GONE);
    }

    private void hideUserPanel() {
        tagListVisible = Boolean.FALSE;
        recyclerLayout.setVisibility(View.GONE);
        userRecycler.setVisibility(View.GONE);
    }

    /**
     * Requests the forum detail for onDetailLoaded. forumId and courseId are parsed as int, so a
     * non-numeric id throws NumberFormatException here.
     */
    public void openScheduleDialog() {
        viewModel.fetchDetail(accountId, authToken, Integer.parseInt(forumId), Integer.parseInt(courseId));
    }

    /**
     * Starts the load chain; the result goes to TagUserCallback, which then calls
     * openScheduleDialog.
     */
    public void loadTagUsers() {
        tagUserTask = new JsonLoadTask(new TagUserCallback());
        tagUserTask.execute(new String[]{buildParticipantsUrl()});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * Both dates use the zero-padded yyyy-MM-dd shape. Tomorrow is built by hand with padding, so
     * month 3, day 5 gives "-03-05".
     */
    private String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private String getTomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        int monthValue = calendar.get(Calendar.MONTH) + 1;
        String month = monthValue < 10 ? "0" + monthValue : String.valueOf(monthValue);
        int dayValue = calendar.get(Calendar.DAY_OF_MONTH);
        String day = dayValue < 10 ? "0" + dayValue : String.valueOf(dayValue);
        return calendar.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    /**
     * Opening the panel hides the keyboard and fades it in from below; closing fades it out
     * downwards.
     */
    private void toggleScheduleLayout() {
        Animation animation;
        if (scheduleLayout.getVisibility() == View.GONE) {
            hideKeyboard();
            animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in_down_to_up);
            scheduleLayout.setVisibility(View.VISIBLE);
        } else {
            animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_out_up_to_down);
            scheduleLayout.setVisibility(View.GONE);
        }
        scheduleLayout.startAnimation(animation);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bodyEdit.getWindowToken(), 0);
    }

    /**
     * u and a are URL-encoded. Example: account 7, token abc, forum 12 and course 34
     * give "/course/participants?u=7&a=abc&forum_id=12&course_code=34".
     */
    public String buildParticipantsUrl() {
        String url, append;
        // Account id and token are URL-encoded; forum id and course code are appended as they are.
        url = CampusUtils.aircampUrl + "/course/participants?";
        append = "u=" + Uri.encode(accountId);
        url += append + "&a=" + Uri.encode(authToken);
        append = "&forum_id=" + forumId;
        url += append + "&course_code=" + courseId;
        return url;
    }

    public void syncBodyAndSend(boolean isDraft) {
        ArrayList<String> duplicateNames = new ArrayList<>();
        for (Iterator<String> iterator = mentionedNames.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            if (duplicateNames.contains(name)) {
                iterator.remove();
            } else {
                duplicateNames.add(name);
            }
        }
        if (isRichEdit) {
            postMessage.setHtmlContent(bodyText);
        } else {
            bodyText = bodyEdit.getText().toString();
            for (int i = 0; i < duplicateNames.size(); i++) {
                if (bodyText.contains(duplicateNames.get(i))) {
                    bodyText = bodyText.replace(duplicateNames.get(i), duplicateNames.get(i) + markerString);
                }
            }
        }
        // With isDraft true the method only syncs bodyText; the editors and watchers rely on this
        // mode.
        if (isDraft) return;
        if (validateInputs()) {
            // A message that already has a reservation asks first with request code 700, whose
            // positive button sends it at once.
            if (reservedDate != null && !reservedDate.equals("")) {
                new AlertDialogFragment.Builder(this)
                        .setTitle("")
                        .setMessageRes(R.string.post_message_confirm_post_reserved_immediate)
                        .setPositiveLabelRes(R.string.yes)
                        .setNegativeLabelRes(R.string.no)
                        .setRequestCode(700)
                        .show();
            } else {
                FAUtil.logScreen(getActivity(), "MessageSend");
                FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_send");
                submitMessage(getActivity(), false, saveType);
            }
        }
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bodyEdit.getWindowToken(), 0);
    }

    /**
     * An array lets validateBody write the flag. In rich mode the body check reads the editor's
     * current HTML.
     */
    public boolean validateInputs() {
        boolean[] fieldsOK = {true};

        String title = titleEdit.getText().toString();
        if (StringUtil.isBlank(title)) {
            titleEdit.setError(getString(R.string.post_message_err_empty_title));
            fieldsOK[0] = false;
        }
        if (!isRichEdit) {
            String body = bodyEdit.getText().toString();

            if (StringUtil.isBlank(body)) {
                bodyEdit.setError(getString(R.string.post_message_err_empty_body));
                fieldsOK[0] = false;
            }
        } else {
            // The HTML is converted to text first, so a body made only of empty tags counts as
            // blank.
            String html = richEditor.getHtml();
            validateBody(fieldsOK, html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString());
        }

        return fieldsOK[0];
    }

    @Override
    public void onKeyEvent(String key) {
    }

    @Override
    public void onNegativeClick(int tag, Bundle data) {
        // Request 300 closes the screen. 200 resets saveType, so a declined schedule is not
        // applied to the next send. 600 saves the unsent message as a draft.
        if (isDetached() || getActivity() == null) return;
        if (tag == 300) getActivity().finish();
        else if (tag == 200) saveType = 0;
        else if (tag == 600) {
            FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_save_draft");
            submitMessage(getActivity(), true, saveType);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onButtonClick(int tag, int id, Bundle data) {
        if (isDetached() || getActivity() == null) return;
        // 200 saves a draft with the current saveType, which is 1 after a schedule choice. 100,
        // 600 and 700 send now. 300 closes the screen. 500 deletes the attachment carried in the
        // bundle.
        if (tag == 200) {
            FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_save_draft");
            submitMessage(getActivity(), true, saveType);
        } else if (tag == 100 || tag == 600 || tag == 700) {
            FAUtil.logScreen(getActivity(), "MessageSend");
            FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_send");
            submitMessage(getActivity(), false, saveType);
        } else if (tag == 300) {
            getActivity().finish();
        } else if (tag == 500) {
            FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_delete_attachment");
            AttachFileItem attach = (AttachFileItem) data.getSerializable("AttachFileItem");
            Bitmap thumbnail = attach.getBitmap();
            // The cached thumbnail is released. Remote files are only marked deleted so they stay
            // in the list, while local files are taken out of it.
            if (thumbnail != null) thumbnail.recycle();
            if (!attach.isLocalFile()) {
                // Hide the file now and it will be deleted when the message is updated.
                attach.setDeleted(true);
            } else {
                postMessage.getAttachments().remove(attach);
            }
            renderAttachments(getActivity());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are only logged; nothing is retried here.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.info(PostMessageFragment2.class, "CAMERA and WRITE_EXTERNAL_STORAGE are permitted.");
                } else {
                    AppLog.info(PostMessageFragment2.class, "CAMERA and WRITE_EXTERNAL_STORAGE are not permitted.");
                }
                break;
        }

        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.info(PostMessageFragment2.class, "READ_EXTERNAL_STORAGE is permitted");
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When offline, the method returns early, so pending attachment warnings wait for a later
        // resume.
        if (NetworkStatus.isOffline(getContext(), true)) {
            return;
        }
        FAUtil.logScreen(getActivity(), "DiscussionMessage");
        if (unsupportedFile) {
            unsupportedFile = false;
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessageRes(R.string.post_message_unsupport_attach_file)
                    .setPositiveLabelRes(R.string.yes);
            dialog.show();
        } else if (oversize) {
            oversize = false;
            Object[] args = new Object[2];
            // Sizes are shown in megabytes: 3145728 bytes gives 3.0 and the 2097152-byte limit
            // gives 2.0.
            double maxSize = forumItem.getMaxFileSize() / 1048576.0;
            args[0] = oversizeLength / 1048576.0;
            args[1] = maxSize;
            String message = getString(R.string.post_message_sizeover_attach_file, args);
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveLabelRes(R.string.yes);
            dialog.show();
        }

        String newLang = Locale.getDefault().getLanguage();
        String oldLang = preferences.getString("LANGUAGE", "");
        // If a language was stored before and the device language now differs, the message is
        // saved as a draft.
        if (!oldLang.isEmpty() && !newLang.equals(oldLang)) {
            submitMessage(getActivity(), true, saveType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("title", titleEdit.getText().toString());
        // Rich mode saves the editor HTML; on restore it is set into both editors, with paragraphs
        // turned into divs for the rich one.
        if (isRichEdit)
            savedInstanceState.putString("body", richEditor.getHtml());
        else
            savedInstanceState.putString("body", bodyEdit.getText().toString());
        savedInstanceState.putString("accountId", account.getName());
        savedInstanceState.putString("authToken", account.getAuthToken());
        savedInstanceState.putString("mMid", messageId);
        savedInstanceState.putString("mFid", forumId);
        savedInstanceState.putString("mCid", courseId);
        savedInstanceState.putBoolean("reply", isReply);
        try {
            savedInstanceState.putSerializable("MsgItem", postMessage);
        } catch (Exception ex) {
            AppLog.debug(PostMessageFragment2.class, ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start, replacing the previous receiver.
        registerPostReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTagUsers();
    }

    /**
     * Any picked date sets saveType to 1 and asks for confirmation with request code 200.
     */
    @Override
    public void onReservationSelected(String dateTime) {
        saveType = 1;
        scheduledTime = dateTime;
        FAUtil.logEvent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
        confirmSend(true);
    }

    /**
     * Called with the loaded message, or null for a new post. When parentRequested is set, only
     * the parent's recipient is shown in the title bar. Otherwise a new postMessage is built
     * through sendPostMessage, with a single space as forum name when the title is null.
     */
    @Override
    public void onMessageLoaded(PostMsgItem detail) {
        apiLoading.setVisibility(View.GONE);
        if (parentRequested) {
            if ((detail != null) && StringUtil.isNotEmpty(detail.getRecipient())) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    if (CampusUtils.isActivityAvailable(getActivity())) {
                        if (getActivity() instanceof PostMessageActivity) {
                            if (detail.getRecipient() != null && !detail.getRecipient().isEmpty()) {
                                String to = "To: " + detail.getRecipient();
                                ((PostMessageActivity) getActivity()).setTitleAndBackAction(to);
                            } else {
                                ((PostMessageActivity) getActivity()).setTitleAndBackAction(getString(R.string.title_draft));
                            }
                        }
                        if (getActivity() instanceof MessageReplyActivity) {
                            if (detail.getRecipient() != null && !detail.getRecipient().isEmpty()) {
                                String to = "To: " + detail.getRecipient();
                                ((MessageReplyActivity) getActivity()).setDraftTitle(to);
                            } else {
                                ((MessageReplyActivity) getActivity()).setDraftTitle(getString(R.string.title_draft));
                            }
                        }
                    }
                }
            }
        } else {
            String d = forumItem.getTitle();
            if (d == null) d = " ";
            sendPostMessage(messageHandler, courseId, forumId, messageId, d, detail);
        }
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void onCallbackResult(String res) {
        // Posted to the editor's thread, which updates views only after the rich editor reports a
        // typed character.
        richEditor.post(() -> onAtTyped(res));
    }

    /**
     * A cancelled load opens the handle dialog with no handle.
     */
    @Override
    public void onLoadCancelled() {
        apiLoading.setVisibility(View.GONE);
        showHandleSettingDialog();
        messageHandler.sendEmptyMessage(3);
    }

    /**
     * A failed load shows the error dialog with code 300, which closes the screen from either
     * button.
     */
    @Override
    public void onLoadError(Exception ex) {
        apiLoading.setVisibility(View.GONE);
        showSettingError();
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void onHtmlChanged(String text) {
        if (text != null) {
            // Text ending with '@' runs the caret check that can open the list.
            if (text.endsWith("@")) {
                richEditor.post(this::requestCaretCheck);
            }
            // Shorter text means a deletion: the caret check runs again for a trailing '@', and
            // the current tag is checked so a broken mention is removed.
            if (text.length() < lastEditorText.length()) {
                if (text.endsWith("@")) {
                    richEditor.post(this::requestMentionCaret);
                }
                richEditor.post(this::requestCurrentTag);
            }
        }
        lastEditorText = text;
        // An editor holding nothing, or only "<br>", has no mention context, so the list closes.
        if (text.equals("<br>") || text.isEmpty()) {
            tagListVisible = Boolean.FALSE;
            recyclerLayout.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
        }
        // After every change the character after the caret is read, which updates the filter or
        // closes the list.
        richEditor.post(this::requestAfterCharacter);
    }

    @Override
    public void onLoadStarted() {
        apiLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        openScheduleDialog();
    }

    /**
     * Applies the same suggestion rules as the body watcher's onTextChanged when the caret moves
     * without an edit, but leaves the mention ranges unchanged.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        String textToSelectionStart = bodyEdit.getText().toString().substring(0, bodyEdit.getSelectionStart());
        String[] parts0 = textToSelectionStart.split("\\s+");
        String[] parts1 = textToSelectionStart.split("\n");
        int lineLength;
        boolean endsWithAtAt;
        if ((parts1.length > 0) && (textToSelectionStart.length() > 0)) {
            lineLength = parts1[parts1.length - 1].substring(1).split("\\s+").length;
            endsWithAtAt = parts1[parts1.length - 1].endsWith("@@");
        } else {
            lineLength = 1;
            endsWithAtAt = true;
        }
        if (textToSelectionStart.length() > 0) {
            String[] pStr;
            if ((textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1))
                    || (lineLength <= 1 && !endsWithAtAt)) {
                pStr = (textToSelectionStart + " ").split("@");
            } else {
                pStr = (textToSelectionStart + " ").split("\\s+@");
            }
            if (tagsLoaded && contentLoaded && isParticipant) {
                if (pStr.length != 0 && pStr.length - 1 > mentionFlags.size()) {
                    for (int i = 0; i < mentionFlags.size(); i++)
                        mentionFlags.set(i, false);
                    for (int i = mentionFlags.size(); i < pStr.length - 1; i++)
                        mentionFlags.add(false);
                    mentionFlags.set(mentionFlags.size() - 1, true);
                } else if (pStr.length - 1 < mentionFlags.size()) {
                    for (int i = pStr.length - 1; i < mentionFlags.size(); i++)
                        mentionFlags.remove(mentionFlags.size() - 1);
                }
            }
            if (!mentionFlags.isEmpty()) {
                if (mentionFlags.get(mentionFlags.size() - 1)) {
                    if (userAdapter != null) {
                        String[] parts1_0;
                        int lastLen = 0;
                        if (pStr.length != 0) {
                            if (textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1)) {
                                filterText = textToSelectionStart.substring(1);
                            } else if ((parts1.length > 0) && (parts1[parts1.length - 1].length() > 1) && (lineLength <= 1) && !endsWithAtAt) {
                                if (parts1[parts1.length - 1].startsWith(" ") || parts1[parts1.length - 1].startsWith("\u3000")) {
                                    filterText = parts1[parts1.length - 1].substring(2);
                                } else {
                                    filterText = parts1[parts1.length - 1].substring(1);
                                }
                            } else {
                                filterText = pStr[pStr.length - 1].substring(0, pStr[pStr.length - 1].length() - 1);
                            }
                            parts1_0 = filterText.split("\\s+");
                            String[] parts2 = pStr[pStr.length - 1].split("\\s+");
                            for (int i = 0; i < parts2.length; i++) {
                                lastLen += parts2[i].length();
                            }
                            lastLen = pStr[pStr.length - 1].length() - lastLen;
                            // As in onTextChanged, one word with exactly one trailing whitespace
                            // filters by that word; anything else filters with a string that
                            // matches no user.
                            if (parts1_0.length == 1 && lastLen == 1) {
                                userAdapter.getFilter().filter(filterText);
                            } else {
                                // filter text that matches no user
                                userAdapter.getFilter().filter("/@;.,");
                            }
                        } else {
                            parts1_0 = null;
                            lastLen = 0;
                        }

                        if ((parts1.length > 0) && (parts0[parts0.length - 1].substring(0, 1).equals("@")) && !textToSelectionStart.endsWith("\n") && !textToSelectionStart.endsWith(" ") && !textToSelectionStart.endsWith("\u3000")) {
                            userRecycler.setVisibility(View.VISIBLE);
                        } else {
                            userRecycler.setVisibility(View.GONE);
                        }
                        int heightDiff = getContext().getResources().getDisplayMetrics().heightPixels;
                        int cursorFinal = bodyEdit.getSelectionStart();
                        Layout layout0 = bodyEdit.getLayout();
                        if (layout0 != null) {
                            int line0 = layout0.getLineForOffset(cursorFinal);
                            int offsetY = layout0.getLineBaseline(line0) + layout0.getLineAscent(line0);
                            int uselessZone = heightDiff - keyboardHeight - titleEdit.getHeight() * 3 - buttonLayout.getHeight();
                            if ((textToSelectionStart.endsWith(" @") && !textToSelectionStart.endsWith("@@")) ||
                                    (textToSelectionStart.substring(0, 1).equals("@") && (parts0.length <= 1)) ||
                                    (parts1_0.length == 1 && lastLen == 1)) {
                                if (offsetY > uselessZone / 2 && offsetY < uselessZone) {
                                    scrollView.smoothScrollTo(0, 0);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, offsetY);
                                    lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                    lp.setMargins(0, 0, 0, titleEdit.getHeight());
                                    recyclerLayout.setLayoutParams(lp);
                                } else if (offsetY > uselessZone) {
                                    scrollView.scrollTo(0, 33);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, uselessZone - titleEdit.getHeight());
                                    lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                    lp.setMargins(0, 0, 0, titleEdit.getHeight());
                                    recyclerLayout.setLayoutParams(lp);
                                } else {
                                    scrollView.scrollTo(0, 0);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
                                    lp.setMargins(0, offsetY + titleEdit.getHeight(), 0, 0);
                                    recyclerLayout.setLayoutParams(lp);
                                }
                            }
                        }
                    }
                } else {
                    userRecycler.setVisibility(View.GONE);
                }
            } else {
                userRecycler.setVisibility(View.GONE);
            }
        } else {
            userRecycler.setVisibility(View.GONE);
        }
        mentionFlags.clear();
    }

    /**
     * Always requests notification of the result.
     */
    public void submitMessage(Context context, boolean isDraft, int saveType) {
        submitMessageInternal(context, isDraft, true, saveType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the final postMessage and starts the save. Repeat calls are ignored while isSending
     * is true. An empty parent id becomes "-1", and a missing request id is built from account id
     * and message date. Rich content, or a visible rich editor with the plain one hidden, is read
     * through the asynchronous HTML path.
     */
    public void submitMessageInternal(Context context, boolean isDraft, boolean notify, int saveType) {
        if (isSending) return;
        isSending = Boolean.TRUE;
        if (postMessage == null) {
            postMessage = new PostMsgItem();
        }
        if ("".equals(postMessage.getParentMessageId())) {
            postMessage.setParentMessageId("-1");
        }
        if ("".equals(postMessage.getSid()) || postMessage.getSid() == null) {
            postMessage.setSid(MessageService.buildRequestId(postMessage.getAccountId(), postMessage.getDate()));
        }
        postMessage.setSaveAsDraft(isDraft);
        postMessage.setTitle(StringUtil.normalize(titleEdit.getText().toString()));

        // Called with true so it only refreshes bodyText and starts neither validation nor another
        // send.
        syncBodyAndSend(true);

        if (isRichEdit)
            fetchEditorHtml(context, isDraft, notify);
        else if (richEditor.getVisibility() == View.VISIBLE && bodyEdit.getVisibility() == View.GONE) {
            fetchEditorHtml(context, isDraft, notify);
        } else {
            // The plain path passes saveType, so scheduled choices reach SaveWithStatusThread.
            postMessage.setBody(StringUtil.normalize(bodyText));
            new SaveWithStatusThread(this, context, notify, saveType, isDraft).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK && data != null) {
            addAttachmentFromIntent(data);
        }
    }

    public void collectMentionRanges(String str, String search) {
        int index = 0, length = 0;
        Pattern pattern = Pattern.compile(search);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            index++;
            String wordMatch = matcher.group();
            if (matcher.start() == 0) {
                mentionStarts.add(wordMatch.lastIndexOf("@"));
            } else {
                mentionStarts.add(wordMatch.lastIndexOf("@") + matcher.start() - length);
            }
            // each earlier match lost its marker character
            mentionEnds.add(matcher.end() - index);

            // length holds the number of markers before the next match, used to shift its start.
            length = index;
        }
    }

    /**
     * Rotates and resizes the captured photo into output. The size check reads the file with the
     * capture's name in the app's external "images" folder. An oversized photo sets the flags for
     * onResume and is not added.
     */
    public void onCameraResult(Intent data) {
        awaitingResult = Boolean.FALSE;
        Context context = getContext();

        Uri output;
        try {
            float rotation = ImageUtils.getRotationFromUri(getContext(), photoUri);
            output = ImageUtils.resizeImageUri(getActivity(), 1, photoUri, rotation);
        } catch (Exception | OutOfMemoryError outofmem) {
            AppLog.error(outofmem.getMessage(), outofmem);
            CampusUtils.showToast(getActivity(), getString(R.string.post_message_failed_save_image));
            return;
        }

        AttachFileItem attachFile = new AttachFileItem();
        attachFile.setLocal(true);
        attachFile.setDeleted(false);
        attachFile.setMimeType("image/jpeg");

        File path = context.getExternalFilesDir("images");
        File newFile = new File(path, new File(photoUri.getPath()).getName());
        attachFile.setPath(newFile.getName());
        attachFile.setUri(output.toString());
        long size = newFile.length();
        if (forumItem.getMaxFileSize() < size) {
            AppLog.info("File size is over.");
            oversize = true;
            oversizeLength = size;
            return;
        }
        attachFile.setFileSize(String.valueOf(size));
        attachFile.setFileId("");

        postMessage.addAttachment(attachFile);
        renderAttachments(getActivity());
    }

    /**
     * Turns the picked uri into a path: content uris through MediaUtils, file uris by dropping the
     * scheme. The image is then resized into the file behind photoUri, and that file is added as a
     * JPEG attachment.
     */
    public void onFilePicked(Intent data) {
        awaitingResult = Boolean.FALSE;

        try {
            String uriStr = data.getDataString();
            if (uriStr.startsWith("content://")) {
                uriStr = MediaUtils.getDataPath(getActivity(), data.getData());
            } else if (uriStr.startsWith("file://")) {
                uriStr = uriStr.replace("file://", "");
            }

            float rotation = ImageUtils.getRotationFromPath(uriStr);
            photoUri = ImageUtils.resizeImageFile(getActivity(), 2, uriStr, photoUri.getPath(), rotation);
        } catch (Exception | OutOfMemoryError outofmem) {
            AppLog.error(outofmem.getMessage(), outofmem);
            CampusUtils.showToast(getActivity(), getString(R.string.post_message_failed_save_image));
            return;
        }

        AttachFileItem attachFile = new AttachFileItem();
        attachFile.setLocal(true);
        attachFile.setMimeType("image/jpeg");

        File newFile = new File(MediaUtils.getDataPath(getActivity(), photoUri));
        attachFile.setPath(newFile.getName());
        attachFile.setFileSize(Long.valueOf(newFile.length()).toString());
        attachFile.setFileId(Long.valueOf(MediaUtils.getIdFromUri(getActivity(), photoUri)).toString());
        postMessage.addAttachment(attachFile);
        renderAttachments(getActivity());
    }

    /**
     * Hides the keyboard and, when there is content, asks for confirmation with request code 200.
     * isDraft true shows the scheduled-send text and false the draft text. Without content only an
     * empty-body-or-title message appears.
     */
    public void confirmSend(boolean isDraft) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isRichEdit)
            imm.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(bodyEdit.getWindowToken(), 0);
        int msgIndex = isDraft ? R.string.post_reserved_message : R.string.post_message_confirm_draft;
        if (hasContent()) {
            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessageRes(msgIndex)
                    .setPositiveLabelRes(R.string.yes)
                    .setNegativeLabelRes(R.string.no)
                    .setRequestCode(200);
            dialog.show();
            return;
        }
        CampusUtils.showMessage(getContext(), R.string.post_message_err_empty_body_or_title);
    }

    /**
     * Applies UI updates posted by sendPostMessage. It holds a strong reference to the fragment.
     * what 5 sets the body, 4 the title, 1 shows the string resource in arg1 as a toast, and 3
     * dismisses the loading dialog when one is held.
     */
    private static class PostMessageHandler extends Handler {
        private LoadingDialogFragment dialog;
        private PostMessageFragment2 fragment;

        private PostMessageHandler(PostMessageFragment2 frag) {
            fragment = frag;
            frag.getFragmentManager();
        }

        private static void ignoreResult(String s) {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (fragment.isRichEdit)
                        fragment.richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode((String) msg.obj) + "');", PostMessageHandler::ignoreResult);
                    else {
                        fragment.bodyEdit.setText((String) msg.obj);
                        fragment.bodyEdit.setSelection(fragment.bodyEdit.getText().length());
                    }
                    fragment.focusInput();
                    break;
                case 4:
                    fragment.titleEdit.setText((String) msg.obj);
                    fragment.focusInput();
                    break;
                case 1:
                    if ((fragment != null) && fragment.isAdded() && CampusUtils.isActivityAlive(fragment.getActivity())) {
                        CampusUtils.showToast(fragment.getActivity(), fragment.getActivity().getString(msg.arg1));
                    }
                    break;
                case 3:
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
            }
        }
    }

    /**
     * Handles the participant list request: it builds the suggestion adapter and name list,
     * reveals the screen when the detail is also loaded, and then requests the detail.
     */
    private class TagUserCallback implements JsonLoadTask.JsonLoadListener {
        private void onInsertDone(String s) {
        }

        /**
         * Inserts the chosen user at the current mention. The "not applicable" entry and a null
         * item insert nothing, but the list still closes.
         */
        private void onUserSelected(View view, int position) {
            MediaItem item = userAdapter.getItem(position);
            if (isRichEdit) {
                if (item != null && !item.getTitle().equals(requireContext().getResources().getString(R.string.not_applicable))) {
                    // The name is placed between the end marker and a <mark> with a trailing
                    // &nbsp;. onCharacterAfter later reads that no-break space as the end of the
                    // mention.
                    String text = "\u007f<mark>@" + Html.escapeHtml(item.getTitle()) + "</mark>&nbsp;";
                    // escape the name for the JavaScript string literal
                    String scriptText = text.replace("\\", "\\\\").replace("'", "\\'");
                    richEditor.evaluateJavascript("javascript:insertTextAtCaret('" + scriptText + "');", this::onInsertDone);
                    tagListVisible = Boolean.FALSE;
                    filterText = "";
                    userAdapter.getFilter().filter(filterText);
                }
            } else {
                bodyEdit.clearComposingText();
                if (item != null && !item.getTitle().equals(requireContext().getResources().getString(R.string.not_applicable))) {
                    // The mention starts at the '@' before the filter text. Example: "hi @An" with
                    // the caret at 6 and filter "An" gives start 3. Replacing [4,6) with "Ann "
                    // gives "hi @Ann " with the caret at 8 and an end of 7, which excludes the
                    // space.
                    mentionStarts.add(bodyEdit.getSelectionStart() - filterText.length() - 1);
                    bodyEdit.getText().replace(bodyEdit.getSelectionStart() - filterText.length(), bodyEdit.getSelectionEnd(), item.getTitle() + " ");
                    mentionEnds.add(bodyEdit.getSelectionEnd() - 1);
                    final int changedStart = mentionStarts.get(mentionStarts.size() - 1);
                    Spannable mentionTextStyling = new SpannableString(bodyEdit.getText().toString());
                    for (int i = 0; i < mentionStarts.size(); i++) {
                        // After an earlier shift, mentions stored after the new one move back by
                        // one. This runs only once, since the flag is cleared, and then the caret
                        // goes right after the new mention.
                        if (mentionShifted) {
                            for (int k = 0; k < mentionStarts.size() - 1; k++) {
                                if (mentionStarts.get(k) > changedStart) {
                                    mentionStarts.set(k, mentionStarts.get(k) - 1);
                                    mentionEnds.set(k, mentionEnds.get(k) - 1);
                                }
                            }
                            mentionShifted = false;
                            mentionAppended = true;
                        }
                        try {
                            mentionTextStyling.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mentionTextStyling.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            AppLog.debug(PostMessageFragment2.class, e.getMessage());
                        }
                    }
                    if (mentionAppended) {
                        // One past the new mention's end, which is after the appended space: 8 in
                        // the example.
                        nextMentionCursor = mentionEnds.get(mentionEnds.size() - 1) + 1;
                    }

                    // bodyText is refreshed before setText, which runs the body watcher again.
                    syncBodyAndSend(true);
                    bodyEdit.setText(mentionTextStyling, TextView.BufferType.SPANNABLE);
                    if (mentionAppended) {
                        bodyEdit.setSelection(nextMentionCursor);
                        mentionAppended = false;
                    } else {
                        bodyEdit.setSelection(bodyEdit.getText().length());
                    }
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(bodyEdit, 0);
            }
            userRecycler.setVisibility(View.GONE);
        }

        @Override
        public void onRequestStart() {
            // The main spinner is skipped while skipDataReload is set, so returning from a picker
            // does not flash it.
            if (!skipDataReload) {
                mainLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgress(int value) {
        }

        @Override
        public void onResult(Map<String, Object> params) {
            CampusUtils.hideProgressBar((AppCompatActivity) getActivity());
            JSONObject json = (JSONObject) params.get("json");
            try {
                // The list is parsed only while the view's context is still set; every member
                // title also goes into mentionedNames for marker tagging.
                if (hostContext != null) {
                    userList = com.dorvora.android.acmobileandroidzebra.util.JsonParser.parseMembers(json);
                    userRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                    userAdapter = new DiscussionTagUserAdapter(hostContext, userList);
                    for (int i = 0; i < userList.size(); i++) {
                        mentionedNames.add(userList.get(i).getTitle());
                    }
                }
                userAdapter.setOnItemClickListener((view, position) -> onUserSelected(view, position));
                userAdapter.setOnSelectionListener(new DiscussionTagUserAdapter.OnSelectionListener() {
                    @Override
                    public void onSelectionChanged(int selectedCount) {
                        // The suggestion layout hides itself when the filter leaves no entries.
                        if (selectedCount == 0) {
                            recyclerLayout.setVisibility(View.GONE);
                        } else {
                            recyclerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                userRecycler.setAdapter(userAdapter);
                tagsLoaded = true;
                // contentLoaded is normally still false here, because the detail is only requested
                // below; onDetailLoaded then does the reveal.
                if (tagsLoaded && contentLoaded) {
                    apiLoading.setVisibility(View.GONE);
                    showDataLayout.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) hostContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
                    imm.showSoftInput(bodyEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                openScheduleDialog();
            } catch (JSONException ex) {
                AppLog.debug(PostMessageFragment2.class, ex.getMessage());
            }
        }

        @Override
        public void onWorkStart() {
        }

        @Override
        public void onError(Exception ex, Integer responseCode) {
            // A failed participant load still reveals the screen and keyboard, so the message can
            // be written without suggestions.
            apiLoading.setVisibility(View.GONE);
            showDataLayout.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) hostContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
            imm.showSoftInput(bodyEdit, InputMethodManager.SHOW_IMPLICIT);
            FAUtil.logEvent(FAUtil.EventCategory.PostMessage, FAUtil.EventAction.GET, "GetTagUser API response code error: " + tagUserTask.getResponseCode());
        }

        @Override
        public void onTimeout() {
            if (getContext() != null) {
                // A timeout shows the shared error dialog unless DialogPrefs reports one is
                // already showing.
                if (errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
                    errorDialog.show(getChildFragmentManager(), "");
                }
            }
        }
    }
}
