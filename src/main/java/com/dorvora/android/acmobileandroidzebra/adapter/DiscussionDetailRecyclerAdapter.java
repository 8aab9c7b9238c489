/*
 * Lays out the messages of one thread in a RecyclerView. onBindViewHolder fills each row and
 * passes taps on to ItemActionListener, QuoteMenuListener and AdjustCallback, each of which is
 * ignored while unset. Each message body is built lazily by buildBody into a MessageData that is
 * cached in bodies by message id. That object also holds the paragraphs picked as quotes, which
 * getQuotes, openReply and quoteCount read back. setMessages and setRichEdit drop the cache. Read
 * flags are tracked in readPositions and likeStates, which LikeClickListener reaches through the
 * static accessors. The highlight, focus and start positions decide each row's colour and opacity.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationActivity;
import com.dorvora.android.acmobileandroidzebra.discussionItems.LinkItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionDetailFragment;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.async.PhotoLoadTask;
import app.net.SessionPrefs;
import model.ChooseQuote;
import model.MessageData;
import model.MessageLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The messages of one thread. Row 0 is the thread's first message (card cvDiscussionTop), the
 * others are replies (card cvDiscussionDetail) indented by their depth. Each body is shown through
 * a RichTextAdapter, whose paragraphs can be picked as quotes for a reply.
 */
public class DiscussionDetailRecyclerAdapter extends RecyclerView.Adapter<DiscussionDetailRecyclerAdapter.MessageHolder> {

    /**
     * Every call site checks for null, so with no listener set, taps on avatars, links, files,
     * ratings and reactions do nothing, including external links.
     */
    public interface ItemActionListener {
        void onUserClick(MessageItem item);

        void onMessageLinkClick(String link);

        void onQuoteCountChanged(int count);

        void onRateClick(MessageItem item, View view, int position, boolean selected);

        void onThumbsupClick(MessageItem item, int position);

        void onCourseLinkClick(String url);

        void onMoreClick(View view, MessageItem item, int position, Boolean canDelete, Boolean canCopyLink, Boolean canEdit);

        void onFileLinkClick(String url);

        void onThumbsupCountClick(MessageItem message, int position);
    }

    public interface DetailEventListener {
    }

    /**
     * onReply receives the message's picked quotes in sorted order and the drafts whose replyTo
     * equals that message's id.
     */
    public interface QuoteMenuListener {
        void onReply(int position, View view, ArrayList<String> quoteSelected, ArrayList<PostMsgItem> postList);
    }

    /**
     * Called with the row position and the tapped view from taps on the title, the card, the pin
     * layout and the draft mark.
     */
    public interface AdjustCallback {
        void onAdjust(int position, View cardView);
    }

    /**
     * Progress of one read-flag request (UpdateMessageStatus).
     */
    public interface DialogCallback {
        void onStart();

        void onProgress(int progress);

        void onComplete(Map<String, Object> results);

        void cancel();
    }

    private static final int TYPE_TOP = 0;
    private static final int TYPE_DETAIL = 1;
    /**
     * Left margin per reply depth: depth 2 gives 2 × 33 = 66dp, converted to pixels by dp.
     */
    private static final int INDENT_DP = 33;
    /**
     * Case-insensitive and dot-all, so a blockquote may span lines. The lazy group ends each match
     * at the first closing tag after its opening tag.
     */
    private static final Pattern BLOCKQUOTE = Pattern.compile("(?is)<blockquote[^>]*>(.*?)</blockquote>");

    private final Context context;
    private ArrayList<MessageItem> messages;
    private final DiscussionDetailFragment fragment;
    private final boolean reactionEnabled;
    /**
     * Loaded once and started on each tapped thumbs-up view.
     */
    final Animation likeAnimation;
    /**
     * Positions the user marked unread, as strings. Rows listed here are not marked read again
     * while scrolling.
     */
    private final ArrayList<String> readPositions = new ArrayList<>();
    /**
     * Message ids whose read flag was changed here.
     */
    private final HashMap<Integer, Boolean> likeStates = new HashMap<>();
    /**
     * Quote state of each message body, by message id.
     */
    private final HashMap<Integer, MessageData> bodies = new HashMap<>();
    /**
     * Never null: setDraftList replaces null with an empty list, so openReply can loop over it
     * without a check.
     */
    private ArrayList<PostMsgItem> drafts = new ArrayList<>();
    private ItemActionListener itemActionListener;
    private DetailEventListener detailEventListener;
    private QuoteMenuListener quoteMenuListener;
    private AdjustCallback adjustCallback;
    /**
     * Starts true, so the reply button and the edit and delete options stay off until
     * setReadOnly(false).
     */
    private boolean readOnly = true;
    private boolean rateFeedback = false;
    private boolean richEdit = false;
    /**
     * focusPosition, startPosition and highlightPosition use -1 for none. With startPosition at -1
     * no row is dimmed, because every position is at least 0.
     */
    private int focusPosition = -1;
    private int startPosition = -1;
    private int highlightPosition = -1;

    /**
     * A null reactionEnabled counts as false. Of the arguments, only context, messages, fragment
     * and reactionEnabled are kept.
     */
    public DiscussionDetailRecyclerAdapter(Context context, ArrayList<MessageItem> messages, String accountId, String authToken, DiscussionDetailFragment fragment, FragmentManager fragmentManager, int replyTo, Boolean reactionEnabled) {
        this.context = context;
        this.messages = messages;
        this.fragment = fragment;
        this.reactionEnabled = reactionEnabled != null && reactionEnabled;
        this.likeAnimation = AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
    }

    /**
     * These static accessors give LikeClickListener, which is built with this adapter, access to
     * its private state. getLikedIds returns readPositions.
     */
    static DiscussionDetailFragment getPresenter(DiscussionDetailRecyclerAdapter adapter) {
        return adapter.fragment;
    }

    static Map<Integer, Boolean> getLikeStateMap(DiscussionDetailRecyclerAdapter adapter) {
        return adapter.likeStates;
    }

    static List<String> getLikedIds(DiscussionDetailRecyclerAdapter adapter) {
        return adapter.readPositions;
    }

    static Context getContext(DiscussionDetailRecyclerAdapter adapter) {
        return adapter.context;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    public void setDetailEventListener(DetailEventListener listener) {
        this.detailEventListener = listener;
    }

    public void setQuoteMenuListener(QuoteMenuListener listener) {
        this.quoteMenuListener = listener;
    }

    public void setAdjustCallback(AdjustCallback callback) {
        this.adjustCallback = callback;
    }

    /**
     * Drops every cached body along with its quote choices, because the ids may now belong to
     * other messages. Nothing is redrawn here.
     */
    public void setMessages(ArrayList<MessageItem> messages) {
        this.messages = messages;
        bodies.clear();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRateFeedback(boolean rateFeedback) {
        this.rateFeedback = rateFeedback;
    }

    /**
     * buildBody reads richEdit, so the bodies cached under the old mode are discarded.
     */
    public void setRichEdit(boolean richEdit) {
        this.richEdit = richEdit;
        bodies.clear();
    }

    public void setDraftList(ArrayList<PostMsgItem> drafts) {
        this.drafts = drafts != null ? drafts : new ArrayList<>();
    }

    public void setFocusPosition(int position) {
        this.focusPosition = position;
    }

    public void setStartPosition(int position) {
        this.startPosition = position;
    }

    /**
     * Redraws both the old and the new row. Moving the highlight from 3 to 5 rebinds rows 3 and 5,
     * and any index outside 0..getItemCount()-1 is skipped.
     */
    public void setHighlightPosition(int position) {
        int previous = highlightPosition;
        this.highlightPosition = position;
        if (previous >= 0 && previous < getItemCount()) {
            notifyItemChanged(previous, new Object());
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position, new Object());
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getReadPositions() {
        return readPositions;
    }

    /**
     * The read flag of the message is set and its row redrawn.
     */
    public void markAsRead(MessageItem message) {
        message.setRead(true);
        likeStates.put(message.getMessageId(), true);
        // indexOf uses equals. A message not in the list still gets its flag and likeStates entry,
        // but no row is redrawn.
        int index = messages.indexOf(message);
        if (index >= 0) {
            // Removing the position string undoes an earlier unread mark, so the row shows as read
            // again.
            readPositions.remove(String.valueOf(index));
            notifyItemChanged(index, new Object());
        }
    }

    /**
     * The picked paragraphs of every message, as quotes of their message ids, in message order.
     */
    public ArrayList<QuoteMessageRichtext> getQuotes() {
        ArrayList<QuoteMessageRichtext> quotes = new ArrayList<>();
        for (MessageItem message : messages) {
            // Messages that were never bound have no MessageData and contribute no quotes.
            MessageData data = bodies.get(message.getMessageId());
            if (data == null) {
                continue;
            }
            for (String text : sortedQuotes(data)) {
                quotes.add(new QuoteMessageRichtext(message.getMessageId(), text));
            }
        }
        return quotes;
    }

    public boolean isQuoteSelecting() {
        for (MessageData data : bodies.values()) {
            if (data.getChooseQuotes() != null && data.getChooseQuotes().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the picked paragraphs of every cached body. This is the count reported to
     * onQuoteCountChanged after a touch.
     */
    private int quoteCount() {
        int count = 0;
        for (MessageData data : bodies.values()) {
            if (data.getChooseQuotes() != null) {
                count += data.getChooseQuotes().size();
            }
        }
        return count;
    }

    public void clearQuoteSelection() {
        for (MessageData data : bodies.values()) {
            // Each body gets a fresh empty list. The cached MessageData objects stay in place, so
            // the rebind below draws them unselected.
            data.setChooseQuotes(new ArrayList<>());
        }
        if (itemActionListener != null) {
            itemActionListener.onQuoteCountChanged(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the quote choices and the focus.
     */
    public void clearSelection() {
        // Both positions are reset before clearQuoteSelection, so its single notifyDataSetChanged
        // redraws everything.
        focusPosition = -1;
        highlightPosition = -1;
        clearQuoteSelection();
    }

    /**
     * Puts the message's link (…/svlAirCampus/mes/&lt;fid&gt;/&lt;mid&gt;) on the clipboard.
     */
    public void copyLink(MessageItem item) {
        String link = "https://www.learning.example/svlAirCampus/mes/" + item.getForumId() + "/" + item.getMessageId();
        // Without a clipboard service nothing is copied and no toast is shown.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("message link", link));
            CampusUtils.showToast(context, context.getString(R.string.copied_message_link));
        }
    }

    public void deleteMessage(MessageItem item, int position) {
        // The fragment handles confirmation and deletion.
        fragment.confirmDelete(item, position);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_TOP : TYPE_DETAIL;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        MessageHolder holder;
        if (viewType == TYPE_TOP) {
            holder = new MessageHolder(inflater.inflate(R.layout.item_discussion_top, parent, false), R.id.cvDiscussionTop);
        } else {
            holder = new MessageHolder(inflater.inflate(R.layout.item_discussion_detail, parent, false), R.id.cvDiscussionDetail);
        }
        // Each row gets its own layout manager for its body list. The body adapter is set again on
        // every bind.
        holder.body.setLayoutManager(new LinearLayoutManager(context));
        // The paragraph toggle runs in the body rows' own touch listeners; the quote count is read
        // once the gesture has ended.
        holder.body.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Returning false leaves the touch to the body rows. The post defers reading the
                // count until their handler has toggled the pick. Rows without a bound body are
                // skipped.
                if (e.getAction() == MotionEvent.ACTION_UP && itemActionListener != null && holder.bodyData != null) {
                    rv.post(() -> itemActionListener.onQuoteCountChanged(quoteCount()));
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        MessageItem item = messages.get(position);
        boolean deleted = item.getDeleted() != null && item.getDeleted();
        // A message is mine when its author id, as a string, equals the signed-in uuid.
        boolean mine = String.valueOf(item.getAuthorId()).equals(SessionPrefs.getUuid(context));

        // Replies are indented by their depth; the list is widened by the same step.
        RecyclerView.LayoutParams rowParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Holders are recycled, so the margin is reset on every bind, including 0 for row 0. The
        // mutated params must be set back to take effect.
        rowParams.leftMargin = position == 0 ? 0 : item.getDepth() * dp(INDENT_DP);
        holder.itemView.setLayoutParams(rowParams);

        // The highlight wins over the focus. Other rows are made transparent explicitly, because a
        // recycled card keeps its last colour.
        if (position == highlightPosition) {
            holder.card.setBackgroundColor(ContextCompat.getColor(context, R.color.read_color));
        } else if (position == focusPosition) {
            holder.card.setBackgroundColor(ContextCompat.getColor(context, R.color.card_color));
        } else {
            holder.card.setBackgroundColor(Color.TRANSPARENT);
        }
        // Rows before startPosition are drawn at 70% opacity.
        holder.card.setAlpha(position < startPosition ? 0.7f : 1f);

        holder.author.setText(item.getAuthorName());
        // The edited date is shown when present, otherwise the creation date.
        holder.date.setText(item.getEditedDate() != null ? item.getEditedDate() : item.getCreatedDate());
        // hostCache is null when the context is neither discussion activity.
        PhotoLoadTask.loadInto(holder.avatar, Integer.toString(item.getAuthorId()), "l", context, hostCache());
        holder.avatar.setOnClickListener(v -> {
            if (itemActionListener != null) {
                itemActionListener.onUserClick(item);
            }
        });

        holder.title.setText(item.getTitle());
        holder.title.setVisibility(StringUtil.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
        holder.title.setOnClickListener(v -> adjust(holder, position, v));
        holder.card.setOnClickListener(v -> adjust(holder, position, v));

        // A message with a draft reply shows the draft mark; tapping it opens the draft.
        holder.draftMark.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
        holder.draftMark.setOnClickListener(v -> {
            adjust(holder, position, v);
            openReply(holder, position, v);
        });

        // Read flag
        boolean read = item.getRead() != null && item.getRead() && !readPositions.contains(String.valueOf(position));
        if (read) {
            holder.checkButton.setImageResource(R.drawable.ic_complete_green);
            holder.checkButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));
        } else {
            // mutate keeps the colour filter from tinting the shared drawable of other buttons.
            holder.checkButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp).mutate());
            holder.checkButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
        }
        // The listener is given the adapter, the message and the position captured at bind time.
        holder.checkButton.setOnClickListener(new LikeClickListener(this, item, position));
        holder.pinLayout.setOnClickListener(v -> adjust(holder, position, v));

        bindBody(holder, item, deleted, position);
        bindLinks(holder, item, deleted);
        bindAttachments(holder, item, deleted);

        // Reply
        holder.reply.setVisibility(readOnly || deleted ? View.GONE : View.VISIBLE);
        holder.reply.setOnClickListener(v -> openReply(holder, position, v));

        // Rating
        holder.rate.setVisibility(rateFeedback && !deleted ? View.VISIBLE : View.GONE);
        // Rate 3 shows the three-star icon at full opacity. Rate 0 shows the one-star icon at 40%
        // opacity.
        holder.rate.setImageResource(starIcon(item.getRate()));
        holder.rate.setAlpha(item.getRate() > 0 ? 1f : 0.4f);
        holder.rate.setOnClickListener(v -> {
            if (itemActionListener != null) {
                itemActionListener.onRateClick(item, v, position, true);
            }
        });
        // The long click is consumed only for a rated message, and it reports selected=false.
        holder.rate.setOnLongClickListener(v -> {
            if (itemActionListener != null && item.getRate() > 0) {
                itemActionListener.onRateClick(item, v, position, false);
                return true;
            }
            return false;
        });

        // Thumbs-up
        boolean showReaction = reactionEnabled && !deleted;
        holder.thumbsup.setVisibility(showReaction ? View.VISIBLE : View.GONE);
        holder.count.setVisibility(showReaction ? View.VISIBLE : View.GONE);
        // With no reaction object, the button shows unselected and the count 0. A count of 0 also
        // makes the count tap do nothing.
        boolean yours = item.getReaction() != null && Boolean.TRUE.equals(item.getReaction().getThumbsup().getYourReaction());
        int total = item.getReaction() != null ? item.getReaction().getThumbsup().getCount() : 0;
        holder.thumbsup.setImageResource(yours ? R.drawable.ic_thumbs_up_solid : R.drawable.ic_thumbs_up_regular);
        holder.count.setText(String.valueOf(total));
        holder.count.setTextColor(ContextCompat.getColor(context, yours ? R.color.option_button_activated : R.color.color_txt_mark_as_read));
        holder.thumbsup.setOnClickListener(v -> {
            if (itemActionListener != null) {
                v.startAnimation(likeAnimation);
                itemActionListener.onThumbsupClick(item, position);
            }
        });
        holder.count.setOnClickListener(v -> {
            if (itemActionListener != null && total > 0) {
                itemActionListener.onThumbsupCountClick(item, position);
            }
        });

        // More: copying the link is always offered; editing and deleting only for my own message
        // of a thread open for posting.
        holder.more.setVisibility(deleted ? View.GONE : View.VISIBLE);
        holder.more.setOnClickListener(v -> {
            if (itemActionListener != null) {
                // own is passed as both canDelete and canEdit, while canCopyLink is always true.
                boolean own = mine && !readOnly;
                itemActionListener.onMoreClick(v, item, position, own, true, own);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return messages == null ? 0 : messages.size();
    }

    private void adjust(MessageHolder holder, int position, View view) {
        if (adjustCallback != null) {
            adjustCallback.onAdjust(position, view);
        }
    }

    private void openReply(MessageHolder holder, int position, View view) {
        if (quoteMenuListener == null) {
            return;
        }
        MessageItem item = messages.get(position);
        MessageData data = bodies.get(item.getMessageId());
        // Quotes come from this message's own body only. A message never bound has none.
        ArrayList<String> quoteSelected = data != null ? sortedQuotes(data) : new ArrayList<>();
        ArrayList<PostMsgItem> postList = new ArrayList<>();
        String id = String.valueOf(item.getMessageId());
        for (PostMsgItem draft : drafts) {
            // Drafts are matched by comparing the message id, as a string, with their replyTo.
            if (id.equals(draft.getReplyTo())) {
                postList.add(draft);
            }
        }
        quoteMenuListener.onReply(position, view, quoteSelected, postList);
    }

    private void bindBody(MessageHolder holder, MessageItem item, boolean deleted, int position) {
        // Each body is built once per message id and then reused, so its quote picks survive
        // scrolling and rebinding.
        MessageData data = bodies.get(item.getMessageId());
        if (data == null) {
            data = buildBody(item, deleted);
            bodies.put(item.getMessageId(), data);
        }
        holder.bodyData = data;
        // A new RichTextAdapter is created on each bind, but it wraps the same cached MessageData.
        holder.body.setAdapter(new RichTextAdapter(data, context));
    }

    /**
     * Splits the body into paragraphs: quoted parts (lines starting with "&gt;", or blockquote
     * elements of a rich body) and plain parts.
     */
    private MessageData buildBody(MessageItem item, boolean deleted) {
        ArrayList<ArrayList<MessageLine>> rows = new ArrayList<>();
        // A deleted message becomes a single paragraph holding the "deleted" string, and its real
        // content is never read.
        if (deleted) {
            ArrayList<MessageLine> row = new ArrayList<>();
            row.add(new MessageLine(context.getString(R.string.deleted), false, true));
            rows.add(row);
            return new MessageData(rows);
        }
        String html = item.getHtmlContent();
        // For example, "a<blockquote>b</blockquote>c" gives three paragraphs: plain [a], quote [b]
        // and plain [c].
        if (richEdit && StringUtil.isNotEmpty(html)) {
            Matcher matcher = BLOCKQUOTE.matcher(html);
            int last = 0;
            while (matcher.find()) {
                addLines(rows, htmlText(html.substring(last, matcher.start())), false);
                addLines(rows, htmlText(matcher.group(1)), true);
                last = matcher.end();
            }
            addLines(rows, htmlText(html.substring(last)), false);
        } else {
            String text = item.getText() != null ? item.getText() : "";
            // The -1 limit keeps trailing empty lines. For example, "x\n>y\n>z" gives a plain [x]
            // and one quote paragraph [y, z], with the "&gt;" removed.
            for (String line : text.split("\n", -1)) {
                boolean quote = line.startsWith(">");
                addLine(rows, quote ? line.substring(1) : line, quote);
            }
        }
        return new MessageData(rows);
    }

    private static String htmlText(String html) {
        // Tags are stripped to plain text, and leading and trailing whitespace is trimmed.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    private static void addLines(ArrayList<ArrayList<MessageLine>> rows, String text, boolean quote) {
        // Skips empty segments, such as the empty text before a blockquote that opens the body.
        if (text.isEmpty()) {
            return;
        }
        // Without a limit, trailing empty lines are dropped here, unlike the plain-text path.
        for (String line : text.split("\n")) {
            addLine(rows, line, quote);
        }
    }

    /**
     * A line joins the last paragraph when it is of the same kind, else it starts a new one.
     */
    private static void addLine(ArrayList<ArrayList<MessageLine>> rows, String text, boolean quote) {
        ArrayList<MessageLine> row = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        // A row never ends up empty, because every new row gets a line straight away, so reading
        // its last line is valid.
        if (row == null || row.get(row.size() - 1).isQuote() != quote) {
            row = new ArrayList<>();
            rows.add(row);
        }
        row.add(new MessageLine(text, quote, false));
    }

    /**
     * Quote texts ordered by paragraph, then by offset.
     */
    private static ArrayList<String> sortedQuotes(MessageData data) {
        // Sorting a copy leaves the body's own choice list untouched. For example, (1,5), (0,9),
        // (1,2) become (0,9), (1,2), (1,5).
        ArrayList<ChooseQuote> choices = new ArrayList<>(data.getChooseQuotes());
        choices.sort((a, b) -> a.getPosition() != b.getPosition() ? Integer.compare(a.getPosition(), b.getPosition()) : Integer.compare(a.getOffset(), b.getOffset()));
        ArrayList<String> texts = new ArrayList<>();
        for (ChooseQuote choice : choices) {
            texts.add(choice.getText());
        }
        return texts;
    }

    /**
     * Web addresses in the body: message links and course forum links open in the app, others in
     * a browser.
     */
    private void bindLinks(MessageHolder holder, MessageItem item, boolean deleted) {
        holder.links.removeAllViews();
        if (deleted) {
            return;
        }
        // In rich mode, the plain text and the raw HTML are searched together, so URLs that appear
        // only in href attributes are found too. URLs found twice are added once.
        String source = richEdit && StringUtil.isNotEmpty(item.getHtmlContent()) ? htmlText(item.getHtmlContent()) + " " + item.getHtmlContent() : item.getText();
        if (source == null) {
            return;
        }
        ArrayList<String> found = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(source);
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.startsWith("http") || found.contains(url)) {
                continue;
            }
            found.add(url);
            TextView link = new TextView(context);
            link.setText(url);
            link.setTextColor(ContextCompat.getColor(context, R.color.option_button_activated));
            link.setPadding(0, dp(4), 0, dp(4));
            link.setOnClickListener(v -> openLink(url));
            holder.links.addView(link);
        }
    }

    private void openLink(String url) {
        if (itemActionListener == null) {
            return;
        }
        // Message links are tested first, then course forum links. Anything else is handed to
        // whatever app handles ACTION_VIEW.
        if (url.contains("/svlAirCampus/mes/")) {
            itemActionListener.onMessageLinkClick(url);
        } else if (url.contains("/course/") && url.contains("/forum/")) {
            itemActionListener.onCourseLinkClick(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * The message's enclosure links, by file name; tapping one downloads it.
     */
    private void bindAttachments(MessageHolder holder, MessageItem item, boolean deleted) {
        holder.attachments.removeAllViews();
        if (deleted || item.getLinks() == null) {
            return;
        }
        // Entries that are not LinkItem, or that have an empty href, are skipped. Each file row is
        // labelled with its file name, or with the href when there is no name.
        for (Object entry : item.getLinks()) {
            if (!(entry instanceof LinkItem)) {
                continue;
            }
            LinkItem link = (LinkItem) entry;
            if (StringUtil.isEmpty(link.getHref())) {
                continue;
            }
            TextView file = new TextView(context);
            file.setText(StringUtil.isNotEmpty(link.getFileName()) ? link.getFileName() : link.getHref());
            file.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach_file_black_24dp, 0, 0, 0);
            file.setPadding(0, dp(4), 0, dp(4));
            file.setOnClickListener(v -> {
                if (itemActionListener != null) {
                    itemActionListener.onFileLinkClick(link.getHref());
                }
            });
            holder.attachments.addView(file);
        }
    }

    /**
     * Ratings 2 to 5 get their own icons. Any other value, including 0 and 1, gets the one-star
     * icon.
     */
    private static int starIcon(int rate) {
        switch (rate) {
            case 2:
                return R.drawable.ic_star_two;
            case 3:
                return R.drawable.ic_star_three;
            case 4:
                return R.drawable.ic_star_four;
            case 5:
                return R.drawable.ic_star_five;
            default:
                return R.drawable.ic_star_one;
        }
    }

    /**
     * Picks the avatar cache of whichever discussion activity hosts the list. Any other context
     * gets null.
     */
    private LruCache<String, Bitmap> hostCache() {
        if (context instanceof DiscussionActivity) {
            return ((DiscussionActivity) context).bitmapCache;
        } else if (context instanceof NotificationActivity) {
            return ((NotificationActivity) context).photoCache;
        }
        return null;
    }

    /**
     * The result is truncated: 33dp at density 2.75 gives 90.75, which becomes 90.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Both row layouts use the same view ids except for the card, whose id is passed in.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final ImageView avatar;
        final TextView author;
        final TextView date;
        final View pinLayout;
        final AppCompatImageButton checkButton;
        final TextView title;
        final ImageView draftMark;
        final RecyclerView body;
        final LinearLayout links;
        final LinearLayout attachments;
        final ImageView reply;
        final ImageView rate;
        final ImageView thumbsup;
        final TextView count;
        final ImageView more;
        /**
         * Set by bindBody. The body touch listener reports quote counts only once this is set.
         */
        MessageData bodyData;

        MessageHolder(View itemView, int cardId) {
            super(itemView);
            card = itemView.findViewById(cardId);
            avatar = itemView.findViewById(R.id.civAuthor);
            author = itemView.findViewById(R.id.tvAuthor);
            date = itemView.findViewById(R.id.tvDate);
            pinLayout = itemView.findViewById(R.id.rlPinButtonLayout);
            checkButton = itemView.findViewById(R.id.checkButton);
            title = itemView.findViewById(R.id.tvMessage);
            draftMark = itemView.findViewById(R.id.imgInfo);
            body = itemView.findViewById(R.id.rvMessageBody);
            links = itemView.findViewById(R.id.llLinks);
            attachments = itemView.findViewById(R.id.llAttachments);
            reply = itemView.findViewById(R.id.ivReply);
            rate = itemView.findViewById(R.id.ivRate);
            thumbsup = itemView.findViewById(R.id.ivThumbsup);
            count = itemView.findViewById(R.id.tvCount);
            more = itemView.findViewById(R.id.ivMore);
        }
    }
}
