/*
 * Builds and runs the screen for writing a discussion reply or editing a posted message. The
 * editor is either a plain EditText with colored mention spans or a WebView-based RichEditor
 * driven through JavaScript calls. onCreate reads the account, forum and message ids from the
 * arguments or saved state. onCreateView wires the buttons and loads the message item.
 * onViewCreated starts the participant load, and its success calls refreshMessageData, whose view
 * model result reaches onLoadedData, which sets richEditEnabled and fills the editor. Drafts,
 * scheduled saves and sends all pass through saveOrSendMessage, which saves on a worker thread and
 * is released by the PostMessageReceiver callback registered in onStart.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DiscussionTagUserAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.ScheduleDialogFragment;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.MessageReserveStatus;
import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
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
import com.dorvora.android.acmobileandroidzebra.util.JsonParser;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.MediaUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.RichEditor;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.view.CursorEditText;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dialog.DismissListener;

import message.MessageEditEvent;

import app.model.MediaItem;

import app.net.DialogPrefs;

import app.auth.MessageService;

import api.model2.LabelFlag;

import app.async.AccountLoginTask;
import app.async.JsonRpcTask;
import app.async.PhotoLoadTask;
import app.async.PostMsgLoadTask;

import app.course.ReactionViewModel;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
 * The fragment is its own listener for dialog buttons, selection changes, schedule choices, rich
 * editor callbacks and touches on the title bar, so most control flow comes back in through the
 * overridden callbacks below. Its fields are shared by the UI thread, the editor's JavaScript
 * result callbacks and two worker threads, which read item, scheduleOption and scheduleDate while
 * they run.
 */
public class PostMessageFragment extends ErrorDialogFragment
        implements AlertDialogFragment.OnDialogResultListener, CursorEditText.OnSelectionChangedListener,
        ScheduleDialogFragment.ScheduleDialogListener, ReservationDialogFragment.ReservationListener,
        RichEditor.OnTextChangeListener, RichEditor.OnCallbackResultListener, RichEditor.OnKeyEventListener,
        RichEditor.OnInitialLoadListener, View.OnTouchListener, DismissListener {

    /**
     * Request code for the document picker started in launchFilePicker. onActivityResult only acts
     * on a result that carries this code, RESULT_OK and non-null data.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Static, so one value is shared by every instance. MessageHandler sets it to true after it
     * writes quoted text into the plain input, and from then on onLoadedData does not overwrite
     * the input with the highlighted body.
     */
    private static boolean suppressHighlight;
    /**
     * True when an already posted message is being edited. onLoadedData then hides the post
     * buttons, shows the warning bar and routes confirm and cancel through sendFromEditor and
     * cancelAndHideKeyboard.
     */
    private boolean isEditMode;
    private String authName;
    private String messageBody;
    private String replyTitle;
    private String content;
    private Context appContext;
    private String originalTitle;
    private int screenSize;
    /**
     * Read from the arguments. When true, onLoadedData loads content into the rich editor as text
     * inside a span, with newlines turned into <br>, and does not rebuild mention marks.
     */
    private boolean editHtmlContentNull;
    JsonLoadTask participantLoader;
    /**
     * The message being composed. It comes from the serialized mMsgBeans argument or from saved
     * state, or sendReplyMessage builds a new one. It is the object the save threads hand to
     * MessageService, so its fields must be set before a save starts.
     */
    private PostMsgItem item;
    private AnimationSet tapAnimation;
    private ImageButton draftDeleteButton;
    private EditText titleInput;
    private CursorEditText messageInput;
    public RichEditor richEditor;
    public LinearLayout replyMessageLayout;
    private int positionEdited;
    private LinearLayout attachBase;
    /**
     * The item's stored HTML. onCreateView and onLoadedData turn its markSeparator characters back
     * into <mark> elements before they load it into the rich editor.
     */
    private String richTextBody;
    private Uri imageUri;
    /**
     * Last keyboard state seen by the one-shot measuring listener in setupKeyboardListener. That
     * listener returns early while the state has not changed.
     */
    private boolean keyboardVisible;
    /**
     * Created in onStart and passed to MessageService.saveMessage by both save threads. Its result
     * callback ends a post by clearing isPosting.
     */
    private PostMessageReceiver postReceiver;
    private AlertDialog.Builder alertBuilder;
    /**
     * Progress dialog shown by showSendingDraftDialog while a save runs. finishedSending dismisses
     * it.
     */
    private AlertDialog sendingDialog;
    private View rootView;
    private View layoutRoot;
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * Stores MAX_KEYBOARD_HEIGHT, so onCreate can restore maxKeyboardHeight the next time the
     * fragment is created.
     */
    private SharedPreferences.Editor prefsEditor;
    String plainBody;
    private ReactionViewModel viewModel;
    private SharedPreferences defaultPrefs;
    /**
     * Members parsed from the participants response. They back participantAdapter.
     */
    private ArrayList<MediaItem> participantList;
    View loadingView;
    View showDataLayout;
    ImageButton tagButton;
    ScrollView scrollView;
    LinearLayout titleLayout;
    View viewBarrier;
    TextWatcher messageTextWatcher;
    private String forumId;
    /**
     * Pixels of the root view not covered by the visible window frame, measured by the first
     * listener in setupKeyboardListener and only assigned there. The mention scroll helpers
     * subtract it from the screen height.
     */
    private int keyboardHeight;
    private String messageId;
    View layoutButton;
    private String authAvatar;
    View warningLayout;
    private String courseCode;
    View confirmButton;
    private RecyclerView userRecycler;
    View cancelButton;
    private DiscussionTagUserAdapter participantAdapter;
    View recyclerLayout;
    /**
     * Taken from the participant key of the detail response, defaulting to true. The mention
     * trackers run only while it is true, and onLoadedData attaches the focus listeners that
     * reveal the tag button only when it is true.
     */
    private boolean participant;
    CircleImageView authorAvatar;
    /**
     * Holds the account name and auth token for PostMsgLoadTask and sendReplyMessage.
     * onSaveInstanceState writes both back.
     */
    private NamedLink accountItem;
    TextView replyToText;
    private String accountId;
    TextView changeTitleText;
    private String authToken;
    EditText titleReplyEdit;
    private boolean reply;
    ConstraintLayout closeLayout;
    private ForumItem forumItem;
    ImageButton scheduleButton;
    /**
     * Quoted texts passed as messageSelected. sendReplyMessage prefixes each of their lines with
     * "> ".
     */
    private ArrayList<String> selectedMessages;
    TextView reservedText;
    /**
     * Lower-case extensions accepted by addAttachmentFromIntent. Each is compared with the
     * lower-cased text after the last dot of the file name.
     */
    private final String[] allowedExtensions = {"xls", "xlsx", "doc", "docx", "ppt", "pptx", "rtf", "pdf", "x1d", "txt", "zip", "lzh", "jpg", "jpeg", "png", "gif", "tiff", "tif", "bmp", "mp4", "mp3", "odt", "odp", "ods", "htm", "html", "pptm", "heic"};
    /**
     * Set when a picked or captured file is rejected for its extension or its size. onResume shows
     * the matching dialog once and clears the flag. fileSize keeps the rejected size in bytes for
     * the message text.
     */
    private boolean unsupportedExtension = false;
    private boolean fileTooBig = false;
    private long fileSize = 0L;
    private FragmentManager fragmentManager = null;
    /**
     * Quoted messages from the quoteArr argument. onLoadedData writes them into the editor as
     * blockquotes or as '>' lines, after the body has been loaded.
     */
    private ArrayList<QuoteMessageRichtext> quotes = new ArrayList<>();
    /**
     * The watchers set these when the text after an edit differs from the text before it.
     */
    private boolean titleChanged = false;
    private boolean bodyChanged = false;
    /**
     * True when onCreateView already has an item and only loads the message it replies to.
     * ItemLoadCallback then skips sendReplyMessage, so the loaded item is not replaced.
     */
    private Boolean pendingSettings = false;
    private Boolean awaitingAttach = false;
    /**
     * Guards against overlapping saves. saveOrSendMessage returns at once while it is true, and
     * only the PostMessageReceiver callback sets it back to false.
     */
    private Boolean isPosting = false;
    /**
     * The content layout replaces the loading view only when both flags are true.
     * ParticipantsCallback sets the first and onLoadedData the second, and whichever finishes
     * second reveals the layout.
     */
    private boolean participantsLoaded = false;
    private boolean dataLoaded = false;
    /**
     * Holds one flag per '@' segment before the cursor. It is rebuilt from empty on each text or
     * selection change and cleared at the end of that change, and a true last flag means a mention
     * is being typed.
     */
    private List<Boolean> mentionFlags = new ArrayList<>();
    /**
     * Text typed after the current '@', used as the participantAdapter filter. It is reset to
     * empty each time the list opens.
     */
    private String mentionQuery = "";
    // Marks the end of a mention in the plain text body
    private final String markSeparator = Character.toString((char) 127);
    private ArrayList<String> mentionNames = new ArrayList<>();
    /**
     * The schedule callbacks set this to 1 together with scheduleDate, and the save threads pass
     * both to MessageService.saveMessage. reservedDate holds an existing reservation, shown in the
     * label and asked about before a send.
     */
    private int scheduleOption = 0;
    private String scheduleDate = "";
    private String reservedDate = "";
    private boolean editorReady = false;
    /**
     * Starts false and is set only from the richedit key in onLoadedData. Every choice between
     * RichEditor and messageInput depends on it, so the plain branches run during the first
     * onCreateView.
     */
    private boolean richEditEnabled = false;
    private Boolean showMentionList = false;
    private Boolean hasMentionPending = false;
    /**
     * The previous HTML seen by onHtmlChanged. A shorter new value counts as a deletion and
     * triggers the current-tag check, which removes a partly deleted mark.
     */
    private String lastHtml = "";
    /**
     * Limits used by onTouch when the rich editor's height is dragged. onCreateView sets
     * minEditorHeight to 100dp and the keyboard-hidden maximum to 500dp, both in pixels.
     * maxKeyboardHeight is the room left above the keyboard, restored from MAX_KEYBOARD_HEIGHT.
     */
    int maxEditorHeight = 0;
    int maxKeyboardHeight = 0;
    int minEditorHeight = 0;
    /**
     * keyboardThreshold is 48 + 100 = 148dp. In setupKeyboardListener, a covered height at or
     * above it counts as the keyboard being shown.
     */
    private final int baseHeight = 100;
    private final int keyboardThreshold = 48 + baseHeight;
    /**
     * Set by updateKeyboardState: true when more than 15% of the root height is covered.
     */
    private boolean keyboardShown = false;
    /**
     * True when the last drag left the editor at least maxKeyboardHeight tall. When the keyboard
     * then appears, updateKeyboardState sets the editor to exactly maxKeyboardHeight.
     */
    private boolean editorAtMax = false;
    /**
     * Raw Y of the previous move event. Float.MIN_VALUE, set on ACTION_DOWN, means there is no
     * previous position yet.
     */
    float touchStartY = Float.MIN_VALUE;
    ArrayList<Integer> mentionStarts = new ArrayList<>();
    ArrayList<Integer> mentionEnds = new ArrayList<>();
    /**
     * Hand-off from onTextChanged to afterTextChanged. When a deletion falls inside a mention, its
     * range is stored here and textChanged makes afterTextChanged remove the whole mention.
     */
    int editStart = 0;
    int editEnd = 0;
    boolean textChanged = false;
    /**
     * spanShifted records that onTextChanged moved stored spans. The next participant pick then
     * moves later spans back by one and sets spanAdded, so the cursor lands at cursorPos just
     * after the new mention.
     */
    boolean spanShifted = false;
    boolean spanAdded = false;
    int cursorPos = 0;
    private PostMessageListener listener;


    /**
     * Constructor that takes the host listener. When the system recreates the fragment it uses the
     * no-argument constructor and listener stays null, so every listener call in this class is
     * guarded by a null check.
     */
    public PostMessageFragment(PostMessageListener listener) {
        this.listener = listener;
    }

    public PostMessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // errorDialog is inherited from ErrorDialogFragment and built only once. Its text depends
        // on whether the default locale's display language reads "English". This fragment listens
        // for its dismissal and retries the detail fetch in onDismiss.
        if (errorDialog == null) {
            errorDialog = app.dialog.ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(), requireContext());
        }
        errorDialog.setDismissListener(this);
        viewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefsEditor = prefs.edit();
        // Restores the room above the keyboard measured on an earlier run. It is 0 until
        // setupKeyboardListener has stored a value.
        maxKeyboardHeight = prefs.getInt("MAX_KEYBOARD_HEIGHT", 0);
        accountItem = new NamedLink();

        // A fresh creation reads the arguments and a recreation reads the keys written by
        // onSaveInstanceState. Both branches fill the same fields with the same defaults: false
        // for reply and isEdit, -1 for positionEdited.
        if (savedInstanceState == null) {
            accountItem.setName(getArguments().getString("accountId"));
            accountItem.setAuthToken(getArguments().getString("authToken"));
            messageId = getArguments().getString("mMid");
            authAvatar = getArguments().getString("authAvatar");
            forumId = getArguments().getString("mFid");
            courseCode = getArguments().getString("mCid");
            content = getArguments().getString("content");
            editHtmlContentNull = getArguments().getBoolean("editHtmlContentNull");
            authName = getArguments().getString("authName");
            replyTitle = getArguments().getString("title");
            reply = getArguments().getBoolean("reply", false);
            isEditMode = getArguments().getBoolean("isEdit", false);
            positionEdited = getArguments().getInt("positionEdited", -1);
            originalTitle = getArguments().getString("originalTitle");
        } else {
            accountItem.setName(savedInstanceState.getString("accountId"));
            accountItem.setAuthToken(savedInstanceState.getString("authToken"));
            messageId = savedInstanceState.getString("mMid");
            authAvatar = savedInstanceState.getString("authAvatar");
            forumId = savedInstanceState.getString("mFid");
            courseCode = savedInstanceState.getString("mCid");
            content = savedInstanceState.getString("content");
            editHtmlContentNull = savedInstanceState.getBoolean("editHtmlContentNull");
            authName = savedInstanceState.getString("authName");
            replyTitle = savedInstanceState.getString("title");
            reply = savedInstanceState.getBoolean("reply", false);
            isEditMode = savedInstanceState.getBoolean("isEdit", false);
            positionEdited = savedInstanceState.getInt("positionEdited", -1);
            originalTitle = savedInstanceState.getString("originalTitle");
        }

        setHasOptionsMenu(true);

        // messageSelected and SerializedForumItem are always read from the arguments, even after a
        // recreation.
        if (getArguments().containsKey("messageSelected")) {
            selectedMessages = (ArrayList<String>) getArguments().getSerializable("messageSelected");
        } else {
            selectedMessages = new ArrayList<>();
        }

        String serializedForum = getArguments().getString("SerializedForumItem");
        // A failure or a result that is not a ForumItem falls back to a ForumItem that allows 3
        // attachments of at most 2 * 1024 * 1024 = 2097152 bytes each. launchFilePicker,
        // launchCamera and the size checks read these limits.
        Object o = null;
        try {
            o = LetterCodec.deserialize(serializedForum);
        } catch (Exception e) {
        }
        if (o instanceof ForumItem) {
            forumItem = (ForumItem) o;
        } else {
            forumItem = new ForumItem();
            forumItem.setMaxAttachCount(3);
            forumItem.setMaxFileSize(2 * 1024 * 1024);    // default size 2M
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the msg_menu items. onPrepareOptionsMenu leaves them unchanged.
        inflater.inflate(R.menu.msg_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates the layout, looks up the views, wires every button, loads the item into the
        // inputs, and installs the watchers and keyboard listeners. The richEditEnabled branches
        // here take the rich path only when the view is rebuilt after onLoadedData has set the
        // flag.
        rootView = inflater.inflate(R.layout.fragment_reply_message, parent, false);
        appContext = getContext();
        userRecycler = (RecyclerView) rootView.findViewById(R.id.list_data_user_recycler);
        scrollView = (ScrollView) rootView.findViewById(R.id.post_message_scroll);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        viewBarrier = rootView.findViewById(R.id.viewBarrier);
        layoutButton = rootView.findViewById(R.id.layout_button);
        warningLayout = rootView.findViewById(R.id.llWarningBottom);
        confirmButton = rootView.findViewById(R.id.btnConfirm);
        cancelButton = rootView.findViewById(R.id.btnCancel);
        recyclerLayout = rootView.findViewById(R.id.recycler_layout);
        scheduleButton = (ImageButton) rootView.findViewById(R.id.btSchedule);
        reservedText = (TextView) rootView.findViewById(R.id.tvReserved);
        ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.cameraButton);
        ImageButton attachButton = (ImageButton) rootView.findViewById(R.id.attachButton);
        ImageButton saveDraftButton = (ImageButton) rootView.findViewById(R.id.saveDraftButton);
        View sendButton = rootView.findViewById(R.id.sendButton);
        tagButton = (ImageButton) rootView.findViewById(R.id.tagButton);
        draftDeleteButton = (ImageButton) rootView.findViewById(R.id.draftDeleteButton);
        changeTitleText = (TextView) rootView.findViewById(R.id.tvChangeTitleReply);
        titleReplyEdit = (EditText) rootView.findViewById(R.id.edtTitleReply);

        // Animation played on the draft delete button when it is tapped.
        tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.tap_image_button);

        // Turns the icon color resource into a hex string and parses it back, giving the color int
        // used to tint the four toolbar icons.
        int color = Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.icon_color)));
        Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.colorAccent)));
        cameraButton.setColorFilter(color);
        attachButton.setColorFilter(color);
        saveDraftButton.setColorFilter(color);
        tagButton.setColorFilter(color);
        accountId = getArguments().getString("accountId");
        authToken = getArguments().getString("authToken");
        reservedDate = getArguments().getString("reservedDate");
        // The list is cleared before adding, so a rebuilt view does not repeat quotes. The
        // quoteArr argument must be present, because addAll throws on null.
        quotes.clear();
        quotes.addAll(getArguments().getParcelableArrayList("quoteArr"));
        showDataLayout = rootView.findViewById(R.id.layout_show_data);

        // Any change in the participant list's scroll state hides the soft keyboard.
        userRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        titleInput = (EditText) rootView.findViewById(R.id.post_title);
        // Tapping the title makes it focusable and focused, then asks for the keyboard. Nothing
        // happens once the activity is finishing.
        titleInput.setOnClickListener(new View.OnClickListener() {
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
        messageInput = (CursorEditText) rootView.findViewById(R.id.post_message);

        messageInput.setOnSelectionChangedListener(this);

        richEditor = (RichEditor) rootView.findViewById(R.id.post_message_richtext);

        replyMessageLayout = (LinearLayout) rootView.findViewById(R.id.llReplyMessage);
        richEditor.setPlaceholder(getString(R.string.please_enter_text));
        richEditor.setOnTextChangeListener(this);
        richEditor.setOnCallbackResultListener(this);
        richEditor.setKeyEventCallback(this);
        richEditor.setOnInitialLoadListener(this);

        // When a finger lifts anywhere in the scroll view, focus goes first to the plain input and
        // then to the rich editor. A view that is not visible cannot take focus, so the visible
        // one ends up focused. Returning false lets the scroll view still handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    messageInput.setFocusableInTouchMode(true);
                    messageInput.setFocusable(true);
                    messageInput.requestFocus();
                    richEditor.setFocusableInTouchMode(true);
                    richEditor.setFocusable(true);
                    richEditor.requestFocus();
                }

                return false;
            }
        });

        // Inserts '@' at the caret and opens the participant list with an empty filter. In rich
        // mode the insert and the caret query are JavaScript calls, and the list opens only when
        // setCaretPos answers the JSON string "true", quotes included. In plain mode the insert
        // also fires messageTextWatcher, which works out the filter again.
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (richEditEnabled) {

                    richEditor.evaluateJavascript("javascript:insertTextAtCaret('@');", (s) ->
                            richEditor.post(
                                    () -> richEditor.evaluateJavascript("javascript:setCaretPos();", (c) -> {
                                        if (Objects.equals(c, "\"true\"")) {
                                            showMentionList = true;
                                            mentionQuery = "";
                                            participantAdapter.getFilter().filter(mentionQuery);
                                            recyclerLayout.setVisibility(View.VISIBLE);
                                            userRecycler.setVisibility(View.VISIBLE);
                                        }
                                    })
                            )
                    );

                } else {

                    // Ends any pending IME composition before the '@' is inserted at the selection
                    // start.
                    messageInput.clearComposingText();
                    Editable text = messageInput.getText();
                    Objects.requireNonNull(text);
                    text.insert(messageInput.getSelectionStart(), "@");
                    mentionQuery = "";
                    participantAdapter.getFilter().filter(mentionQuery);
                    recyclerLayout.setVisibility(View.VISIBLE);
                    userRecycler.setVisibility(View.VISIBLE);
                }

            }
        });

        loadingView = rootView.findViewById(R.id.loadingProgressAPI);
        attachBase = (LinearLayout) rootView.findViewById(R.id.message_attach_base);
        // The camera and attach buttons record a select-content event through FAUtil and then
        // start the capture or picker flow. Both flows enforce the attachment limit.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_camera_button");
                launchCamera();
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_attach_file");
                launchFilePicker();
            }
        });
        // Asks for confirmation before the draft is discarded. Only the positive button acts; the
        // negative button just closes the dialog.
        draftDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draftDeleteButton.startAnimation(tapAnimation);

                AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(getActivity());
                confirmDeleteDialog.setTitle(getString(R.string.confirmation));
                confirmDeleteDialog.setMessage(getString(R.string.update_unsave));
                confirmDeleteDialog.setPositiveButton(getString(R.string.unsave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Stops without telling the user when the activity is finishing or the
                        // network is down.
                        if (CampusUtils.isActivityFinishing(getActivity())) {
                            return;
                        }

                        if (!CampusUtils.isNetworkConnected(getContext())) {
                            return;
                        }

                        Context appCtx = getContext();
                        // Nothing happens when item is null. A draft id that is empty but not null
                        // means there is no stored draft, so the listener is told at once and only
                        // a toast is shown. Otherwise MessageService.loadDraftMessage is called
                        // with the item.
                        if (item != null) {
                            if (item.getDraftId() != null && "".equals(item.getDraftId())) {
                                if (listener != null) {
                                    listener.onSaveFinished(true);
                                }
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (richEditEnabled) {
                                    imm.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
                                } else {
                                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                }
                                Toast.makeText(appCtx, R.string.delete_draft, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The callbacks post their keyboard hiding to this main-looper
                            // Handler, so it runs on the UI thread whichever thread delivers the
                            // result.
                            handler = new Handler(getActivity().getMainLooper());

                            try {
                                MessageService.loadDraftMessage(appCtx, item, new JsonRpcTask.JsonRpcListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onProgress(int progress) {

                                    }

                                    @Override
                                    public void onResult(JSONObject jsonObj) {
                                        // On success the listener gets onSaveFinished(true) and
                                        // the delete_draft toast is shown.
                                        if (listener != null) {
                                            listener.onSaveFinished(true);
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (richEditEnabled) {
                                                    imm.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
                                                } else {
                                                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                                }
                                            }
                                        });


                                        Toast.makeText(appCtx, R.string.delete_draft, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onRequest() {
                                    }

                                    @Override
                                    public void onError(Exception exception, Integer responseCode) {
                                        // On failure the listener gets onSaveFinished(false), the
                                        // error is logged, and both the keyboard hiding and the
                                        // failure toast are posted to the main looper.
                                        if (listener != null) {
                                            listener.onSaveFinished(false);
                                        }
                                        AppLog.error(exception.getMessage(), exception);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (richEditEnabled) {
                                                    imm.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
                                                } else {
                                                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                                }
                                                Toast.makeText(appCtx, R.string.fail_delete_draft, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });

                            } catch (JSONException ex) {
                                AppLog.error(ex.getMessage(), ex);
                            }
                        }
                    }
                });
                confirmDeleteDialog.setNegativeButton(getString(R.string.saved), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                confirmDeleteDialog.setCancelable(true);
                final AlertDialog alert = confirmDeleteDialog.create();
                // getButton returns a button only after the dialog is shown, so the button colors
                // are set in the show listener.
                alert.setOnShowListener(d -> {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
                });
                alert.show();
            }
        });
        // Saving a draft goes through confirmDraftOrSchedule. It asks first, and when title and
        // body are both empty it shows a toast instead.
        saveDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
                confirmDraftOrSchedule(false);
            }
        });

        // Sends the message. In rich mode the editor's HTML is fetched and normalized into
        // messageBody first. In plain mode the click goes straight to sendMessageNow(false), which
        // builds messageBody from the input.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_send_button");
                if (richEditEnabled) {

                    // The evaluateJavascript callback value is JSON-encoded, so a string arrives
                    // in double quotes with escapes. The first and last characters are dropped and
                    // HtmlUtils.unescape turns the rest back into HTML.
                    richEditor.evaluateJavascript("javascript:getInnerHTMLEditor();", (s) -> {
                        if (!StringUtil.isEmpty(s)) {
                            s = s.substring(1, s.length() - 1);
                            messageBody = HtmlUtils.unescape(s).toString();
                            // Converts editor markup to the stored form. Div becomes p, paragraph
                            // wrappers before block tags are dropped, zero-width joiners are
                            // removed, <mark> is dropped and </mark> becomes markSeparator, spans
                            // disappear and strike becomes del. For example, <div>hi
                            // <mark>@Ann</mark></div> becomes <p>hi @Ann</p> with markSeparator
                            // right after Ann.
                            messageBody = messageBody.replaceAll("<div>", "<p>");
                            messageBody = messageBody.replaceAll("</div>", "</p>");
                            messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
                            messageBody = messageBody.replaceAll("<p><code>", "<code>");
                            messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
                            messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
                            messageBody = messageBody.replaceAll("</p></p>", "</p>");
                            messageBody = messageBody.replaceAll("\u200d", "");
                            messageBody = messageBody.replaceAll("<mark>", "");
                            messageBody = messageBody.replaceAll("</mark>", markSeparator);
                            messageBody = messageBody.replaceAll("<span>", "");
                            messageBody = messageBody.replaceAll("</span>", "");
                            messageBody = messageBody.replaceAll("<strike", "<del");
                            messageBody = messageBody.replaceAll("</strike>", "</del>");
                            messageBody = messageBody.replaceAll("</code></p>", "</code>");
                            messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
                            messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
                            messageBody = messageBody.replaceAll("</ol></p>", "</ol>");

                            // A replaceAll pass only handles matches that do not overlap, so each
                            // pass shortens a run by one. The loops repeat until none is left:
                            // </p></p></p> becomes </p></p> after one pass and </p> after the
                            // next.
                            while (messageBody.contains("</p></p>")) {
                                messageBody = messageBody.replaceAll("</p></p>", "</p>");
                            }
                            while (messageBody.contains("</code></p>")) {
                                messageBody = messageBody.replaceAll("</code></p>", "</code>");
                            }
                            while (messageBody.contains("</blockquote></p>")) {
                                messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
                            }
                            while (messageBody.contains("</ul></p>")) {
                                messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
                            }
                            while (messageBody.contains("</ol></p>")) {
                                messageBody = messageBody.replaceAll("</ol></p>", "</ol>");
                            }
                            // A bold, italic or deleted run that directly follows the end of a
                            // list starts a new paragraph, so </ul><b> becomes </ul><p><b>.
                            while (messageBody.contains("</ol><b>")) {
                                messageBody = messageBody.replaceAll("</ol><b>", "</ol><p><b>");
                            }
                            while (messageBody.contains("</ul><b>")) {
                                messageBody = messageBody.replaceAll("</ul><b>", "</ul><p><b>");
                            }
                            while (messageBody.contains("</ol><i>")) {
                                messageBody = messageBody.replaceAll("</ol><i>", "</ol><p><i>");
                            }
                            while (messageBody.contains("</ul><i>")) {
                                messageBody = messageBody.replaceAll("</ul><i>", "</ul><p><i>");
                            }
                            while (messageBody.contains("</ol><del>")) {
                                messageBody = messageBody.replaceAll("</ol><del>", "</ol><p><del>");
                            }
                            while (messageBody.contains("</ul><del>")) {
                                messageBody = messageBody.replaceAll("</ul><del>", "</ul><p><del>");
                            }


                            // A body that does not begin with a tag is wrapped in one paragraph,
                            // so the text hello becomes <p>hello</p>.
                            Pattern pattern2 = Pattern.compile("^<.*?>");
                            Matcher m2 = pattern2.matcher(messageBody);
                            if (!m2.find()) {
                                messageBody = "<p>" + messageBody + "</p>";
                            }

                            // Word characters that directly follow the end of a list and close
                            // with </p> get an opening <p>, so </ul>end</p> becomes
                            // </ul><p>end</p>. The matched text is passed back to replaceAll as
                            // the pattern to replace.
                            Pattern pattern3 = Pattern.compile("</ul>\\w+</p>");
                            Matcher m3 = pattern3.matcher(messageBody);
                            while (m3.find()) {
                                String s1 = m3.group().replaceAll("</ul>", "</ul><p>");
                                messageBody = messageBody.replaceAll(m3.group(), s1);
                            }
                            Pattern pattern4 = Pattern.compile("</ol>\\w+</p>");
                            Matcher m4 = pattern4.matcher(messageBody);
                            while (m4.find()) {
                                String s1 = m4.group().replaceAll("</ol>", "</ol><p>");
                                messageBody = messageBody.replaceAll(m4.group(), s1);
                            }
                            // Doubled paragraph tags left by the earlier steps collapse into one.
                            while (messageBody.contains("<p><p>")) {
                                messageBody = messageBody.replaceAll("<p><p>", "<p>");
                            }
                            while (messageBody.contains("</p></p>")) {
                                messageBody = messageBody.replaceAll("</p></p>", "</p>");
                            }
                            // Applies the same repair when the text after the list ends in <br>,
                            // so </ol>end<br> becomes </ol><p>end</p>.
                            Pattern pattern6 = Pattern.compile("</ul>\\w+<br>");
                            Matcher m6 = pattern6.matcher(messageBody);
                            while (m6.find()) {
                                String s1 = m6.group().replaceAll("</ul>", "</ul><p>");
                                String s2 = s1.replaceAll("<br>", "</p>");
                                messageBody = messageBody.replaceAll(m6.group(), s2);
                            }
                            Pattern pattern7 = Pattern.compile("</ol>\\w+<br>");
                            Matcher m7 = pattern7.matcher(messageBody);
                            while (m7.find()) {
                                String s1 = m7.group().replaceAll("</ol>", "</ol><p>");
                                String s2 = s1.replaceAll("<br>", "</p>");
                                messageBody = messageBody.replaceAll(m7.group(), s2);
                            }
                            // Paragraph tags directly inside code blocks and list items, and
                            // directly before ol, ul, blockquote and code, are removed, so those
                            // blocks do not end up nested inside p.
                            while (messageBody.contains("<code><p>")) {
                                messageBody = messageBody.replaceAll("<code><p>", "<code>");
                            }
                            while (messageBody.contains("</p></code>")) {
                                messageBody = messageBody.replaceAll("</p></code>", "</code>");
                            }
                            while (messageBody.contains("<p><ol>")) {
                                messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
                            }
                            while (messageBody.contains("<p><ul>")) {
                                messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
                            }
                            while (messageBody.contains("<p><blockquote>")) {
                                messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
                            }
                            while (messageBody.contains("<p><code>")) {
                                messageBody = messageBody.replaceAll("<p><code>", "<code>");
                            }
                            while (messageBody.contains("<li><p>")) {
                                messageBody = messageBody.replaceAll("<li><p>", "<li>");
                            }
                            while (messageBody.contains("</p></li>")) {
                                messageBody = messageBody.replaceAll("</p></li>", "</li>");
                            }

                            // messageBody holds the normalized HTML at this point. sendMessageNow
                            // validates and starts the save, and the save reads the editor again
                            // in onRichHtmlForSave.
                            sendMessageNow(false);
                        }
                    });
                } else {
                    sendMessageNow(false);
                }
            }
        });

        // A fresh creation takes the item from the mMsgBeans argument. A recreation restores the
        // title, the body and MsgItem from saved state.
        if (savedInstanceState == null) {
            fragmentManager = getFragmentManager();
            try {
                // A missing or unreadable item leaves item null. Control then goes to the
                // PostMsgLoadTask branch below, which builds a reply from the loaded message.
                item = (PostMsgItem) LetterCodec.deserialize(getArguments().getString("mMsgBeans"));
            } catch (IOException ex) {
                AppLog.error(ex.getMessage(), ex);
            }

            if (item != null) {

                // getReserveStatus must be null or a number string, because parseInt throws on
                // anything else. Any value above 0 shows the scheduled-send label.
                if (item.getReserveStatus() != null && Integer.parseInt(item.getReserveStatus()) > 0) {
                    reservedText.setVisibility(View.VISIBLE);
                    reservedDate = item.getReserveDate();
                    reservedText.setText(formatScheduleLabel(item.getReserveDate()));
                } else {
                    reservedText.setVisibility(View.GONE);
                }

                // A stored title that is not empty opens the reply title field with that text and
                // switches the toggle to its cancel label.
                String replyTitleItem = item.getTitle();
                if (replyTitleItem != null && !replyTitleItem.equals("")) {
                    titleReplyEdit.setVisibility(View.VISIBLE);
                    titleReplyEdit.setText(replyTitleItem);
                    changeTitleText.setText(getString(R.string.cancel_change_title_reply));
                } else {
                    titleReplyEdit.setVisibility(View.GONE);
                    changeTitleText.setText(getString(R.string.change_title_reply));
                }

                // collectMentionSpans reads the body with its markSeparator characters and
                // produces offsets for the same text with those characters removed. In plain mode
                // that is the text plainText holds.
                messageBody = item.getBody();
                collectMentionSpans(item.getBody(), "@(.*?)" + markSeparator);
                String plainText;
                if (richEditEnabled) {
                    plainText = item.getBody();
                } else {
                    plainText = item.getBody().replaceAll(markSeparator, "");
                }
                richTextBody = item.getHtmlContent();

                // Any replyTo other than "0", null included, loads the message being replied to.
                // pendingSettings tells ItemLoadCallback to keep the item already loaded here.
                if (!"0".equals(item.getReplyTo())) {
                    pendingSettings = true;
                    PostMsgLoadTask postMsgLoadTask = new PostMsgLoadTask(accountItem, new ItemLoadCallback());
                    postMsgLoadTask.execute(new String[]{forumId, item.getReplyTo()});
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar();

                }
                titleInput.setText(replyTitleItem);

                // Each mention gets a light background and a darker foreground. An offset past the
                // end of the text throws; the error is logged and that mention stays plain.
                Spannable wordtoSpan = new SpannableString(plainText);
                for (int i = 0; i < mentionStarts.size(); i++) {
                    try {
                        wordtoSpan.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
                    }
                }

                if (richEditEnabled) {
                    if (richTextBody != null && !richTextBody.equals("")) {
                        // Rebuilds <mark> elements for the rich editor. For each markSeparator,
                        // the text from the nearest '@' before it up to the separator is a mention
                        // and gets <mark> in front, and the separator itself becomes </mark>. For
                        // example, <p>hi @Ann</p> with a separator after Ann becomes <p>hi
                        // <mark>@Ann</mark></p>.
                        Pattern pattern = Pattern.compile(markSeparator);
                        Matcher m = pattern.matcher(richTextBody);
                        ArrayList<String> messageMarktext = new ArrayList<>();
                        while (m.find()) {
                            try {
                                String substr = richTextBody.substring(0, m.start());
                                int start = substr.lastIndexOf("@");
                                messageMarktext.add(substr.substring(start, m.start()));
                            } catch (Exception e) {
                            }
                        }

                        if (messageMarktext.size() > 0) {
                            for (String s : messageMarktext) {
                                richTextBody = richTextBody.replace(s, "<mark>" + s);
                            }
                        }
                        richTextBody = richTextBody.replaceAll(markSeparator, "</mark>");

                        // replace wraps every occurrence of a mention text, so a name collected
                        // twice gets wrapped twice, giving <mark><mark>. This loop collapses those
                        // runs.
                        while (richTextBody.contains("<mark><mark>")) {
                            richTextBody = richTextBody.replace("<mark><mark>", "<mark>");
                        }
                        // Empty inline tags are removed, an empty paragraph becomes a
                        // <div><br></div> line, and p becomes div for the editor. URL-encoding
                        // turns quotes and line breaks into percent escapes, so the value fits
                        // inside the single-quoted argument of RE.setHtml.
                        String msg2 = URLEncoder.encode(richTextBody.replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"));
                        richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                        });
                        richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                        });

                    } else {

                        // Without stored HTML, buildMentionHtml turns the plain body into HTML,
                        // which is then prepared the same way.
                        String msg2 = URLEncoder.encode(buildMentionHtml(wordtoSpan.toString()).replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"));
                        richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                        });
                        richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                        });
                    }
                } else {
                    // In plain mode the highlighted text is shown and the cursor placed at its
                    // end.
                    messageInput.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                    messageInput.setSelection(messageInput.getText().length());
                }

                // Draws the item's attachments; item is not null in this branch.
                refreshAttachments(getActivity());

            } else {
                // With no item, the message named by messageId is loaded, and ItemLoadCallback
                // builds a new reply item from it.
                PostMsgLoadTask postMsgLoadTask = new PostMsgLoadTask(accountItem, new ItemLoadCallback());
                postMsgLoadTask.execute(new String[]{forumId, messageId});
            }
        } else {
            // Restores the title and body written by onSaveInstanceState. In rich mode the stored
            // HTML has p changed to div before it goes to the editor.
            titleInput.setText(savedInstanceState.getString("title"));
            if (richEditEnabled) {
                String msg2 = URLEncoder.encode(savedInstanceState.getString("body").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"));
                richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                });
            } else {
                messageInput.setText(savedInstanceState.getString("body"));
            }

            item = (PostMsgItem) savedInstanceState.getSerializable("MsgItem");
        }

        // The watchers are added after the initial text is set, so loading that text does not run
        // the mention tracking.
        setupTextWatchers();

        authorAvatar = (CircleImageView) rootView.findViewById(R.id.civAuthor);
        replyToText = (TextView) rootView.findViewById(R.id.tvReplyTo);
        closeLayout = (ConstraintLayout) rootView.findViewById(R.id.clClose);
        // The activity must be a DiscussionActivity or a NotificationActivity; each supplies the
        // bitmap cache the avatar loader uses.
        PhotoLoadTask.loadInto(
                authorAvatar,
                authAvatar,
                "l",
                appContext,
                getActivity() instanceof DiscussionActivity
                        ? ((DiscussionActivity) getActivity()).bitmapCache
                        : ((NotificationActivity) getActivity()).photoCache
        );
        closeLayout.setOnClickListener(view -> onSaveDraftClick(view));

        scheduleButton.setOnClickListener(view -> onScheduleClick(view));
        changeTitleText.setOnClickListener(v -> onTitleToggleClick(v));

        titleLayout.setOnTouchListener(this);

        // Drag limits for the rich editor: 500dp and 100dp in pixels, for example 1000 and 200 at
        // density 2.0. The editor starts at the minimum height.
        maxEditorHeight = (int) (500 * getResources().getDisplayMetrics().density);
        minEditorHeight = (int) (100 * getResources().getDisplayMetrics().density);

        ViewGroup.LayoutParams params = richEditor.getLayoutParams();
        params.height = minEditorHeight;
        richEditor.setLayoutParams(params);
        richEditor.focusEditor();
        titleLayout.setOnTouchListener(this);
        // The keyboard listeners look views up in rootView, so they are installed last.
        setupKeyboardListener();

        return rootView;
    }

    /**
     * Builds the scheduled-send label from the raw reserve date, replacing the weekday name with
     * the today or tomorrow word when the date matches. With a Japanese default locale the label
     * is the date or day word, a short weekday in brackets, the hour with 時, the minute with 分,
     * then reserve_send_at. Other locales get reserve_send_at, the time, "on" and the weekday.
     */
    private String formatScheduleLabel(String reservedDateRaw) {
        String weekDay = new DateFormatter().formatWeekdayDate(reservedDateRaw);
        String time = new DateFormatter().formatTime(reservedDateRaw);
        String date = new DateFormatter().formatIsoDate(reservedDateRaw);
        if (date.equals(getTodayDate())) weekDay = requireContext().getString(R.string.today);
        if (date.equals(getTomorrowDate())) weekDay = requireContext().getString(R.string.tomorrow);
        Locale currentLocale = Locale.getDefault();
        if (currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
            String h = new DateFormatter().getTimePart(time, 1);
            String m = new DateFormatter().getTimePart(time, 2);
            // Dates other than today and tomorrow use formatJapaneseDate followed by hour and
            // minute, with no weekday.
            if (!date.equals(getTodayDate()) && !date.equals(getTomorrowDate())) {
                String fullDate = new DateFormatter().formatIsoDate(reservedDateRaw);
                new DateFormatter().getDatePart(fullDate, 3);
                new DateFormatter().getDatePart(fullDate, 2);
                return new DateFormatter().formatJapaneseDate(date) + h + "時" + m + "分" + getContext().getString(R.string.reserve_send_at);
            }
            // The weekday in brackets comes from the calendar: today's, or tomorrow's when the
            // date is tomorrow.
            Calendar day = Calendar.getInstance();
            if (!date.equals(getTodayDate())) {
                day.add(Calendar.DATE, 1);
            }
            return weekDay + " (" + new SimpleDateFormat("E", Locale.JAPAN).format(day.getTime()) + ") " + h + "時" + m + "分" + requireContext().getString(R.string.reserve_send_at);
        } else {
            return requireContext().getString(R.string.reserve_send_at) + " " + time + " on " + weekDay;
        }

    }

    /**
     * Today's date as yyyy-MM-dd in the default time zone, compared with the formatIsoDate result
     * in formatScheduleLabel.
     */
    private String getTodayDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        return format.format(today);

    }

    /**
     * Tomorrow as yyyy-MM-dd, padding month and day by hand. Calendar months start at 0, so month
     * index 0 is written 01, and day 5 is written 05.
     */
    private String getTomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        int month = calendar.get(Calendar.MONTH);
        month = month + 1;
        String monthItem;
        if (month < 10) {
            monthItem = "0" + month;
        } else {
            monthItem = String.valueOf(month);
        }
        int day = calendar.get(Calendar.DATE);
        String dayItem;
        if (day < 10) {
            dayItem = "0" + day;
        } else {
            dayItem = String.valueOf(day);
        }
        return calendar.get(Calendar.YEAR) + "-" + monthItem + "-" + dayItem;

    }

    /**
     * Click callback from the rich editor; numWord is used as the caret offset in selectedText.
     * When the character just before it is '@', the editor is asked for the caret element's
     * rectangle. If that answer contains '-', the caret position is requested and the participant
     * list opens unfiltered. Any other character, or offset 0, hides the list on the UI thread.
     */
    @Override
    public void onEditorClick(int numWord, String selectedText) {
        if (numWord > 0) {
            String str = String.valueOf(selectedText.charAt(numWord - 1));
            if (str.equals("@")) {
                richEditor.post(new Runnable() {
                    @Override
                    public void run() {
                        richEditor.evaluateJavascript("javascript:getRectElement();", (s) -> {
                            if (s != null && s.contains("-")) {
                                richEditor.post(
                                        () -> richEditor.evaluateJavascript("javascript:setCaretPos();", (t) -> {
                                            mentionQuery = "";
                                            participantAdapter.getFilter().filter(mentionQuery);
                                            showMentionList = true;
                                            recyclerLayout.setVisibility(View.VISIBLE);
                                            userRecycler.setVisibility(View.VISIBLE);
                                        })
                                );
                            }

                        });

                    }
                });
            } else {
                requireActivity().runOnUiThread(() -> {
                    showMentionList = false;
                    recyclerLayout.setVisibility(View.GONE);
                    userRecycler.setVisibility(View.GONE);
                });
            }

        } else {
            requireActivity().runOnUiThread(() -> {
                showMentionList = false;
                recyclerLayout.setVisibility(View.GONE);
                userRecycler.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Adds two watchers. The title watcher only updates titleChanged. messageTextWatcher drives
     * mention lookup and keeps mentionStarts and mentionEnds in step with edits in the plain
     * input.
     */
    private void setupTextWatchers() {

        titleInput.addTextChangedListener(new TextWatcher() {
            private String prev;
            private String current;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prev = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = current = s.toString();
                titleChanged = !prev.equals(text);
            }
        });

        // Kept in a field so afterTextChanged can remove it and add it back around its own setText
        // calls, which would otherwise call this watcher again.
        messageTextWatcher = new TextWatcher() {
            private String prev;
            private String current;

            // Runs after layout. It finds the top of the cursor's line and compares it with the
            // space above the keyboard, the title area and the button bar, using the same rules as
            // adjustMentionScroll, which has a worked example.
            private void scrollToMention(int cursorLocation,
                                         int screenDisplaySize,
                                         String messageBodyPrefix,
                                         String[] messageWordsPrefix,
                                         String[] querySplitted,
                                         int spaceCount) {
                Layout layout = messageInput.getLayout();
                if (layout != null) {
                    int lineNumber = layout.getLineForOffset(cursorLocation);
                    int lineBottom = layout.getLineBaseline(lineNumber) + layout.getLineAscent(lineNumber);
                    int safeBottom = screenDisplaySize - keyboardHeight - titleInput.getHeight() * 3 - layoutButton.getHeight();
                    if ((messageBodyPrefix.endsWith(" @") && !messageBodyPrefix.endsWith("@@"))
                            || (messageBodyPrefix.substring(0, 1).equals("@") && messageWordsPrefix.length <= 1)
                            || (querySplitted.length == 1 && spaceCount == 1)) {
                        recyclerLayout.setVisibility(View.VISIBLE);
                        if (lineBottom > safeBottom / 2 && lineBottom < safeBottom) {
                            scrollView.smoothScrollTo(0, 0);
                        } else if (lineBottom > safeBottom) {
                            scrollView.scrollTo(0, 33);
                        } else {
                            scrollView.scrollTo(0, 0);
                        }
                    } else {
                        recyclerLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s == null) {
                    return;
                }
                prev = s.toString();
            }

            // messageBody is recomputed first, so its change in length can shift the stored
            // mentions further down. msg is the text before the cursor, and an '@' word in it
            // counts as a mention being typed.
            @Override
            public void onTextChanged(CharSequence sq, int start, int before, int count) {
                String previousBody = messageBody;
                // sendMessageNow(true) only rebuilds messageBody with separators; it does not
                // send.
                sendMessageNow(true);

                // Only the text up to the cursor is used, so the mention being typed is always the
                // last segment.
                String msg = messageInput.getText().toString().substring(0, messageInput.getSelectionStart());
                String[] messageSplitted = msg.split("\\s+");
                String[] messageLines = msg.split("\n");
                int titleCount;
                boolean enter;
                // titleCount is the number of whitespace-separated words on the current line after
                // its first character; enter is whether that line ends in "@@". Together they
                // decide whether to split on every '@' or only on an '@' after whitespace. An
                // empty prefix counts as one word with enter true.
                if (messageLines.length > 0 && msg.length() > 0) {
                    titleCount = messageLines[messageLines.length - 1].substring(1).split("\\s+").length;
                    enter = messageLines[messageLines.length - 1].endsWith("@@");
                } else {
                    titleCount = 1;
                    enter = true;
                }

                if (msg.length() > 0) {

                    String[] spaceLess2;
                    // A bare '@' splits when the text is one word starting with '@' or the current
                    // line is one word. Otherwise only an '@' after whitespace starts a segment,
                    // so a@b is not split. The appended space means a trailing '@' still produces
                    // a last segment.
                    if (((msg.substring(0, 1).equals("@")) && (messageSplitted.length <= 1)) || ((titleCount <= 1) && !enter)) {
                        spaceLess2 = (msg + " ").split("@");
                    } else {
                        spaceLess2 = (msg + " ").split("\\s+@");
                    }

                    // With n '@' segments the flag list grows to n entries with only the last set
                    // to true. The list is cleared at the end of this method, so it is rebuilt
                    // from empty each time. For example, "hi @An" splits into "hi" and "An " and
                    // gives one true flag.
                    if (participantsLoaded && dataLoaded && participant) {
                        if (spaceLess2.length != 0 && spaceLess2.length - 1 > mentionFlags.size()) {
                            for (int i = 0; i < mentionFlags.size(); i++) {
                                mentionFlags.set(i, false);
                            }
                            for (int i = mentionFlags.size(); i < spaceLess2.length - 1; i++) {
                                mentionFlags.add(false);
                            }
                            mentionFlags.set(mentionFlags.size() - 1, true);
                        } else if (spaceLess2.length - 1 < mentionFlags.size()) {
                            for (int i = spaceLess2.length - 1; i < mentionFlags.size(); i++) {
                                mentionFlags.remove(mentionFlags.size() - 1);
                            }
                        }
                    }

                    // The last segment gives mentionQuery. The list is filtered by it only when it
                    // is one word followed by exactly one space, and the appended space supplies
                    // that space. Example: the segment "An " gives query "An", one word and one
                    // space, so the list filters by "An". Otherwise the fixed string "/@;.," is
                    // passed as the filter.
                    if (!mentionFlags.isEmpty() && mentionFlags.get(mentionFlags.size() - 1)) {
                        if (participantAdapter != null) {
                            String[] prevSpaceLess2;
                            int spaceWordLength;

                            if (spaceLess2.length != 0) {

                                if ((msg.substring(0, 1).equals("@")) && (messageSplitted.length <= 1)) {
                                    mentionQuery = msg.substring(1);
                                } else if (messageLines.length > 0 && messageLines[messageLines.length - 1].length() > 1
                                        && titleCount <= 1 && !enter) {
                                    if (!messageLines[messageLines.length - 1].startsWith(" ") && !messageLines[messageLines.length - 1].startsWith("\u3000")) {
                                        mentionQuery = messageLines[messageLines.length - 1].substring(1);
                                    } else {
                                        mentionQuery = messageLines[messageLines.length - 1].substring(2);
                                    }
                                } else {
                                    mentionQuery = spaceLess2[spaceLess2.length - 1].substring(0, spaceLess2[spaceLess2.length - 1].length() - 1);
                                }

                                prevSpaceLess2 = mentionQuery.split("\\s+");
                                String[] spaceLess3 = spaceLess2[spaceLess2.length - 1].split("\\s+");
                                int wordLength = 0;
                                for (int i = 0; i < spaceLess3.length; i++) {
                                    wordLength += spaceLess3[i].length();
                                }
                                spaceWordLength = spaceLess2[spaceLess2.length - 1].length() - wordLength;

                                if (prevSpaceLess2.length == 1 && spaceWordLength == 1) {
                                    participantAdapter.getFilter().filter(mentionQuery);
                                } else {
                                    participantAdapter.getFilter().filter("/@;.,");
                                }

                            } else {
                                prevSpaceLess2 = null;
                                spaceWordLength = 0;
                            }

                            // The list stays visible only while the last word starts with '@' and
                            // the text before the cursor does not end in a newline, a space or an
                            // ideographic space.
                            if (messageLines.length > 0 && messageSplitted[messageSplitted.length - 1].substring(0, 1).equals("@")
                                    && !msg.endsWith("\n") && !msg.endsWith(" ") && !msg.endsWith("\u3000")) {
                                userRecycler.setVisibility(View.VISIBLE);
                            } else {
                                userRecycler.setVisibility(View.GONE);
                            }

                            // The values are captured now, and the scroll runs once on the next
                            // layout pass, after the new text is laid out. The listener removes
                            // itself.
                            int screenDisplaySize = getContext().getResources().getDisplayMetrics().heightPixels;
                            int cursorLocation = messageInput.getSelectionStart();
                            String[] querySplitted = prevSpaceLess2;
                            int spaceCount = spaceWordLength;
                            messageInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    messageInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    scrollToMention(cursorLocation, screenDisplaySize, msg, messageSplitted, querySplitted, spaceCount);
                                }
                            });
                        }
                    } else {
                        userRecycler.setVisibility(View.GONE);
                    }

                } else {
                    userRecycler.setVisibility(View.GONE);
                }
                // Mention bookkeeping. lengthDiff is the old messageBody length minus the new one:
                // positive for a deletion, negative for an insertion.
                mentionFlags.clear();
                int lengthDiff = 0;
                if (previousBody != null && messageBody != null) {
                    lengthDiff = previousBody.length() - messageBody.length();
                }
                // A shrinking edit strictly inside a mention marks that mention for removal in
                // afterTextChanged and stops the loop. A mention that ends after the edit moves by
                // -lengthDiff, so inserting two characters before a mention at 10..14 moves it to
                // 12..16.
                for (int i = 0; i < mentionEnds.size(); i++) {
                    if (mentionStarts.get(i) < start && start + before <= mentionEnds.get(i) && lengthDiff > 0) {

                        textChanged = true;
                        editStart = mentionStarts.get(i);
                        editEnd = mentionEnds.get(i);

                        mentionEnds.remove(i);
                        mentionStarts.remove(i);
                        break;

                    } else if (mentionEnds.get(i) > start + before) {
                        spanShifted = true;
                        mentionStarts.set(i, mentionStarts.get(i) - lengthDiff);
                        mentionEnds.set(i, mentionEnds.get(i) - lengthDiff);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                String text = current = s.toString();
                bodyChanged = !prev.equals(text);

                // Removes the rest of the mention that was touched. The user's deletion already
                // removed one character, so the tail resumes at editEnd - 1. Example: in "hi @Ann
                // x" the mention is at 3..7; deleting the n at index 6 leaves "hi @An x", and "hi
                // " plus the tail from index 6 gives "hi  x".
                if (textChanged) {
                    // Removed so the setText calls below do not call this watcher again.
                    messageInput.removeTextChangedListener(messageTextWatcher);
                    String newMsg = messageInput.getText().toString();
                    if (editEnd < newMsg.length()) {
                        newMsg = newMsg.substring(0, editStart) + newMsg.substring(editEnd - 1);
                    } else {
                        newMsg = newMsg.substring(0, editStart);
                    }

                    messageInput.setText(newMsg);
                    sendMessageNow(true);

                    Spannable sp = new SpannableString(newMsg);

                    // change is the full length of the mention, 4 for "@Ann". Mentions that start
                    // at or after the old end move back by that amount before their spans are set
                    // again.
                    int change = (editEnd - editStart);

                    for (int i = 0; i < mentionStarts.size(); i++) {
                        try {
                            if (editEnd <= mentionStarts.get(i)) {
                                mentionStarts.set(i, mentionStarts.get(i) - change);
                                mentionEnds.set(i, mentionEnds.get(i) - change);
                            }


                            sp.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
                        }
                    }
                    messageInput.setText(sp, TextView.BufferType.SPANNABLE);
                    // The cursor goes to where the mention started, kept within the text length.
                    if (editStart > messageInput.getText().toString().length()) {
                        messageInput.setSelection(messageInput.getText().toString().length());
                    } else {
                        messageInput.setSelection(editStart);
                    }
                    textChanged = false;
                    messageInput.addTextChangedListener(messageTextWatcher);
                }
                // Emptying the input drops all stored mention offsets.
                if (messageInput.getText().toString().equals("")) {
                    mentionStarts.clear();
                    mentionEnds.clear();
                }
            }
        };
        messageInput.addTextChangedListener(messageTextWatcher);
    }

    /**
     * Asks the view model for the forum detail. forumId and courseCode must be integer strings, or
     * Integer.parseInt throws. The result reaches onLoadedData through the observer set up in
     * onViewCreated.
     */
    public void refreshMessageData() {
        viewModel.fetchDetail(accountId, authToken, Integer.parseInt(forumId), Integer.parseInt(courseCode));
    }

    /**
     * The close control saves the current content as a draft at once, without the confirmation
     * dialog.
     */
    private void onSaveDraftClick(View v) {
        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_save_draft");
        saveMessage(getActivity(), true, scheduleOption);
    }

    /**
     * Opens the schedule chooser. Its choices come back through onTomorrowSelected,
     * onNextMondaySelected and onCustomTimeSelected.
     */
    private void onScheduleClick(View v) {
        ScheduleDialogFragment scheduleDialogFragment = new ScheduleDialogFragment();
        scheduleDialogFragment.setScheduleListener(PostMessageFragment.this);
        scheduleDialogFragment.show(requireActivity().getSupportFragmentManager(), "ScheduleTimeDialog");
    }

    /**
     * Change callback from the rich editor. HTML that ends in '@' opens the unfiltered list. HTML
     * shorter than lastHtml counts as a deletion, so the editor is asked for the current tag, and
     * handleCurrentTag removes a MARK element whole. An empty body hides the list, and every
     * change asks for the text after the caret to update the filter.
     */
    @Override
    public void onHtmlChanged(String html) {
        if (html != null) {
            if (html.endsWith("@")) {
                richEditor.post(
                        () -> richEditor.evaluateJavascript("javascript:setCaretPos();", (s) -> {
                            mentionQuery = "";
                            participantAdapter.getFilter().filter(mentionQuery);
                            showMentionList = true;
                            recyclerLayout.setVisibility(View.VISIBLE);
                            userRecycler.setVisibility(View.VISIBLE);
                        })
                );
            }
            if (html.length() < lastHtml.length()) {
                if (html.endsWith("@")) {
                    richEditor.post(
                            () -> richEditor.evaluateJavascript("javascript:setCaretPos();", (t) -> {
                                mentionQuery = "";
                                participantAdapter.getFilter().filter(mentionQuery);
                                showMentionList = true;
                                recyclerLayout.setVisibility(View.VISIBLE);
                                userRecycler.setVisibility(View.VISIBLE);
                            })
                    );
                }

                richEditor.post(() -> requestCurrentTag());
            }
        }
        lastHtml = html;
        if (html.equals("<br>") || html.isEmpty()) {
            showMentionList = false;
            recyclerLayout.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
        }
        richEditor.post(() -> requestAfterCharacter());
    }

    /**
     * Scrolls the body so the cursor's line stays above the keyboard while the list is open.
     * lineBottom is the baseline plus the negative ascent, which is the top of the line.
     * safeBottom is the screen height minus keyboardHeight, three title heights and the button
     * bar. Example: 2000 - 800 - 3*100 - 150 = 750, so a line top of 500 smooth-scrolls to 0, 900
     * jumps to y 33 and 200 jumps to 0.
     */
    private void adjustMentionScroll(int cursorLocation,
                                     int screenDisplaySize,
                                     String messageBodyPrefix,
                                     String[] messageWordsPrefix,
                                     String[] querySplitted,
                                     int spaceCount) {
        if (messageInput.getLayout() != null) {
            Layout layout = messageInput.getLayout();
            int lineNumber = layout.getLineForOffset(cursorLocation);
            int baseline = layout.getLineBaseline(lineNumber);
            int lineBottom = baseline + layout.getLineAscent(lineNumber);
            int safeBottom = screenDisplaySize - keyboardHeight - titleInput.getHeight() * 3 - layoutButton.getHeight();

            // The list is shown when the prefix ends in " @" but not "@@", when it is a single
            // word starting with '@', or when the query is one word with one trailing space;
            // otherwise it is hidden. The prefix must not be empty, or substring(0, 1) throws.
            if ((messageBodyPrefix.endsWith(" @") && !messageBodyPrefix.endsWith("@@"))
                    || (messageBodyPrefix.substring(0, 1).equals("@") && messageWordsPrefix.length <= 1)
                    || (querySplitted.length == 1 && spaceCount == 1)) {
                recyclerLayout.setVisibility(View.VISIBLE);
                if (lineBottom > safeBottom / 2 && lineBottom < safeBottom) {
                    scrollView.smoothScrollTo(0, 0);
                } else if (lineBottom > safeBottom) {
                    scrollView.scrollTo(0, 33);
                } else {
                    scrollView.scrollTo(0, 0);
                }
            } else {
                recyclerLayout.setVisibility(View.GONE);
            }
        } else {
            AppLog.errorTagged(PostMessageFragment.class, "msg.getLayout() return null");
        }
    }

    /**
     * Starts the participant request. ParticipantsCallback handles the result and, on success,
     * starts the detail fetch.
     */
    public void loadParticipants() {
        participantLoader = new JsonLoadTask(new ParticipantsCallback());
        participantLoader.execute(new String[]{buildParticipantsUrl()});
    }

    /**
     * Shows the shared error dialog when the error flag is enabled. It is not shown when the
     * fragment has no context, the dialog does not exist or DialogPrefs reports one already
     * showing.
     */
    private void handleFetchError(LabelFlag error) {
        if (error.getEnabled() && getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Focuses the title when it is empty, otherwise the body. The body branch asks both inputs for
     * focus, so the visible one keeps it.
     */
    private synchronized void focusInputs() {
        if (titleInput.getText() == null || StringUtil.isEmpty(titleInput.getText().toString())) {
            titleInput.setFocusableInTouchMode(true);
            titleInput.setFocusable(true);
            titleInput.requestFocus();
        } else {
            messageInput.setFocusableInTouchMode(true);
            messageInput.setFocusable(true);
            messageInput.requestFocus();

            richEditor.setFocusableInTouchMode(true);
            richEditor.setFocusable(true);
            richEditor.requestFocus();

        }
    }

    /**
     * Cancel in edit mode: tells the listener and hides the keyboard from both inputs. Without a
     * listener nothing happens.
     */
    private void cancelAndHideKeyboard(InputMethodManager im, View v) {
        if (listener != null) {
            listener.onCancelRequested();
            im.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            im.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
        }
    }

    /**
     * Save in edit mode for rich text. It normalizes the editor HTML the way the send button does
     * and also removes every <br>. It then builds an ac.UpdateMessage event that carries a
     * plain-text version and the HTML.
     */
    private void onEditHtmlReceived(String s) {
        if (!StringUtil.isEmpty(s)) {
            messageBody = HtmlUtils.unescape(s.substring(1, s.length() - 1)).toString();
            messageBody = messageBody.replaceAll("<div>", "<p>");
            messageBody = messageBody.replaceAll("</div>", "</p>");
            messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
            messageBody = messageBody.replaceAll("<p><code>", "<code>");
            messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
            messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
            messageBody = messageBody.replaceAll("</p></p>", "</p>");
            messageBody = messageBody.replaceAll("\u200d", "");
            messageBody = messageBody.replaceAll("<mark>", "");
            messageBody = messageBody.replaceAll("</mark>", markSeparator);
            messageBody = messageBody.replaceAll("<span>", "");
            messageBody = messageBody.replaceAll("</span>", "");
            messageBody = messageBody.replaceAll("<strike", "<del");
            messageBody = messageBody.replaceAll("</strike>", "</del>");
            messageBody = messageBody.replaceAll("</code></p>", "</code>");
            messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
            messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
            messageBody = messageBody.replaceAll("</ol></p>", "</ol>");
            messageBody = messageBody.replaceAll("<br>", "");
            while (messageBody.contains("</p></p>")) {
                messageBody = messageBody.replaceAll("</p></p>", "</p>");
            }
            while (messageBody.contains("</code></p>")) {
                messageBody = messageBody.replaceAll("</code></p>", "</code>");
            }
            while (messageBody.contains("</blockquote></p>")) {
                messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
            }
            while (messageBody.contains("</ul></p>")) {
                messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
            }
            while (messageBody.contains("</ol></p>")) {
                messageBody = messageBody.replaceAll("</ol></p>", "</ol>");
            }
            while (messageBody.contains("</ol><b>")) {
                messageBody = messageBody.replaceAll("</ol><b>", "</ol><p><b>");
            }
            while (messageBody.contains("</ul><b>")) {
                messageBody = messageBody.replaceAll("</ul><b>", "</ul><p><b>");
            }
            while (messageBody.contains("</ol><i>")) {
                messageBody = messageBody.replaceAll("</ol><i>", "</ol><p><i>");
            }
            while (messageBody.contains("</ul><i>")) {
                messageBody = messageBody.replaceAll("</ul><i>", "</ul><p><i>");
            }
            while (messageBody.contains("</ol><del>")) {
                messageBody = messageBody.replaceAll("</ol><del>", "</ol><p><del>");
            }
            while (messageBody.contains("</ul><del>")) {
                messageBody = messageBody.replaceAll("</ul><del>", "</ul><p><del>");
            }
            Pattern pattern2 = Pattern.compile("^<.*?>");
            Matcher m2 = pattern2.matcher(messageBody);
            if (!m2.find()) {
                messageBody = "<p>" + messageBody + "</p>";
            }

            Pattern pattern3 = Pattern.compile("</ul>\\w+</p>");
            Matcher m3 = pattern3.matcher(messageBody);
            while (m3.find()) {
                String s1 = m3.group().replaceAll("</ul>", "</ul><p>");
                messageBody = messageBody.replaceAll(m3.group(), s1);
            }
            Pattern pattern4 = Pattern.compile("</ol>\\w+</p>");
            Matcher m4 = pattern4.matcher(messageBody);
            while (m4.find()) {
                String s1 = m4.group().replaceAll("</ol>", "</ol><p>");
                messageBody = messageBody.replaceAll(m4.group(), s1);
            }
            while (messageBody.contains("<p><p>")) {
                messageBody = messageBody.replaceAll("<p><p>", "<p>");
            }
            while (messageBody.contains("</p></p>")) {
                messageBody = messageBody.replaceAll("</p></p>", "</p>");
            }
            Pattern pattern6 = Pattern.compile("</ul>\\w+<br>");
            Matcher m6 = pattern6.matcher(messageBody);
            while (m6.find()) {
                String s1 = m6.group().replaceAll("</ul>", "</ul><p>");
                String s2 = s1.replaceAll("<br>", "</p>");
                messageBody = messageBody.replaceAll(m6.group(), s2);
            }
            Pattern pattern7 = Pattern.compile("</ol>\\w+<br>");
            Matcher m7 = pattern7.matcher(messageBody);
            while (m7.find()) {
                String s1 = m7.group().replaceAll("</ol>", "</ol><p>");
                String s2 = s1.replaceAll("<br>", "</p>");
                messageBody = messageBody.replaceAll(m7.group(), s2);
            }
            while (messageBody.contains("<code><p>")) {
                messageBody = messageBody.replaceAll("<code><p>", "<code>");
            }
            while (messageBody.contains("</p></code>")) {
                messageBody = messageBody.replaceAll("</p></code>", "</code>");
            }
            while (messageBody.contains("<p><ol>")) {
                messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
            }
            while (messageBody.contains("<p><ul>")) {
                messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
            }
            while (messageBody.contains("<p><blockquote>")) {
                messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
            }
            while (messageBody.contains("<p><code>")) {
                messageBody = messageBody.replaceAll("<p><code>", "<code>");
            }
            while (messageBody.contains("<li><p>")) {
                messageBody = messageBody.replaceAll("<li><p>", "<li>");
            }
            while (messageBody.contains("</p></li>")) {
                messageBody = messageBody.replaceAll("</p></li>", "</li>");
            }
            // For the plain version, each blockquote's text gets a leading '>' and newlines become
            // <br>. Double newlines in the text that Html.fromHtml produces are then cut to single
            // ones.
            String temp = messageBody.replaceAll("<blockquote>", "<blockquote>>");
            temp = temp.replaceAll("\n", "<br>");

            // forumId and messageId must parse as integers. The title comes from the reply title
            // field.
            MessageEditEvent updatePostEvent = new MessageEditEvent("ac.UpdateMessage",
                    accountId, authToken, Integer.parseInt(forumId), Integer.parseInt(messageId), authName, titleReplyEdit.getText() != null ? titleReplyEdit.getText().toString() : "", Html.fromHtml(temp, 0).toString().replaceAll("\n\n", "\n"), messageBody);
            if (listener != null) {
                listener.onMessageReady(updatePostEvent);
            }
        }
    }

    /**
     * Confirm in edit mode. Rich mode continues asynchronously in onEditHtmlReceived. Plain mode
     * sends the input text with empty HTML; when the input is empty, the please_enter_text string
     * is sent as the body. The keyboard is hidden right away in both modes.
     */
    private void sendFromEditor(InputMethodManager im, View v) {
        if (richEditEnabled) {
            richEditor.evaluateJavascript("javascript:getInnerHTMLEditor();", (s) -> onEditHtmlReceived(s));
        } else {
            Editable ed = messageInput.getText();
            if (ed != null && !messageInput.getText().toString().equals("")) {
                Editable text = messageInput.getText();
                Objects.requireNonNull(text);
                messageBody = text.toString();
            } else {
                messageBody = getString(R.string.please_enter_text);
            }
            MessageEditEvent updatePostEvent = new MessageEditEvent("ac.UpdateMessage",
                    accountId, authToken, Integer.parseInt(forumId), Integer.parseInt(messageId), authName, titleReplyEdit.getText() != null ? titleReplyEdit.getText().toString() : "", messageBody, "");
            if (listener != null) {
                listener.onMessageReady(updatePostEvent);
            }

        }

        im.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        im.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
    }


    /**
     * Opens UserHandleDialogFragment as a child dialog, passing the handle as userHandle and this
     * fragment as its target.
     */
    private void openUserDialog(String id) {
        UserHandleDialogFragment dialog = new UserHandleDialogFragment();
        dialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        bundle.putString("userHandle", id);
        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    private void openDefaultUserDialog() {
        openUserDialog(null);
    }

    /**
     * Redraws every attachment not marked deleted. Local files show a cached or newly made
     * thumbnail, remote png, jpeg or gif images load from their href through Glide, and other
     * files show a generic icon. Each delete control opens a confirmation with request code 500
     * and the attachment in its arguments, which onButtonClick handles.
     */
    private void refreshAttachments(Context context) {
        attachBase.removeAllViews();
        Activity activity = (FragmentActivity) context;
        for (AttachFileItem attachment : item.getAttachments()) {
            if (attachment.isDeleted()) {
                continue;
            }
            ConstraintLayout attachmentLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.attachment_message_reply, null);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Configuration configuration = getResources().getConfiguration();
            // Using the height in landscape and the width in portrait keeps thumbnails sized from
            // the shorter side in both orientations.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenSize = displayMetrics.heightPixels;
            } else {
                screenSize = displayMetrics.widthPixels;
            }
            final ImageView imageView = (ImageView) attachmentLayout.findViewById(R.id.attachment_image);
            final TextView fileNameText = (TextView) attachmentLayout.findViewById(R.id.attachment_filename);
            final ImageView deleteButton = (ImageView) attachmentLayout.findViewById(R.id.attachment_delete);
            final ImageView imageViewIcon = (ImageView) attachmentLayout.findViewById(R.id.attachment_icon);
            attachmentLayout.setPadding(8, 8, 8, 8);

            // The thumbnail is a third of screenSize minus 16 px wide and 9/48 of screenSize tall;
            // 1080 gives 344 by 202 after integer division.
            imageView.setLayoutParams(new ConstraintLayout.LayoutParams(screenSize / 3 - 16, screenSize * 9 / 48));
            attachBase.addView(attachmentLayout);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    try {
                        args.putSerializable("AttachFileItem", attachment);
                    } catch (Exception e) {
                        AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
                    }

                    String filename = attachment.getPath();
                    String msg = (filename != null) ? getString(R.string.post_message_confirm_attach_file_with_name, filename)
                            : getString(R.string.post_message_confirm_attach_file);
                    new AlertDialogFragment.Builder(PostMessageFragment.this)
                            .setTitle("")
                            .setMessage(msg)
                            .setPositiveLabelRes(R.string.yes)
                            .setNegativeLabelRes(R.string.no)
                            .setParams(args)
                            .setRequestCode(500)
                            .show();
                }
            };

            if (attachment.isLocalFile()) {

                // The decoded bitmap is stored back on the attachment, so later redraws reuse it.
                // When the file id is not in MediaStore, decodeBitmap reads the full file from the
                // label URI.
                Bitmap bitmap = attachment.getBitmap();
                if (bitmap == null) {
                    String[] supportImageType = new String[]{"image/gif", "image/jpeg", "image/png", "image/tiff", "image/heic"};
                    if (Arrays.asList(supportImageType).contains(attachment.getType())) {
                        if (MediaUtils.existsInMediaStore(activity, attachment.getFileId())) {
                            bitmap = MediaUtils.getThumbnail(activity, Long.valueOf(attachment.getFileId()));
                        } else {
                            bitmap = decodeBitmap(context, Uri.parse(attachment.getLabel()));
                        }
                    }
                    attachment.setBitmap(bitmap);
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViewIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attachment_picture, null));
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageResource(R.drawable.file_attachment);
                    imageViewIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attach_file_black_24dp, null));
                }

                fileNameText.setText(attachment.getPath());
            } else {
                Drawable drawable;
                // The type icon is set first and shows until Glide puts the image from href in its
                // place.
                if ("image/png".equals(attachment.getType()) || "image/jpeg".equals(attachment.getType()) || "image/gif".equals(attachment.getType())) {
                    imageView.setImageResource(FileUtil.getFileIconResource(attachment.getType()));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attachment_picture, null);
                    Glide.with(this).load(attachment.getHref()).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.file_attachment);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attach_file_black_24dp, null);
                }
                imageViewIcon.setImageDrawable(drawable);
                fileNameText.setText(attachment.getPath());
            }
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(clickListener);

        }
    }

    /**
     * Runs the same mention detection as messageTextWatcher.onTextChanged when the cursor moves
     * without an edit. Moving into or out of an '@' word therefore updates the filter and the
     * list. It does not change the stored mention offsets.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        String msg = messageInput.getText().toString().substring(0, messageInput.getSelectionStart());
        String[] messageSplitted = msg.split("\\s+");
        String[] messageLines = msg.split("\n");
        int titleCount;
        boolean enter;
        if (messageLines.length > 0 && msg.length() > 0) {
            titleCount = messageLines[messageLines.length - 1].substring(1).split("\\s+").length;
            enter = messageLines[messageLines.length - 1].endsWith("@@");
        } else {
            titleCount = 1;
            enter = true;
        }
        if (msg.length() > 0) {

            String[] spaceLess2;
            if (((msg.substring(0, 1).equals("@")) && (messageSplitted.length <= 1)) || ((titleCount <= 1) && !enter)) {
                spaceLess2 = (msg + " ").split("@");
            } else {
                spaceLess2 = (msg + " ").split("\\s+@");
            }

            if (participantsLoaded && dataLoaded && participant) {
                if (spaceLess2.length != 0 && spaceLess2.length - 1 > this.mentionFlags.size()) {
                    for (int i = 0; i < this.mentionFlags.size(); i++) {
                        this.mentionFlags.set(i, false);
                    }
                    for (int i = this.mentionFlags.size(); i < spaceLess2.length - 1; i++) {
                        this.mentionFlags.add(false);
                    }
                    this.mentionFlags.set(this.mentionFlags.size() - 1, true);
                } else if (spaceLess2.length - 1 < this.mentionFlags.size()) {
                    for (int i = spaceLess2.length - 1; i < this.mentionFlags.size(); i++) {
                        this.mentionFlags.remove(this.mentionFlags.size() - 1);
                    }
                }
            }

            if (!this.mentionFlags.isEmpty() && this.mentionFlags.get(this.mentionFlags.size() - 1)) {
                if (participantAdapter != null) {
                    String[] prevSpaceLess2;
                    int spaceWordLength;

                    if (spaceLess2.length != 0) {

                        if ((msg.substring(0, 1).equals("@")) && (messageSplitted.length <= 1)) {
                            mentionQuery = msg.substring(1);
                        } else if (messageLines.length > 0 && messageLines[messageLines.length - 1].length() > 1
                                && titleCount <= 1 && !enter) {
                            if (!messageLines[messageLines.length - 1].startsWith(" ") && !messageLines[messageLines.length - 1].startsWith("\u3000")) {
                                mentionQuery = messageLines[messageLines.length - 1].substring(1);
                            } else {
                                mentionQuery = messageLines[messageLines.length - 1].substring(2);
                            }
                        } else {
                            mentionQuery = spaceLess2[spaceLess2.length - 1].substring(0, spaceLess2[spaceLess2.length - 1].length() - 1);
                        }

                        prevSpaceLess2 = mentionQuery.split("\\s+");
                        String[] spaceLess3 = spaceLess2[spaceLess2.length - 1].split("\\s+");
                        int wordLength = 0;
                        for (int i = 0; i < spaceLess3.length; i++) {
                            wordLength += spaceLess3[i].length();
                        }
                        spaceWordLength = spaceLess2[spaceLess2.length - 1].length() - wordLength;

                        if (prevSpaceLess2.length == 1 && spaceWordLength == 1) {
                            participantAdapter.getFilter().filter(mentionQuery);
                        } else {
                            participantAdapter.getFilter().filter("/@;.,");
                        }
                    } else {
                        prevSpaceLess2 = null;
                        spaceWordLength = 0;
                    }

                    if (messageLines.length > 0 && messageSplitted[messageSplitted.length - 1].substring(0, 1).equals("@")
                            && !msg.endsWith("\n") && !msg.endsWith(" ") && !msg.endsWith("\u3000")) {
                        userRecycler.setVisibility(View.VISIBLE);
                    } else {
                        userRecycler.setVisibility(View.GONE);
                    }

                    int screenDisplaySize = getContext().getResources().getDisplayMetrics().heightPixels;
                    int cursorLocation = messageInput.getSelectionStart();
                    String[] querySplitted = prevSpaceLess2;
                    int spaceCount = spaceWordLength;

                    messageInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            messageInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            adjustMentionScroll(cursorLocation, screenDisplaySize, msg, messageSplitted, querySplitted, spaceCount);
                        }
                    });

                }
            } else {
                userRecycler.setVisibility(View.GONE);
            }

        } else {
            userRecycler.setVisibility(View.GONE);

        }
        // Cleared each time, so the next call rebuilds the flags from the text.
        this.mentionFlags.clear();
    }


    /**
     * Receives the PostMsgLoadTask result. Every outcome ends by sending what 3, which dismisses
     * the loading dialog when one is held.
     */
    private class ItemLoadCallback implements PostMsgLoadTask.PostMsgListener {
        private MessageHandler messageHandler = new MessageHandler(PostMessageFragment.this);

        @Override
        public void onLoadStarted() {
            // The listener's onDraftStored is called when the load starts.
            if (listener != null) {
                listener.onDraftStored();
            }
        }

        @Override
        public void onMessageLoaded(PostMsgItem postMsgItem) {
            // When onCreateView already loaded an item, the fetched message is not used. Otherwise
            // sendReplyMessage builds a new reply item from it, with the forum title, or a single
            // space when there is none, as the forum name.
            if (pendingSettings) {
                messageHandler.sendEmptyMessage(3);
            } else {
                String forumTitle = forumItem.getTitle();
                String replyTo = forumTitle == null ? " " : forumTitle;
                sendReplyMessage(messageHandler, courseCode, forumId, messageId, replyTo, postMsgItem);
                messageHandler.sendEmptyMessage(3);
            }
        }

        /**
         * A cancelled load opens the user handle dialog with no handle. A failed load shows the
         * setting error dialog with request code 300.
         */
        @Override
        public void onLoadCancelled() {
            openDefaultUserDialog();
            messageHandler.sendEmptyMessage(3);
        }

        @Override
        public void onLoadError(Exception ex) {
            showSettingErrorDialog();
            messageHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Applies results to the fragment's views on the looper of the thread that created it.
     * ItemLoadCallback is built in onCreateView, so that is the UI thread. what 1 shows the string
     * resource in arg1, 3 dismisses loadingDialog, 4 sets the title and refocuses, and 5 loads
     * quoted text into the body. Other values fall to default and are ignored.
     */
    private static class MessageHandler extends Handler {
        private LoadingDialogFragment loadingDialog;
        private PostMessageFragment fragment;

        private MessageHandler(PostMessageFragment fragment) {
            this.fragment = fragment;
            fragment.getFragmentManager();
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    Fragment owner = fragment;
                    // The message is shown only while the fragment is added and its activity is
                    // active.
                    if (owner != null && owner.isAdded() && CampusUtils.isActivityActive(fragment.getActivity())) {
                        CampusUtils.showMessage(fragment.getActivity(), fragment.getActivity().getString(msg.arg1));
                    }
                    break;

                case 3:
                    DialogFragment dialog = loadingDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        loadingDialog = null;
                    }
                    break;

                case 4:
                    fragment.titleInput.setText((String) msg.obj);
                    fragment.focusInputs();
                    break;

                // Quoted text is not written in edit mode. In rich mode it is URL-encoded for
                // RE.setHtml. In plain mode it is set directly, and suppressHighlight stops
                // onLoadedData from writing over it.
                case 5:
                    fragment.reservedText.setVisibility(View.GONE);
                    if (fragment.richEditEnabled) {
                        if (!fragment.isEditMode) {
                            String htReservedText = URLEncoder.encode((String) msg.obj);
                            fragment.richEditor.evaluateJavascript("javascript:RE.setHtml('" + htReservedText + "');", (s) -> {
                            });
                        }
                    } else if (!fragment.isEditMode) {
                        fragment.messageInput.setText((String) msg.obj);
                        fragment.messageInput.setSelection(fragment.messageInput.getText().length());
                        suppressHighlight = true;
                    }
                    fragment.focusInputs();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * With mPostitive true it only rebuilds messageBody for plain mode; with false it also
     * validates and sends. mentionNames is first deduplicated in place, keeping the first
     * occurrence of each name.
     */
    public void sendMessageNow(boolean mPostitive) {
        ArrayList<String> tempArr = new ArrayList<>();
        Iterator<String> iterator = mentionNames.iterator();

        while (iterator.hasNext()) {
            String value = iterator.next();
            if (tempArr.contains(value)) {
                iterator.remove();
            } else {
                tempArr.add(value);
            }
        }

        if (!richEditEnabled) {
            messageBody = messageInput.getText().toString();
            for (int i = 0; i < tempArr.size(); i++) {
                if (messageBody.contains(tempArr.get(i))) {
                    // Every "@" + participant name not followed by a letter or digit gets
                    // markSeparator after it: "hi @Ann" becomes "hi @Ann" + separator. The rich
                    // path builds its separators from </mark> instead.
                    messageBody = messageBody.replaceAll("@" + Pattern.quote(tempArr.get(i)) + "(?![\\p{L}\\p{N}])", "$0" + markSeparator);
                }
            }
        }

        // Sending needs valid input. When a reservation exists, a dialog with request code 700
        // first asks whether to post now, and a yes sends through onButtonClick. The keyboard is
        // hidden even when validation fails.
        if (!mPostitive) {

            if (validateInputs()) {

                if (reservedDate != null && !reservedDate.equals("")) {
                    new AlertDialogFragment.Builder(PostMessageFragment.this)
                            .setTitle("")
                            .setMessageRes(R.string.post_message_confirm_post_reserved_immediate)
                            .setPositiveLabelRes(R.string.yes)
                            .setNegativeLabelRes(R.string.no)
                            .setRequestCode(700)
                            .show();
                } else {
                    FAUtil.logScreenName(getActivity(), "MessageSend");
                    FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_send");
                    saveMessage(getActivity(), false, scheduleOption);
                }

            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(richEditor.getWindowToken(), 0);
        }

    }

    /**
     * The flag sits in an array so validateBodyText can write it. In rich mode, the editor's
     * current HTML is checked as text before this method returns.
     */
    public boolean validateInputs() {
        boolean[] valid = {true};
        if (!richEditEnabled) {
            String inputText = messageInput.getText().toString();
            if (StringUtil.isBlankFullWidth(inputText)) {
                messageInput.setError(getString(R.string.post_message_err_empty_body));
                valid[0] = false;
            }
        } else {
            String html = richEditor.getHtml();
            validateBodyText(valid, html == null ? "" : Html.fromHtml(html, 0).toString().trim());
        }

        return valid[0];
    }

    /**
     * Builds a new reply item from the loaded message and posts UI updates to messageHandler. The
     * title sent is the reply title field's text when that field is shown and not empty, otherwise
     * the source title, followed by the quoted selected messages. The item gets the account,
     * course, forum and reply target ids, is not a draft and has no reservation.
     */
    private void sendReplyMessage(MessageHandler messageHandler, String cid, String fid, String mid, String replyTo, PostMsgItem postMsgItem) {

        try {
            this.item = new PostMsgItem();
            boolean hasMessageId = StringUtil.isNotEmpty(mid) && !mid.equals("0");

            PostMsgItem sourceItem;
            if (postMsgItem == null) {
                sourceItem = new PostMsgItem();
            } else {
                sourceItem = postMsgItem;
            }

            messageHandler.sendMessage(messageHandler.obtainMessage(6, replyTo));

            if (titleReplyEdit.getVisibility() == View.VISIBLE && !titleReplyEdit.getText().toString().equals("")) {

                messageHandler.sendMessage(messageHandler.obtainMessage(4, StringUtil.nullToEmpty(titleReplyEdit.getText().toString(), hasMessageId)));

            } else {

                AppLog.debug("DEV - replyMsg: " + sourceItem.getTitle());
                messageHandler.sendMessage(messageHandler.obtainMessage(4, StringUtil.nullToEmpty(sourceItem.getTitle(), hasMessageId)));

            }

            // Each line of each selected message becomes a "> " line, so "a\nb" gives "> a\n>
            // b\n".
            if (selectedMessages != null && selectedMessages.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                Iterator<String> iterator = selectedMessages.iterator();
                while (iterator.hasNext()) {
                    String query = iterator.next();
                    String[] lines = query.split("\n");
                    for (String line : lines) {
                        stringBuilder.append("> ");
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                }
                messageHandler.sendMessage(messageHandler.obtainMessage(5, stringBuilder.toString()));
            } else {
                messageHandler.sendMessage(messageHandler.obtainMessage(5, ""));
            }

            item.setAccountId(accountItem.getName());
            item.setAuthToken(accountItem.getAuthToken());
            item.setCid(cid);
            item.setFid(fid);
            item.setForumname(replyTo);
            // A null messageId gives replyTo "-1".
            if (messageId == null) {
                item.setReplyTo("-1");
            } else {
                item.setReplyTo(messageId);
            }

            item.setDraft(false);
            item.setReserveStatus(MessageReserveStatus.NONE.getStatusAsString());
            item.setReserveDate(null);
            messageHandler.sendEmptyMessage(3);


        } catch (Exception ex) {

            // Any failure is logged, the loading dialog is dismissed, and server_connection_failed
            // is shown through what 1.
            if (item == null) {
                AppLog.error(ex.getMessage(), ex);
            } else {
                AppLog.error(ex.getMessage() + item.toString(), ex);
            }

            messageHandler.sendEmptyMessage(3);
            messageHandler.sendMessage(messageHandler.obtainMessage(1, R.string.server_connection_failed, 0));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Does nothing while offline. Otherwise it reports a rejected attachment once and refocuses
     * the inputs. When an in-app LANGUAGE preference is set and differs from the default locale's
     * language, it also saves a draft.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (NetworkStatus.isOffline(getContext(), true)) {
            return;
        }

        FAUtil.logScreenName(getActivity(), "DiscussionMessage");

        if (unsupportedExtension) {
            unsupportedExtension = false;
            new AlertDialogFragment.Builder(PostMessageFragment.this)
                    .setTitle("")
                    .setMessageRes(R.string.post_message_unsupport_attach_file)
                    .setPositiveLabelRes(R.string.yes)
                    .show();
        } else if (fileTooBig) {
            fileTooBig = false;
            // Sizes are shown in MiB: 3145728 bytes gives 3.0 against a limit of 2097152 bytes,
            // which gives 2.0.
            double maxFileSize = forumItem.getMaxFileSize() / 1048576.0;
            double attachFileSize = fileSize / 1048576.0;
            String msg = getString(R.string.post_message_sizeover_attach_file, attachFileSize, maxFileSize);
            new AlertDialogFragment.Builder(PostMessageFragment.this).setTitle("").setMessage(msg).setPositiveLabelRes(R.string.yes).show();
        }


        focusInputs();
        String locale = Locale.getDefault().getLanguage();
        String inAppLanguage = defaultPrefs.getString("LANGUAGE", "");
        if (!inAppLanguage.isEmpty() && !locale.equals(inAppLanguage)) {
            saveMessage(getActivity(), true, scheduleOption);
        }
    }

    /**
     * The single entry point for drafts, scheduled saves and sends; isPosting blocks a second call
     * until the PostMessageReceiver callback. It fills a missing replyTo and sid, chooses the
     * title and rebuilds messageBody. The body then reaches the item directly in plain mode, or
     * after the editor HTML is fetched in rich mode, and a worker thread saves it.
     */
    public void saveOrSendMessage(Context context, boolean savedAsDraft, boolean postMessage, int scheduleOption) {

        AppLog.debug("DEV - saveAsDraft: " + savedAsDraft);
        AppLog.debug("DEV - postMessage: " + postMessage);

        if (isPosting) {
            return;
        }

        isPosting = true;

        if (item == null) {
            item = new PostMsgItem();
        }


        // An empty replyTo becomes "-1". A null or empty sid is built from the account id and the
        // forum id.
        if ("".equals(item.getReplyTo())) {
            item.setReplyTo("-1");
        }

        if ("".equals(item.getSid()) || item.getSid() == null) {
            item.setSid(MessageService.buildSid(item.getAccountId(), item.getFid()));
        }

        item.setSaveAsDraft(savedAsDraft);
        // Title rule: a reply title field that is shown and not empty wins, with invalid XML
        // characters removed. Otherwise a send reuses originalTitle and a draft gets an empty
        // title.
        if (titleReplyEdit.getVisibility() == View.VISIBLE && !titleReplyEdit.getText().toString().equals("")) {

            item.setTitle(StringUtil.removeInvalidXmlChars(titleReplyEdit.getText().toString()));

        } else if (!savedAsDraft) {
            item.setTitle(originalTitle);
        } else {
            item.setTitle("");
        }

        sendMessageNow(true);

        // The rich route is taken when richEditEnabled is set, or when the rich editor is visible
        // and the plain input is gone.
        if (richEditEnabled) {

            fetchHtmlThenSave(context, savedAsDraft, postMessage);

        } else if (richEditor.getVisibility() == View.VISIBLE && messageInput.getVisibility() == View.GONE) {

            fetchHtmlThenSave(context, savedAsDraft, postMessage);

        } else {
            item.setBody(StringUtil.removeInvalidXmlChars(messageBody));
            // The plain body keeps the markSeparator characters that sendMessageNow added after
            // mentions.
            new SaveDraftThread(this, context, postMessage, scheduleOption, savedAsDraft).start();
        }

    }

    /**
     * Reads the editor HTML and continues in onRichHtmlForSave when the editor's callback delivers
     * it.
     */
    private void fetchHtmlThenSave(Context context, boolean savedAsDraft, boolean postMessage) {
        richEditor.evaluateJavascript("javascript:getInnerHTMLEditor();", (s) -> onRichHtmlForSave(context, postMessage, savedAsDraft, s));
    }

    /**
     * Normalizes the HTML the way onEditHtmlReceived does and stores it as htmlContent. It also
     * stores a plain-text body in which quotes start with '>', then starts RichTextSaveThread. An
     * empty result skips the save.
     */
    private void onRichHtmlForSave(Context context, boolean postMessage, boolean savedAsDraft, String s) {
        if (!StringUtil.isEmpty(s)) {
            messageBody = HtmlUtils.unescape(s.substring(1, s.length() - 1)).toString();
            messageBody = messageBody.replaceAll("<div>", "<p>");
            messageBody = messageBody.replaceAll("</div>", "</p>");
            messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
            messageBody = messageBody.replaceAll("<p><code>", "<code>");
            messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
            messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
            messageBody = messageBody.replaceAll("</p></p>", "</p>");
            messageBody = messageBody.replaceAll("\u200d", "");
            messageBody = messageBody.replaceAll("<mark>", "");
            messageBody = messageBody.replaceAll("</mark>", markSeparator);
            messageBody = messageBody.replaceAll("<span>", "");
            messageBody = messageBody.replaceAll("</span>", "");
            messageBody = messageBody.replaceAll("<strike", "<del");
            messageBody = messageBody.replaceAll("</strike>", "</del>");
            messageBody = messageBody.replaceAll("</code></p>", "</code>");
            messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
            messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
            messageBody = messageBody.replaceAll("</ol></p>", "</ol>");
            messageBody = messageBody.replaceAll("<br>", "");
            while (messageBody.contains("</p></p>")) {
                messageBody = messageBody.replaceAll("</p></p>", "</p>");
            }
            while (messageBody.contains("</code></p>")) {
                messageBody = messageBody.replaceAll("</code></p>", "</code>");
            }
            while (messageBody.contains("</blockquote></p>")) {
                messageBody = messageBody.replaceAll("</blockquote></p>", "</blockquote>");
            }
            while (messageBody.contains("</ul></p>")) {
                messageBody = messageBody.replaceAll("</ul></p>", "</ul>");
            }
            while (messageBody.contains("</ol></p>")) {
                messageBody = messageBody.replaceAll("</ol></p>", "</ol>");
            }
            while (messageBody.contains("</ol><b>")) {
                messageBody = messageBody.replaceAll("</ol><b>", "</ol><p><b>");
            }
            while (messageBody.contains("</ul><b>")) {
                messageBody = messageBody.replaceAll("</ul><b>", "</ul><p><b>");
            }
            while (messageBody.contains("</ol><i>")) {
                messageBody = messageBody.replaceAll("</ol><i>", "</ol><p><i>");
            }
            while (messageBody.contains("</ul><i>")) {
                messageBody = messageBody.replaceAll("</ul><i>", "</ul><p><i>");
            }
            while (messageBody.contains("</ol><del>")) {
                messageBody = messageBody.replaceAll("</ol><del>", "</ol><p><del>");
            }
            while (messageBody.contains("</ul><del>")) {
                messageBody = messageBody.replaceAll("</ul><del>", "</ul><p><del>");
            }
            Pattern pattern2 = Pattern.compile("^<.*?>");
            Matcher m2 = pattern2.matcher(messageBody);
            if (!m2.find()) {
                messageBody = "<p>" + messageBody + "</p>";
            }

            Pattern pattern3 = Pattern.compile("</ul>\\w+</p>");
            Matcher m3 = pattern3.matcher(messageBody);
            while (m3.find()) {
                String s1 = m3.group().replaceAll("</ul>", "</ul><p>");
                messageBody = messageBody.replaceAll(m3.group(), s1);
            }
            Pattern pattern4 = Pattern.compile("</ol>\\w+</p>");
            Matcher m4 = pattern4.matcher(messageBody);
            while (m4.find()) {
                String s1 = m4.group().replaceAll("</ol>", "</ol><p>");
                messageBody = messageBody.replaceAll(m4.group(), s1);
            }
            while (messageBody.contains("<p><p>")) {
                messageBody = messageBody.replaceAll("<p><p>", "<p>");
            }
            while (messageBody.contains("</p></p>")) {
                messageBody = messageBody.replaceAll("</p></p>", "</p>");
            }
            Pattern pattern6 = Pattern.compile("</ul>\\w+<br>");
            Matcher m6 = pattern6.matcher(messageBody);
            while (m6.find()) {
                String s1 = m6.group().replaceAll("</ul>", "</ul><p>");
                String s2 = s1.replaceAll("<br>", "</p>");
                messageBody = messageBody.replaceAll(m6.group(), s2);
            }
            Pattern pattern7 = Pattern.compile("</ol>\\w+<br>");
            Matcher m7 = pattern7.matcher(messageBody);
            while (m7.find()) {
                String s1 = m7.group().replaceAll("</ol>", "</ol><p>");
                String s2 = s1.replaceAll("<br>", "</p>");
                messageBody = messageBody.replaceAll(m7.group(), s2);
            }
            while (messageBody.contains("<code><p>")) {
                messageBody = messageBody.replaceAll("<code><p>", "<code>");
            }
            while (messageBody.contains("</p></code>")) {
                messageBody = messageBody.replaceAll("</p></code>", "</code>");
            }
            while (messageBody.contains("<p><ol>")) {
                messageBody = messageBody.replaceAll("<p><ol>", "<ol>");
            }
            while (messageBody.contains("<p><ul>")) {
                messageBody = messageBody.replaceAll("<p><ul>", "<ul>");
            }
            while (messageBody.contains("<p><blockquote>")) {
                messageBody = messageBody.replaceAll("<p><blockquote>", "<blockquote>");
            }
            while (messageBody.contains("<p><code>")) {
                messageBody = messageBody.replaceAll("<p><code>", "<code>");
            }
            while (messageBody.contains("<li><p>")) {
                messageBody = messageBody.replaceAll("<li><p>", "<li>");
            }
            while (messageBody.contains("</p></li>")) {
                messageBody = messageBody.replaceAll("</p></li>", "</li>");
            }
            item.setHtmlContent(messageBody);
            String temp = messageBody.replaceAll("<blockquote>", "<blockquote>>").replaceAll("\n", "<br>");
            item.setBody(Html.fromHtml(temp, 0).toString().replaceAll("\n\n", "\n"));
            new RichTextSaveThread(this, context, postMessage, savedAsDraft).start();
        }
    }

    /**
     * Hides the keyboard and, when the title or body has content, asks for confirmation with
     * request code 200. A yes saves through saveMessage as a draft with the current
     * scheduleOption; the schedule flag only changes the question text. With nothing entered, a
     * toast is shown instead.
     */
    public void confirmDraftOrSchedule(boolean schedule) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        int message;

        if (schedule) {
            message = R.string.post_reserved_message;
        } else {
            message = R.string.post_message_confirm_draft;
        }

        if (hasContent()) {

            new AlertDialogFragment.Builder(PostMessageFragment.this)
                    .setTitle("")
                    .setMessageRes(message)
                    .setPositiveLabelRes(R.string.yes)
                    .setNegativeLabelRes(R.string.no)
                    .setRequestCode(200)
                    .show();
            return;
        }
        CampusUtils.showToast(getContext(), R.string.post_message_err_empty_body_or_title);

    }

    /**
     * Called when the error dialog closes; retries the detail fetch.
     */
    public void onDismiss() {
        refreshMessageData();
    }

    /**
     * No on request 300 reports onSaveFinished(false). No on the retry dialog, request 600, saves
     * the content as a draft instead. The keyboard is hidden for every request code.
     */
    @Override
    public void onNegativeClick(int requestCode, Bundle args) {
        if (!isDetached() && getActivity() != null) {
            if (requestCode == 300) {
                if (listener != null) {
                    listener.onSaveFinished(false);
                }
            } else if (requestCode == 600) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_save_draft");
                saveMessage(getActivity(), true, scheduleOption);
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles positive answers by request code: 200 saves a draft; 100, 600 and 700 send; 300
     * reports onSaveFinished(false); 500 deletes the attachment in args. Nothing happens once the
     * fragment is detached.
     */
    @Override
    public void onButtonClick(int requestCode, int which, Bundle args) {

        if (isDetached() || getActivity() == null) {
            return;
        }

        if (requestCode == 200) {
            FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_save_draft");
            saveMessage(getActivity(), true, scheduleOption);
        } else if (requestCode != 100 && requestCode != 600 && requestCode != 700) {
            if (requestCode == 300) {
                if (listener != null) {
                    listener.onSaveFinished(false);
                }
            } else if (requestCode == 500) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_delete_attachment");
                // The bitmap is recycled. A remote attachment is then only flagged deleted and
                // stays in the list, while a local one is removed from the list.
                AttachFileItem attachItem = (AttachFileItem) args.getSerializable("AttachFileItem");
                Bitmap bitmap = attachItem.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (!attachItem.isLocalFile()) {
                    attachItem.setDeleted(true);
                } else {
                    item.getAttachments().remove(attachItem);
                }
                refreshAttachments(getActivity());
            }
        } else {
            FAUtil.logScreenName(getActivity(), "MessageSend");
            FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.ACTION, "discussionmessage_send");
            saveMessage(getActivity(), false, scheduleOption);
        }
    }

    @Override
    public void onCallbackResult(String result) {
    }

    @Override
    public void onInitialLoad(boolean isReady) {
    }

    /**
     * Only logs. Request code 1 comes from launchCamera, and a first result of 0 is
     * PERMISSION_GRANTED. Granting does not start the camera from here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                AppLog.infoTagged(PostMessageFragment.class, "CAMERA and WRITE_EXTERNAL_STORAGE are permitted.");
            } else {
                AppLog.infoTagged(PostMessageFragment.class, "CAMERA and WRITE_EXTERNAL_STORAGE are not permitted.");
            }
        }

        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == 0) {
            AppLog.infoTagged(PostMessageFragment.class, "READ_EXTERNAL_STORAGE is permitted");
        }
    }

    /**
     * Schedules the send for tomorrow at 09:00 +09:00, written as year-month-dayT09:00:00+09:00
     * with month and day unpadded, so month 3 and day 5 appear as 3 and 5. Validation must pass
     * first, and the save then goes through the draft confirmation.
     */
    @Override
    public void onTomorrowSelected() {
        if (validateInputs()) {

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            Date time = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
            String timeZone = simpleDateFormat.format(time);
            timeZone.substring(0, 3);
            timeZone.substring(3);
            int month = calendar.get(Calendar.MONTH);
            month = month + 1;
            scheduleOption = 1;
            scheduleDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DATE) + "T09:00:00+09:00";
            FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
            confirmDraftOrSchedule(true);
        }
    }

    /**
     * Same as onTomorrowSelected, but for the next Monday at 09:00 +09:00.
     */
    @Override
    public void onNextMondaySelected() {
        if (validateInputs()) {

            Calendar calendar = Calendar.getInstance();
            // The loop stops at the first Monday counting from today, so on a Monday it stays on
            // today.
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendar.add(Calendar.DATE, 1);
            }
            Date time = calendar.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
            String timeZone = simpleDateFormat.format(time);
            timeZone.substring(0, 3);
            timeZone.substring(3);
            int month = calendar.get(Calendar.MONTH);
            month = month + 1;
            scheduleOption = 1;
            scheduleDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DATE) + "T09:00:00+09:00";
            FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
            confirmDraftOrSchedule(true);
        }
    }

    /**
     * A custom time opens ReservationDialogFragment preset with reservedDate. The chosen time
     * comes back in onReservationSelected.
     */
    @Override
    public void onCustomTimeSelected() {
        showScheduleDialog();
    }

    private void showScheduleDialog() {
        ReservationDialogFragment reservationDialogFragment = ReservationDialogFragment.newInstance(reservedDate);
        reservationDialogFragment.setCallback(PostMessageFragment.this);
        reservationDialogFragment.show(requireActivity().getSupportFragmentManager(), "MessageScheduleDialog");
    }

    /**
     * Only a successful file picker result with data adds an attachment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK && data != null) {
            addAttachmentFromIntent(data);
        }
    }

    /**
     * Decodes the whole file behind the uri at full size. An IOException gives null, and the
     * attachment then shows the generic file icon.
     */
    private Bitmap decodeBitmap(Context context, Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            parcelFileDescriptor.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the body (the editor HTML in rich mode, otherwise the input text), the title field
     * under "title", the ids and flags that onCreate restores, and the item under MsgItem. If
     * serializing the item throws, the error is logged and the item is left out.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        b.putString("title", titleInput.getText().toString());
        if (richEditEnabled) {
            if (richEditor.getHtml() != null) {
                b.putString("body", richEditor.getHtml());
            } else if (messageInput.getText() != null) {
                b.putString("body", messageInput.getText().toString());
            }
        } else {
            b.putString("body", messageInput.getText().toString());
        }

        b.putString("accountId", accountItem.getName());
        b.putString("authToken", accountItem.getAuthToken());
        b.putString("mMid", messageId);
        b.putString("authAvatar", authAvatar);
        b.putString("mFid", forumId);
        b.putString("mCid", courseCode);
        b.putBoolean("reply", reply);
        b.putBoolean("isEdit", isEditMode);
        b.putString("content", content);
        b.putString("authName", authName);
        b.putString("originalTitle", originalTitle);
        b.putBoolean("editHtmlContentNull", editHtmlContentNull);
        b.putInt("positionEdited", positionEdited);

        try {
            b.putSerializable("MsgItem", item);
        } catch (Exception e) {
            AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
        }
    }

    /**
     * A new PostMessageReceiver is made on every start, and saves begun after that report to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerPostReceiver();
    }

    /**
     * Hides the keyboard, starts the participant load and observes the view model: detail data
     * goes to onLoadedData, errors go to handleFetchError. Both observers use the fragment as
     * their lifecycle owner.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        Objects.requireNonNull(context);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View fragmentView = getView();
        Objects.requireNonNull(fragmentView);
        imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);

        loadParticipants();

        viewModel.detailData.observe(PostMessageFragment.this, result -> onLoadedData(imm, result));
        viewModel.errorLiveData.observe(PostMessageFragment.this, error -> handleFetchError(error));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * For a custom reservation, scheduleDate takes the date exactly as the dialog gives it.
     */
    @Override
    public void onReservationSelected(String reservedDate) {
        if (validateInputs()) {
            scheduleOption = 1;
            scheduleDate = reservedDate;
            FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionMessage, FAUtil.EventAction.TAP, "discussionmessage_draft");
            confirmDraftOrSchedule(true);
        }
    }


    /**
     * Used on the rich editor. Any focus change hides the participant list and the tag button, and
     * gaining focus shows the tag button again.
     */
    public static class FocusToggleListener implements View.OnFocusChangeListener {
        PostMessageFragment pf;

        FocusToggleListener(PostMessageFragment p) {
            pf = p;
        }

        @Override
        public void onFocusChange(View view, boolean b) {
            pf.showMentionList = false;
            pf.userRecycler.setVisibility(View.GONE);
            pf.tagButton.setVisibility(View.GONE);
            if (b == true) {
                pf.tagButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used on the plain input. It applies the same tag button rule but leaves the participant list
     * as it is.
     */
    public static class SecondFocusToggleListener implements View.OnFocusChangeListener {
        PostMessageFragment pf;

        SecondFocusToggleListener(PostMessageFragment p) {
            pf = p;
        }

        @Override
        public void onFocusChange(View view, boolean b) {

            pf.tagButton.setVisibility(View.GONE);
            if (b == true) {
                pf.tagButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The account id and token are URI-encoded; forum_id and course_code are appended unchanged.
     * Example: account "a b", token t, forum 5 and course 7 give
     * .../course/participants?u=a%20b&a=t&forum_id=5&course_code=7.
     */
    public String buildParticipantsUrl() {
        String mConnectionUrl = CampusUtils.aircampUrl + "/course/participants?";
        String withUser = mConnectionUrl + "u=" + Uri.encode(accountId);
        String withToken = withUser + "&a=" + Uri.encode(authToken);
        String withForum = withToken + "&forum_id=" + forumId;
        return withForum + "&course_code=" + courseCode;
    }


    /**
     * Handles the participants response, and turns a tap on a participant into a mention in
     * whichever editor is active.
     */
    class ParticipantsCallback implements JsonLoadTask.JsonLoadListener {

        /**
         * Inserts the chosen participant as a mention. The not_applicable entry is ignored.
         */
        private void onParticipantClick(View v, int position) {
            MediaItem member = participantAdapter.getItem(position);
            if (richEditEnabled) {
                if (member != null && !member.getTitle().equals(requireContext().getResources().getString(
                        R.string.not_applicable))) {
                    // In rich mode the name is HTML-encoded, which also turns quote characters
                    // into entities, and backslashes are doubled before the markup goes into the
                    // single-quoted insertTextAtCaret argument. The inserted markup is
                    // markSeparator, a <mark> holding @name, and a non-breaking space.
                    String safeName = TextUtils.htmlEncode(member.getTitle());
                    String raw = markSeparator + "<mark>@" + safeName + "</mark>&nbsp;";
                    richEditor.evaluateJavascript("javascript:insertTextAtCaret('" + raw.replace("\\", "\\\\") + "');", (s) -> {
                    });
                    showMentionList = false;
                    mentionQuery = "";
                    participantAdapter.getFilter().filter(mentionQuery);
                }

            } else {

                messageInput.clearComposingText();
                if (member != null && !member.getTitle().equals(requireContext().getResources().getString(
                        R.string.not_applicable))) {
                    // Plain mode replaces the typed query with the name and a space and records
                    // the mention. Example: with "hi @An" and the cursor at 6, the start is 6 - 2
                    // - 1 = 3, the text becomes "hi @Ann " with the cursor at 8, and the end is 7.
                    mentionStarts.add(messageInput.getSelectionStart() - mentionQuery.length() - 1);
                    messageInput.getText().replace(messageInput.getSelectionStart() - mentionQuery.length(), messageInput.getSelectionEnd(), member.getTitle() + " ");

                    mentionEnds.add(messageInput.getSelectionEnd() - 1);
                    int lastListPos = mentionStarts.get(mentionStarts.size() - 1);
                    Spannable wordtoSpan = new SpannableString(messageInput.getText().toString());
                    for (int i = 0; i < mentionStarts.size(); i++) {
                        // After onTextChanged has shifted spans, mentions that start after the new
                        // one move back by one. spanAdded then puts the cursor one past the new
                        // mention's end instead of at the end of the text.
                        if (spanShifted) {
                            for (int j = 0; j < mentionStarts.size() - 1; j++) {
                                if (mentionStarts.get(j) > lastListPos) {
                                    mentionStarts.set(j, mentionStarts.get(j) - 1);
                                    mentionEnds.set(j, mentionEnds.get(j) - 1);
                                }
                            }
                            spanShifted = false;
                            spanAdded = true;
                        }
                        try {
                            wordtoSpan.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            wordtoSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } catch (Exception e) {
                            AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
                        }
                    }
                    if (spanAdded) {
                        cursorPos = mentionEnds.get(mentionEnds.size() - 1) + 1;
                    }

                    // messageBody is rebuilt before setText, and setText itself fires
                    // messageTextWatcher.
                    sendMessageNow(true);

                    messageInput.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                    if (spanAdded) {
                        messageInput.setSelection(cursorPos);
                        spanAdded = false;
                    } else {
                        messageInput.setSelection(messageInput.getText().length());
                    }
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(messageInput, 0);
            }
            userRecycler.setVisibility(View.GONE);
        }

        @Override
        public void onRequestStart() {
            if (getActivity() instanceof DiscussionActivity) {
                ((DiscussionActivity) getActivity()).showLoadingProgress();
            } else if (getActivity() instanceof NotificationActivity) {
                ((NotificationActivity) getActivity()).showLoading();
            }
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onResult(Map<String, Object> mapResult) {

            // Parses the members, builds the adapter and the name list used for separators, wires
            // item clicks and the selection callback, and marks participants as loaded. It ends by
            // calling refreshMessageData, so the detail load and onLoadedData follow only a
            // successful participant response.
            CampusUtils.hideProgress((AppCompatActivity) getActivity());
            JSONObject object = (JSONObject) mapResult.get("json");
            try {

                if (appContext != null) {
                    participantList = JsonParser.parseMembers(object);
                    userRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                    participantAdapter = new DiscussionTagUserAdapter(appContext, participantList);
                    for (int i = 0; i < participantList.size(); i++) {
                        mentionNames.add(participantList.get(i).getTitle());
                    }
                }

                participantAdapter.setOnItemClickListener((v, position) -> onParticipantClick(v, position));

                participantAdapter.setOnSelectionListener(new DiscussionTagUserAdapter.OnSelectionListener() {
                    @Override
                    public void onSelectionChanged(int selectCnt) {
                        // The list area is hidden when the filter matches no one.
                        if (selectCnt == 0) {
                            recyclerLayout.setVisibility(View.GONE);
                        } else {
                            recyclerLayout.setVisibility(View.VISIBLE);
                        }

                    }
                });
                userRecycler.setAdapter(participantAdapter);
                participantsLoaded = true;
                // If the detail data has already arrived, the layout is revealed here; otherwise
                // onLoadedData reveals it.
                if (participantsLoaded && dataLoaded) {
                    loadingView.setVisibility(View.GONE);
                    showDataLayout.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleInput, InputMethodManager.SHOW_IMPLICIT);
                    imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);

                }
                if (getActivity() instanceof DiscussionActivity) {
                    ((DiscussionActivity) getActivity()).hideLoadingProgress();
                } else if (getActivity() instanceof NotificationActivity) {
                    ((NotificationActivity) getActivity()).onParticipantsLoaded();
                }
                refreshMessageData();
            } catch (JSONException e) {
                AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
            }
        }

        @Override
        public void onWorkStart() {
        }

        /**
         * On failure the layout is revealed without participants and without starting the detail
         * fetch, and the response code is recorded as an event.
         */
        @Override
        public void onError(Exception ex, Integer responseCode) {

            loadingView.setVisibility(View.GONE);
            showDataLayout.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleInput, InputMethodManager.SHOW_IMPLICIT);
            imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);

            FAUtil.logSelectContent(FAUtil.EventCategory.PostMessage, FAUtil.EventAction.GET, "GetTagUser API response code error: " + participantLoader.getResponseCode());

        }

        /**
         * On a timeout the shared error dialog is shown, unless the fragment has no context, the
         * dialog does not exist or DialogPrefs reports one already showing.
         */
        @Override
        public void onTimeout() {
            if (getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
                errorDialog.show(getChildFragmentManager(), "");
            }
        }
    }

    /**
     * Always passes postMessage as true, so the save threads show the sending dialog.
     */
    public void saveMessage(Context context, boolean savedAsDraft, int scheduleOption) {
        saveOrSendMessage(context, savedAsDraft, true, scheduleOption);
    }

    /**
     * Key callback from the editor. A typed '@' opens the unfiltered list once the caret position
     * has been reported.
     */
    @Override
    public void onKeyEvent(String text) {
        richEditor.post(
                () -> onMentionTyped(text)
        );
    }

    private void onMentionTyped(String text) {
        if (text.equals("@")) {
            richEditor.post(
                    () -> requestCaretFromEditor()
            );
        }
    }

    private void requestCaretFromEditor() {
        richEditor.evaluateJavascript("javascript:setCaretPos();", (s) -> {
            showMentionList = true;
            recyclerLayout.setVisibility(View.VISIBLE);
            userRecycler.setVisibility(View.VISIBLE);
            mentionQuery = "";
            participantAdapter.getFilter().filter(mentionQuery);
        });
    }

    /**
     * Runs the plain-mode save off the UI thread. The sending dialog is posted to the main looper
     * before MessageService.saveMessage runs, and the outcome is delivered to postReceiver. A
     * JSONException is only logged.
     */
    private static class SaveDraftThread extends Thread {
        private final PostMessageFragment fragment;
        private final Context context;
        private final boolean post;
        private final int scheduleOption;
        private final boolean saveAsDraft;
        private final Handler saveDraftHandler = new Handler(Looper.getMainLooper());

        SaveDraftThread(PostMessageFragment fragment, Context context, boolean post, int scheduleOption, boolean saveAsDraft) {
            this.fragment = fragment;
            this.context = context;
            this.post = post;
            this.scheduleOption = scheduleOption;
            this.saveAsDraft = saveAsDraft;
        }

        @Override
        public void run() {
            if (post) {
                saveDraftHandler.post(() -> fragment.showSendingDraftDialog(context));
            }
            try {
                MessageService.saveMessage(context, fragment.item, post, scheduleOption, fragment.scheduleDate, fragment.postReceiver);
            } catch (JSONException ex) {
                AppLog.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * The rich-mode counterpart. It reads scheduleOption from the fragment when it runs instead of
     * taking it as a constructor argument.
     */
    private static class RichTextSaveThread extends Thread {
        private final PostMessageFragment fragment;
        private final Context context;
        private final boolean post;
        private final boolean saveAsDraft;
        private final Handler saveDraftHandler = new Handler(Looper.getMainLooper());

        RichTextSaveThread(PostMessageFragment fragment, Context context, boolean post, boolean saveAsDraft) {
            this.fragment = fragment;
            this.context = context;
            this.post = post;
            this.saveAsDraft = saveAsDraft;
        }

        @Override
        public void run() {
            if (post) {
                saveDraftHandler.post(() -> fragment.showSendingDraftDialog(context));
            }
            try {
                MessageService.saveMessage(context, fragment.item, post, fragment.scheduleOption, fragment.scheduleDate, fragment.postReceiver);
            } catch (JSONException ex) {
                AppLog.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * A plain dialog showing the sendingDraft text, kept in sendingDialog so finishedSending can
     * close it.
     */
    private void showSendingDraftDialog(Context context) {
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(context.getString(R.string.sendingDraft));
        sendingDialog = alertBuilder.create();
        sendingDialog.show();
    }

    private void notifyDraftSaved(Context context) {
        if (listener != null) {
            listener.onDraftStored();
        }
    }

    /**
     * The callback ends every save. It clears isPosting and closes the sending dialog before any
     * other check, so a later save can start even when the activity is finishing.
     */
    private void registerPostReceiver() {
        postReceiver = new PostMessageReceiver(new Handler());
        postReceiver.setCallback(new PostMessageReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle data) {
                isPosting = false;
                finishedSending();
                FragmentActivity activity = getActivity();
                if (CampusUtils.isActivityFinishing(activity)) {
                    return;
                }

                boolean hasAlreadySent = data.getBoolean("hasAlreadySent");
                boolean isDraft = data.getBoolean("isDraft");

                // With resultCode 0, a 401 status starts the session-expired flow, and a post that
                // is neither a draft nor already sent gets a retry dialog with request code 600.
                // Every other result shows resultValue as a toast and reports onSaveFinished with
                // the draft flag.
                if (resultCode == 0) {
                    int httpStatus = data.getInt("httpStatus", -1);

                    if (httpStatus == 401) {
                        AccountLoginTask.showSessionExpired(getActivity(), httpStatus);
                        return;
                    }
                    if (!isDraft && !hasAlreadySent) {
                        new AlertDialogFragment.Builder(PostMessageFragment.this)
                                .setTitle("")
                                .setMessageRes(R.string.post_message_confirm_retry_post)
                                .setPositiveLabelRes(R.string.postMessageAgainOK)
                                .setRequestCode(600)
                                .show();
                        return;
                    }
                }
                Toast.makeText(activity, data.getString("resultValue"), Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSaveFinished(isDraft);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
        });
    }

    /**
     * True when the title or the body has text other than whitespace. In rich mode the raw HTML
     * from getHtml is tested, tags included. When that HTML is null, only the title counts.
     */
    public boolean hasContent() {
        String body;
        if (richEditEnabled) {
            body = richEditor.getHtml();
        } else {
            body = messageInput.getText().toString();
        }
        String title = titleInput.getText().toString();
        if (body != null) {
            return !body.trim().isEmpty() || !title.trim().isEmpty();
        } else {
            return !title.trim().isEmpty();
        }
    }

    /**
     * Shows or hides the reply title field. Hiding it also clears the field and the item's title,
     * so item must exist.
     */
    private void onTitleToggleClick(View v) {

        if (titleReplyEdit.getVisibility() == View.GONE) {
            titleReplyEdit.setVisibility(View.VISIBLE);
            changeTitleText.setText(getString(R.string.cancel_change_title_reply));
        } else {
            titleReplyEdit.setVisibility(View.GONE);
            changeTitleText.setText(getString(R.string.change_title_reply));
            titleReplyEdit.setText("");
            item.setTitle("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * Does nothing offline. The attachment count includes remote attachments that are only flagged
     * deleted, because those stay in the list. ACTION_OPEN_DOCUMENT with any type lets
     * addAttachmentFromIntent take a persistable grant for the chosen URI.
     */
    private void launchFilePicker() {
        if (!CampusUtils.isNetworkConnected(getActivity())) {
            return;
        }

        if (item.getAttachments().size() >= forumItem.getMaxAttachCount()) {
            String msg = getString(R.string.post_message_failed_attach_file_max, forumItem.getMaxAttachCount());
            new AlertDialogFragment.Builder(PostMessageFragment.this).setTitle("").setMessage(msg).setPositiveLabelRes(R.string.yes).show();
            return;
        }

        awaitingAttach = true;
        Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(getContentIntent, getContext().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
    }

    /**
     * Checks the attachment limit and the network, then the camera permission; a missing
     * permission is requested with code 1 and the method returns. With a front camera present, a
     * JPEG URI is created in imageUri and the capture started; otherwise a no_camera dialog is
     * shown.
     */
    private void launchCamera() {
        if (item.getAttachments().size() >= forumItem.getMaxAttachCount()) {
            String msg = getString(R.string.post_message_failed_attach_file_max, forumItem.getMaxAttachCount());
            new AlertDialogFragment.Builder(PostMessageFragment.this).setTitle("").setMessage(msg).setPositiveLabelRes(R.string.yes).show();
            return;
        }

        FragmentActivity context = getActivity();

        if (!CampusUtils.isNetworkConnected(context)) {
            return;
        }

        String[] permissions = {Manifest.permission.CAMERA};
        String[] lacksPermissions = CampusUtils.getDeniedPermissions(context, permissions);

        if (lacksPermissions.length > 0) {
            if (CampusUtils.shouldShowRationale(context, permissions)) {
                ActivityCompat.requestPermissions(context, lacksPermissions, 1);
            } else {
                ActivityCompat.requestPermissions(context, lacksPermissions, 1);
            }
            return;
        }

        if (CameraUtils.hasFrontCamera()) {
            awaitingAttach = true;
            imageUri = CameraUtils.createJpegUri(getActivity());
            CameraUtils.startImageCapture(getActivity(), imageUri);
        } else {
            new AlertDialogFragment.Builder(PostMessageFragment.this)
                    .setTitle("")
                    .setMessageRes(R.string.post_message_no_camera)
                    .setPositiveLabelRes(R.string.ok_button)
                    .show();
        }
    }

    /**
     * Handles the capture started by launchCamera and relies on the imageUri it set. The image is
     * rotated and resized into a new URI, and a failure shows a message and adds nothing. The size
     * is read from the file with the captured name in the app's external images directory.
     */
    public void handleCameraResult(Intent data) {
        awaitingAttach = false;

        Context context = getContext();
        Uri savedUri;

        try {
            float degrees = ImageUtils.getRotationFromUri(getContext(), imageUri);
            savedUri = ImageUtils.resizeImageUri(getActivity(), 1, imageUri, degrees);
        } catch (Exception | OutOfMemoryError ex) {
            AppLog.error(ex.getMessage(), ex);
            CampusUtils.showMessage(getActivity(), getString(R.string.post_message_failed_save_image));
            return;
        }

        AttachFileItem attachItem = new AttachFileItem();
        attachItem.setLocalFile(true);
        attachItem.setDeleted(false);
        attachItem.setType("image/jpeg");

        File file = new File(context.getExternalFilesDir("images"), new File(imageUri.getPath()).getName());

        attachItem.setPath(file.getName());
        attachItem.setLabel(savedUri.toString());
        long imageSize = file.length();

        // A file over the limit only sets fileTooBig and fileSize, which onResume reports.
        // fileName carries the size in bytes as text.
        if (forumItem.getMaxFileSize() < imageSize) {
            AppLog.info("File size is over.");
            fileTooBig = true;
            fileSize = imageSize;
            return;
        }

        attachItem.setFileName(String.valueOf(imageSize));
        attachItem.setFileId("");
        item.addAttachment(attachItem);
        refreshAttachments(getActivity());
    }

    /**
     * Adds a picked image. A content or file URI is turned into a path, and the image is rotated
     * and resized into the path of imageUri, which must already be set. The name, size and
     * MediaStore id of the result are recorded.
     */
    public void handleGalleryResult(Intent data) {
        awaitingAttach = false;

        try {
            String realPathForImage = data.getDataString();
            if (realPathForImage.startsWith("content://")) {
                realPathForImage = MediaUtils.getDataPath(getActivity(), data.getData());
            } else if (realPathForImage.startsWith("file://")) {
                realPathForImage = realPathForImage.replace("file://", "");
            }
            float degrees = ImageUtils.getRotationFromPath(realPathForImage);
            imageUri = ImageUtils.resizeImageFile(getActivity(), 2, realPathForImage, imageUri.getPath(), degrees);
        } catch (Exception | OutOfMemoryError ex) {
            AppLog.error(ex.getMessage(), ex);
            CampusUtils.showMessage(getActivity(), getString(R.string.post_message_failed_save_image));
            return;
        }

        AttachFileItem attachItem = new AttachFileItem();
        attachItem.setLocalFile(true);
        attachItem.setType("image/jpeg");
        File file = new File(MediaUtils.getDataPath(getActivity(), imageUri));
        attachItem.setPath(file.getName());
        attachItem.setFileName(Long.valueOf(file.length()).toString());
        attachItem.setFileId(Long.valueOf(MediaUtils.getIdFromUri(getActivity(), imageUri)).toString());
        item.addAttachment(attachItem);
        refreshAttachments(getActivity());

    }

    /**
     * Adds a document chosen in launchFilePicker and returns true when it was added. It returns
     * false without adding when the context, URI, name or data string is missing, the extension is
     * not allowed, the size is over the limit, or anything throws. The extension and size cases
     * also set the flags reported in onResume.
     */
    private boolean addAttachmentFromIntent(Intent data) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            AttachFileItem attachItem = new AttachFileItem();

            Uri uriFromGallery = data.getData();
            if (uriFromGallery == null) {
                return false;
            }

            // Keeps only the read and write grant bits the intent carries, and persists them, so
            // the URI stays readable after the app restarts.
            int takeFlags = data.getFlags();
            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            context.getContentResolver().takePersistableUriPermission(uriFromGallery, takeFlags);

            String attachPath = data.getDataString();
            String type = context.getContentResolver().getType(uriFromGallery);

            String filePath = AttachmentDao.getFileName(context, uriFromGallery);
            if (StringUtil.isEmpty(filePath) || StringUtil.isEmpty(attachPath)) {
                return false;
            }
            // The extension is the lower-cased text after the last dot, so Report.PDF gives pdf. A
            // name without a dot is used whole.
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
            if (!Arrays.asList(allowedExtensions).contains(extension)) {
                AppLog.info("Unsupport extension.");
                unsupportedExtension = true;
                return false;
            }

            attachItem.setFileId("");
            attachItem.setLabel(attachPath);
            attachItem.setPath(filePath);
            attachItem.setLocalFile(true);
            attachItem.setType(type);

            // File.length returns 0 when no file exists at the path, as with a content URI string.
            // The OpenableColumns.SIZE query supplies the size whenever the provider returns a
            // row.
            File file = new File(attachPath);
            long fileSize = file.length();

            String[] projection = {OpenableColumns.SIZE};
            Cursor cursor = context.getContentResolver().query(uriFromGallery, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileSize = cursor.getLong(0);
                }
                cursor.close();
            }

            if (forumItem.getMaxFileSize() < fileSize) {
                AppLog.info("File size is over.");
                fileTooBig = true;
                this.fileSize = fileSize;
                return false;
            }

            attachItem.setFileName(String.valueOf(fileSize));

            item.addAttachment(attachItem);
            refreshAttachments(context);
            return true;

        } catch (Exception e) {
            AppLog.error(e.getMessage());
            return false;
        }
    }

    /**
     * Drag handle for the rich editor on the title bar. The maximum height is maxKeyboardHeight
     * while the keyboard is shown, otherwise 500dp. Moving the finger up makes the editor taller:
     * at height 300, a move from y 800 to 750 gives change -50 and height 350. A height outside
     * the limits is set to the nearest limit, and every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardShown) {
            maxEditorHeight = maxKeyboardHeight;
        } else {
            maxEditorHeight = (int) (500 * getResources().getDisplayMetrics().density);
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            ViewGroup.LayoutParams params = richEditor.getLayoutParams();
            if (!(richEditor.getHeight() < minEditorHeight) && !(richEditor.getHeight() > maxEditorHeight)) {
                // The first move after ACTION_DOWN only records its position, because touchStartY
                // still holds the sentinel.
                if (touchStartY != Float.MIN_VALUE) {
                    float change = event.getRawY() - touchStartY;
                    if ((richEditor.getHeight() == minEditorHeight && change >= 0)) {
                        return true;
                    }
                    if (richEditor.getHeight() == maxEditorHeight && change <= 0) {
                        return true;
                    }
                    params.height = (int) (params.height - change);
                    richEditor.setLayoutParams(params);
                }
                touchStartY = event.getRawY();
            } else {
                if (richEditor.getHeight() < minEditorHeight) {

                    params.height = minEditorHeight;
                    richEditor.setLayoutParams(params);
                } else if (richEditor.getHeight() > maxEditorHeight) {

                    params.height = maxEditorHeight;
                    richEditor.setLayoutParams(params);
                }
            }

            // Records whether the editor reached the keyboard-limited height, which
            // updateKeyboardState uses.
            editorAtMax = (params.height >= maxKeyboardHeight);
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchStartY = Float.MIN_VALUE;
        }

        return true;
    }

    public void collectMentionSpans(String body, String pattern) {
        Pattern pattern2 = Pattern.compile(pattern);
        Matcher m2 = pattern2.matcher(body);
        int found = 0;
        while (m2.find()) {
            int next = found + 1;
            String s = m2.group();
            if (m2.start() == 0) {
                mentionStarts.add(s.lastIndexOf("@"));
            } else {
                mentionStarts.add(s.lastIndexOf("@") + m2.start() - found);
            }
            mentionEnds.add(m2.end() - next);
            found = next;
        }
    }

    /**
     * Asks the editor for the text after the caret and hands it to handleAfterCharacter.
     */
    private void requestAfterCharacter() {
        richEditor.evaluateJavascript("javascript:afterCharacter();", (s) -> handleAfterCharacter(s));
    }

    /**
     * The result is a JSON string, so its quotes are removed. A lone non-breaking space, the
     * character placed after an inserted mention, hides the list. Any other text becomes
     * mentionQuery with literal backslash-n sequences removed. A null result hides the list.
     */
    private void handleAfterCharacter(String s) {
        if (s != null) {
            if (s.substring(1, s.length() - 1).equals("\u00a0")) {
                showMentionList = false;
                recyclerLayout.setVisibility(View.GONE);
                userRecycler.setVisibility(View.GONE);
            } else if (participantAdapter != null) {
                mentionQuery = s.substring(1, s.length() - 1).replaceAll("\\\\n", "");
                participantAdapter.getFilter().filter(mentionQuery);
            }
        } else {
            showMentionList = false;
            recyclerLayout.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
        }

    }

    /**
     * When the caret sits in a MARK element after a deletion, the whole element is removed and
     * focus returns to the editor, so a partly deleted mention disappears completely.
     */
    private void handleCurrentTag(String s) {
        s = s.substring(1, s.length() - 1);
        if (s.equals("MARK")) {
            richEditor.removeCurrentElement();
            richEditor.focusEditor();

        }
    }

    private void requestCurrentTag() {
        richEditor.evaluateJavascript("javascript:getCurrentTag();", (s) -> handleCurrentTag(s));
    }

    private void checkRichBodyAsync(boolean[] valid) {
        richEditor.evaluateJavascript("javascript:getInnerTextEditor();", (s) -> validateBodyText(valid, s));
    }

    /**
     * Text that StringUtil.isBlankFullWidth judges blank sets the empty-body error on messageInput
     * and clears the shared flag in the array.
     */
    private void validateBodyText(boolean[] valid, String s) {
        if (StringUtil.isBlankFullWidth(s)) {
            messageInput.setError(getString(R.string.post_message_err_empty_body));
            valid[0] = false;
        }

    }

    /**
     * Tells the listener the dialog closed and dismisses the sending dialog if it is showing.
     */
    public void finishedSending() {
        if (listener != null) {
            listener.onDialogClosed();
        }
        if (sendingDialog != null && sendingDialog.isShowing()) {
            Dialog dialog = sendingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Uses request code 300; both of its buttons report onSaveFinished(false).
     */
    private void showSettingErrorDialog() {
        new AlertDialogFragment.Builder(PostMessageFragment.this).setTitleRes(R.string.handle_setting_get_error)
                .setMessageRes(R.string.handle_setting_get_error_verbose)
                .setRequestCode(300)
                .show();
    }

    /**
     * Applies the detail response. Gson turns the object into JSON, which is read again as a
     * JSONObject to get richedit and participant; item must not be null, because its body is read.
     * The matching editor is shown and the layout revealed if participants are in. The body,
     * edit-mode content and quotes are then loaded, and any exception is logged.
     */
    private void onLoadedData(InputMethodManager im, Object returned) {
        if (returned != null) {
            CampusUtils.hideProgress((AppCompatActivity) getActivity());

            String jsonString = new Gson().toJson(returned);
            JsonObject json = new com.google.gson.JsonParser().parse(jsonString).getAsJsonObject();
            try {
                JSONObject object = new JSONObject(json.toString());
                richEditEnabled = object.optBoolean("richedit");

                if (richEditEnabled) {
                    plainBody = item.getBody();
                } else {
                    plainBody = item.getBody().replaceAll(markSeparator, "");
                }
                if (getActivity() instanceof DiscussionActivity) {
                    ((DiscussionActivity) getActivity()).showReplyContainer();
                }

                replyMessageLayout.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onDialogClosed();
                }

                // Only one body input is visible, and the barrier follows the rich editor's
                // visibility.
                messageInput.setVisibility((richEditEnabled) ? View.GONE : View.VISIBLE);
                richEditor.setVisibility((richEditEnabled) ? View.VISIBLE : View.GONE);
                viewBarrier.setVisibility((richEditEnabled) ? View.VISIBLE : View.GONE);

                participant = object.optBoolean("participant", true);
                dataLoaded = true;
                // The tag button and its focus listeners are set up only when participants are
                // already loaded and the user is a participant.
                if (participantsLoaded) {
                    loadingView.setVisibility(View.GONE);
                    showDataLayout.setVisibility(View.VISIBLE);
                    if (participant) {
                        if (richEditEnabled) {
                            if (richEditor.hasFocus()) {
                                tagButton.setVisibility(View.VISIBLE);
                            }
                            richEditor.setOnFocusChangeListener(new FocusToggleListener(this));
                        } else {
                            if (messageInput.hasFocus()) {
                                tagButton.setVisibility(View.VISIBLE);
                            }
                            messageInput.setOnFocusChangeListener(new SecondFocusToggleListener(this));
                        }
                    }
                }

                // The same mark rebuilding as in onCreateView, with newlines turned into <br>
                // first.
                if (richEditEnabled) {
                    if (richTextBody != null && !richTextBody.equals("")) {
                        Pattern pattern = Pattern.compile(markSeparator);
                        Matcher m = pattern.matcher(richTextBody);
                        ArrayList<String> messageMarktext = new ArrayList<>();
                        while (m.find()) {
                            try {
                                String substr = richTextBody.substring(0, m.start());
                                int start = substr.lastIndexOf("@");
                                messageMarktext.add(substr.substring(start, m.start()));
                            } catch (Exception e) {
                            }
                        }

                        if (messageMarktext.size() > 0) {
                            for (String s : messageMarktext) {
                                richTextBody = richTextBody.replace(s, "<mark>" + s);
                            }
                        }
                        richTextBody = richTextBody.replaceAll(markSeparator, "</mark>");

                        while (richTextBody.contains("<mark><mark>")) {
                            richTextBody = richTextBody.replace("<mark><mark>", "<mark>");
                        }
                        String msg2 = URLEncoder.encode(richTextBody.replaceAll("\n", "<br>").replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"));
                        richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                        });
                        richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                        });

                    } else {
                        Spannable wordtoSpan = new SpannableString(plainBody);
                        String msg2 = URLEncoder.encode(buildMentionHtml(wordtoSpan.toString()).replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>"));
                        richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                        });
                        richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                        });
                    }
                } else if (!suppressHighlight) {
                    // Plain mode highlights the body again, unless MessageHandler has already
                    // written quoted text into the input.
                    Spannable wordtoSpan = new SpannableString(plainBody);
                    for (int i = 0; i < mentionStarts.size(); i++) {
                        try {
                            wordtoSpan.setSpan(new BackgroundColorSpan(Color.argb(255, 233, 244, 250)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            wordtoSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 128, 180)), mentionStarts.get(i), mentionEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } catch (Exception e) {
                            AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
                        }
                    }

                    messageInput.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                    messageInput.setSelection(messageInput.getText().length());
                }


                // Edit mode: the confirm and cancel bar replaces the post buttons, the title field
                // follows replyTitle, and content replaces the body.
                if (isEditMode) {

                    closeLayout.setVisibility(View.GONE);
                    layoutButton.setVisibility(View.GONE);
                    warningLayout.setVisibility(View.VISIBLE);
                    replyToText.setText(authName);

                    if (replyTitle != null && !replyTitle.equals("")) {
                        titleReplyEdit.setVisibility(View.VISIBLE);
                        titleReplyEdit.setText(replyTitle);
                        changeTitleText.setText(getString(R.string.cancel_change_title_reply));
                    } else {
                        titleReplyEdit.setVisibility(View.GONE);
                        changeTitleText.setText(getString(R.string.change_title_reply));
                        titleReplyEdit.setText("");
                        if (item != null) {
                            item.setTitle("");
                        }
                    }
                    if (richEditEnabled) {

                        // Prepares the markup for the editor: empty inline tags are removed, empty
                        // paragraphs including <p><br></p> become <div><br></div> lines, and p
                        // becomes div.
                        content = content.replaceAll("<strong></strong>", "").replaceAll("<b></b>", "").replaceAll("<del></del>", "").replaceAll("<strike></strike>", "").replaceAll("<i></i>", "").replaceAll("<p></p>", "<div><br></div>").replaceAll("<p><br></p>", "<div><br></div>").replaceAll("<p>", "<div>").replaceAll("</p>", "</div>");

                        if (!editHtmlContentNull) {
                            Pattern pattern = Pattern.compile(markSeparator);
                            Matcher m = pattern.matcher(content);

                            // A map keeps each mention text once, so replace wraps each text once,
                            // which still covers all its occurrences.
                            HashMap<String, String> map = new HashMap<>();

                            while (m.find()) {
                                try {
                                    String substr = content.substring(0, m.start());
                                    String key = substr.substring(substr.lastIndexOf("@"), m.start());
                                    map.put(key, key);
                                } catch (Exception e) {
                                }
                            }
                            if (map.size() > 0) {
                                for (Map.Entry<String, String> stringentry : map.entrySet()) {
                                    String s = stringentry.getValue();
                                    content = content.replace(s, "<mark>" + s);
                                }
                            }

                            content = content.replaceAll(markSeparator, "</mark>");
                            while (content.contains("<mark><mark>")) {
                                content = content.replace("<mark><mark>", "<mark>");
                            }
                        }
                        // Content flagged as having no HTML is loaded as text inside a span, with
                        // newlines as <br>.
                        if (editHtmlContentNull) {
                            content = "<span>" + content + "</span>";
                            String msg2 = URLEncoder.encode(content.replaceAll("\n", "<br>"));
                            richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                            });
                        } else {
                            String msg2 = URLEncoder.encode(content);
                            richEditor.evaluateJavascript("javascript:RE.setHtml('" + msg2 + "');", (s) -> {
                            });
                            richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                            });
                        }

                        richEditor.focusEditor();

                    } else {

                        messageInput.setText(content);

                        if (messageInput.getText() != null) {
                            int textLength = messageInput.getText().length();
                            messageInput.setSelection(textLength);
                        } else {
                            messageInput.setSelection(0);
                        }

                    }

                    // Confirm and cancel are wired only in edit mode.
                    cancelButton.setOnClickListener((v) -> cancelAndHideKeyboard(im, v));

                    confirmButton.setOnClickListener((v) -> sendFromEditor(im, v));

                } else {

                    replyToText.setText(requireActivity().getString(R.string.reply_to, authName));

                }

                // Quotes replace whatever body was just loaded. In rich mode each quote is a
                // blockquote, and the last one is followed by an empty line. In plain mode a
                // single quote is used as it is, and several quotes each get a leading '>' and a
                // newline.
                if (quotes.size() > 0) {
                    StringBuilder quoteStr = new StringBuilder();

                    if (richEditEnabled) {
                        String msg2;
                        if (quotes.size() == 1) {
                            msg2 = "<blockquote>" + quotes.get(0).getText() + "</blockquote><div><br></div>";
                        } else {
                            for (int i = 0; i < quotes.size(); i++) {
                                if (i == quotes.size() - 1) {
                                    quoteStr.append("<blockquote>").append(quotes.get(i).getText()).append("</blockquote><div><br></div>");
                                } else {
                                    quoteStr.append("<blockquote>").append(quotes.get(i).getText()).append("</blockquote>");
                                }
                            }
                            msg2 = quoteStr.toString();
                        }
                        richEditor.evaluateJavascript("javascript:RE.setHtml('" + URLEncoder.encode(msg2) + "');", (s) -> {
                        });
                        richEditor.evaluateJavascript("javascript:RE.focus();", (s) -> {
                        });

                    } else {
                        String msg2;
                        if (quotes.size() == 1) {
                            msg2 = quotes.get(0).getText();
                        } else {
                            for (int i = 0; i < quotes.size(); i++) {
                                quoteStr.append(">").append(quotes.get(i).getText()).append("\n");
                            }
                            msg2 = quoteStr.toString();
                        }

                        messageInput.setText(msg2);
                        messageInput.setSelection(msg2.length());
                    }
                }

            } catch (Exception e) {
                AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
            }
            // requireActivity throws if the fragment is no longer attached.
            if (requireActivity() instanceof DiscussionActivity) {
                ((DiscussionActivity) requireActivity()).hideLoadingProgress();
            }

        }

    }


    private String buildMentionHtml(String body) {
        String returnObj;
        String msg = body.replaceAll("\n", "<br>");
        Pattern pattern = Pattern.compile(markSeparator);
        Matcher m = pattern.matcher(msg);
        ArrayList<String> messageMarktext = new ArrayList<>();
        while (m.find()) {
            try {
                String substr = msg.substring(0, m.start());
                int start = substr.lastIndexOf("@");
                messageMarktext.add(substr.substring(start, m.start()));
            } catch (Exception e) {
            }
        }
        if (messageMarktext.size() > 0) {
            for (String s : messageMarktext) {
                msg = msg.replace(s, "<mark>" + s);
            }
        }
        returnObj = msg.replaceAll(markSeparator, "</mark>");
        while (returnObj.contains("<mark><mark>")) {
            returnObj = returnObj.replace("<mark><mark>", "<mark>");
        }
        return returnObj;
    }

    /**
     * Adds two layout listeners on the post message layout. The first measures the keyboard until
     * its visibility first changes, stores maxKeyboardHeight in preferences and removes itself.
     * The second runs updateKeyboardState on every layout.
     */
    public final void setupKeyboardListener() {
        final View contentView = ((ViewGroup) rootView.findViewById(R.id.postmsg_layout)).getChildAt(0);
        layoutRoot = rootView.findViewById(R.id.postmsg_layout);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // The 148dp threshold is 444 px at density 3.0. keyboardHeight is the root height
                // minus the height of the visible frame.
                float thresholdDp = keyboardThreshold;
                DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();
                boolean nowVisible = true;
                int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp, metrics);
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                keyboardHeight = contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
                if (keyboardHeight < thresholdPx) {
                    nowVisible = false;
                }
                // While the state is unchanged the listener returns without removing itself.
                // Because keyboardVisible starts false, measurement waits for the first change to
                // visible.
                if (nowVisible == keyboardVisible) {
                    Log.d("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                keyboardVisible = nowVisible;
                // The heights are read in posted runnables after layout. maxKeyboardHeight is
                // keyboardHeight minus the title bar and either the button bar or the warning bar,
                // for example 900 - 120 - 150 = 630. If neither bar is visible, nothing is stored.
                int[] titleHeight = new int[]{0};
                int[] maxHeightCommon = new int[]{0};
                titleLayout.post(() -> {
                    titleHeight[0] = titleLayout.getHeight();
                    if (layoutButton.getVisibility() == View.VISIBLE) {
                        layoutButton.post(() -> {
                            maxHeightCommon[0] = layoutButton.getHeight();
                            maxKeyboardHeight = keyboardHeight - titleHeight[0] - maxHeightCommon[0];
                            prefsEditor.putInt("MAX_KEYBOARD_HEIGHT", maxKeyboardHeight);
                            prefsEditor.apply();
                        });
                    } else if (warningLayout.getVisibility() == View.VISIBLE) {
                        warningLayout.post(() -> {
                            maxHeightCommon[0] = warningLayout.getHeight();
                            maxKeyboardHeight = keyboardHeight - titleHeight[0] - maxHeightCommon[0];
                            prefsEditor.putInt("MAX_KEYBOARD_HEIGHT", maxKeyboardHeight);
                            prefsEditor.apply();
                        });
                    }
                });
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        try {
            if (layoutRoot != null) {
                layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                        () -> updateKeyboardState()
                );
            }
        } catch (Exception e) {
            AppLog.errorTagged(PostMessageFragment.class, e.getMessage());
        }
    }

    /**
     * The keyboard counts as shown when the covered part is more than 15% of the root height: with
     * 2400 px and a frame bottom at 1500, 900 > 360. When the state changes to shown, an editor
     * that was dragged to the maximum is set to maxKeyboardHeight.
     */
    private void updateKeyboardState() {
        Rect r = new Rect();
        layoutRoot.getWindowVisibleDisplayFrame(r);
        int screenHeight = layoutRoot.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        boolean wasKeyboardShown = keyboardShown;
        keyboardShown = keypadHeight > screenHeight * 0.15;

        if (!wasKeyboardShown && keyboardShown && editorAtMax) {
            ViewGroup.LayoutParams params = richEditor.getLayoutParams();
            params.height = maxKeyboardHeight;
            richEditor.setLayoutParams(params);
        }
    }

    /**
     * Callbacks to the host. onMessageReady receives edit-mode update events. onDraftStored is
     * called when a reply load starts. onDialogClosed is called after detail data arrives and
     * after a save result. onCancelRequested is called on cancel in edit mode. onSaveFinished
     * reports whether the result was a draft.
     */
    public interface PostMessageListener {
        void onMessageReady(MessageEditEvent event);

        void onDraftStored();

        void onDialogClosed();

        void onCancelRequested();

        void onSaveFinished(boolean isDraft);
    }
}
