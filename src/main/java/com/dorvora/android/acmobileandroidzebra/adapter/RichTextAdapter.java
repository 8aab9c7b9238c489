/*
 * Renders a list of message items and lets the user pick whole lines to quote by tapping them.
 * Each item is a list of MessageLine objects joined into one newline-separated text.
 * getItemViewType sorts each item into a collapsible quote view (type 1) or a plain message view
 * (type 2). onBindViewHolder fills the text, wires a show-more toggle for quote items and installs
 * a touch listener that toggles a highlight span on the tapped line. Picked lines live in the
 * ChooseQuote list held by the MessageData, which the touch listeners, highlightKeywords and
 * getSortedQuoteTexts all read or write, so highlights are redrawn from that list whenever text is
 * reset.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionDetailFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import model.ChooseQuote;
import model.MessageData;
import model.MessageLine;

/**
 * Keeps no copy of the data: every count, bind and tap reads messages directly, so changes to its
 * lists show up on the next bind.
 */
public class RichTextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source of the items, with getMessages giving one list of lines per position, and of the
     * shared ChooseQuote selection list.
     */
    private final MessageData messages;
    /**
     * Used to inflate rows and to resolve strings and colors; the show-more label is compared
     * against its strings to tell the toggle state.
     */
    private final Context context;
    public interface ChangeListener {

    }

    private ChangeListener listener;

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Takes the data and context as given; nothing is bound until RecyclerView asks for holders.
     */
    public RichTextAdapter(MessageData messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Only viewType 1 gets the quote layout; any other value, including 2 from
        // getItemViewType, falls back to the plain layout.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_quote_mess, parent, false);
            return new QuoteViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_normal_mess, parent, false);
            return new NormalViewHolder(view);
        }
    }

    /**
     * Binds by view type; the casts to QuoteViewHolder or NormalViewHolder rely on
     * onCreateViewHolder having built holders from the same type values.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The item's lines; the lambdas and listeners below capture this list and the bind
        // position, so a later tap or toggle works on the values seen at bind time.
        List<MessageLine> lines = messages.getMessages().get(position);
        // Display text for both branches; the quote branch replaces it with the result of a build
        // method.
        StringBuilder clickAbleText = new StringBuilder();
        int type = holder.getItemViewType();

        if (type == 1) {
            // Counts lines flagged isQuote. With two or more the item starts collapsed; otherwise
            // it starts fully expanded and the line count after layout decides the toggle.
            int countChooseQuote = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).isQuote()) {
                    countChooseQuote++;
                }
            }
            if (countChooseQuote > 1) {
                ((QuoteViewHolder) holder).showMoreView.setText(context.getString(R.string.show_more));
                // Example: lines "", "A", "B" collapse to "\nA" shown on two rows, while lines
                // "A", "B" collapse to "A" on a single line.
                clickAbleText = buildCollapsedText(lines, ((QuoteViewHolder) holder).quoteView);
            } else {
                ((QuoteViewHolder) holder).showMoreView.setText(context.getString(R.string.show_less));
                // The expanded text is every line joined by newlines; the label reads show_less so
                // the next toggle collapses it.
                clickAbleText = buildExpandedText(lines, ((QuoteViewHolder) holder).quoteView);
            }

            ((QuoteViewHolder) holder).quoteView.setText(clickAbleText);

            // With one or no quote lines, setupShowMore is posted to run after layout. The
            // visibility call right after this block runs first and hides the toggle; the posted
            // check may then show it again if the text lays out on more than one line.
            if (countChooseQuote > 1) {
                ((QuoteViewHolder) holder).showMoreView.setVisibility(View.VISIBLE);
            } else {
                ((QuoteViewHolder) holder).quoteView.post(() -> setupShowMore(holder));
            }

            ((QuoteViewHolder) holder).showMoreView.setVisibility(countChooseQuote > 1 ? View.VISIBLE : View.GONE);

            ((QuoteViewHolder) holder).showMoreView.setOnClickListener(v -> onShowMoreClick(holder, lines, v));

            ((QuoteViewHolder) holder).quoteView.setOnTouchListener(new View.OnTouchListener() {
                // Time of the last ACTION_DOWN on this view; each bind installs a new listener, so
                // this starts at zero.
                private long lastDownTime = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Taps are ignored when the whole list holds a single item whose first line is
                    // deleted; returning false leaves the event to the TextView.
                    if ((messages.getMessages().size() == 1 && !messages.getMessages().get(0).isEmpty() && messages.getMessages().get(0).get(0).isDeleted())) {
                        return false;
                    }
                    TextView textView = (TextView) v;

                    // Only DOWN and UP are handled; other actions fall through to the final return
                    // false.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastDownTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:

                            long duration = System.currentTimeMillis() - lastDownTime;
                            // A press of 500 ms or more between DOWN and UP counts as long. For
                            // example, DOWN at t=1000 and UP at t=1600 gives 600, a long press.
                            boolean isLongClick = duration >= 500;

                            int touchY = (int) event.getY();
                            // Converts the touch y into layout coordinates by removing the top
                            // padding and adding the scroll, then asks the Layout for the visual
                            // line at that height.
                            int offset = touchY - textView.getTotalPaddingTop() + textView.getScrollY();
                            int line = textView.getLayout().getLineForVertical(offset);

                            int start = textView.getLayout().getLineStart(line);
                            CharSequence charSequence = textView.getText();
                            String allText = charSequence.toString();

                            // The selected range covers the whole newline-separated line, not just
                            // one wrapped visual line: end is the next newline at or after start,
                            // or the end of the text.
                            int end = allText.indexOf("\n", start);
                            if (end == -1) {
                                end = allText.length();
                            }

                            // previous steps back to just after the newline before start. Example:
                            // for text "ab\ncd" tapped on the second line, start is 3, end is 5
                            // and previous is 3, selecting "cd".
                            int previous = allText.lastIndexOf("\n", start);
                            if (previous == -1) {
                                previous = 0;
                            } else {
                                previous = previous + 1;
                            }

                            // Empty lines give an empty range and are skipped. Example: in
                            // "a\n\nb" the middle line starts at 2, end is 2 and previous becomes
                            // 3, so previous >= end.
                            if (previous >= end) {
                                return false;
                            }

                            // On a long press, the static descendantFocusBlocked flag and the
                            // current picks together decide whether this press goes on to toggle a
                            // highlight.
                            if (isLongClick) {
                                // When quotes are already picked, a long press clears the flag and
                                // installs a selection callback whose onCreateActionMode returns
                                // false, so no selection action mode starts. It then stops without
                                // toggling.
                                if (messages.getChooseQuotes().size() > 0) {
                                    DiscussionDetailFragment.descendantFocusBlocked = false;
                                    textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                                        @Override
                                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                            return false;
                                        }

                                        @Override
                                        public void onDestroyActionMode(ActionMode mode) {

                                        }
                                    });

                                    return false;
                                } else {
                                    // With no picks yet, the callback allows the action mode to be
                                    // created. On a press where the flag is clear, the flag is set
                                    // and the method stops. If the flag is already set, the press
                                    // falls through to the toggle below.
                                    textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                                        @Override
                                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                            return true;
                                        }

                                        @Override
                                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                            return false;
                                        }

                                        @Override
                                        public void onDestroyActionMode(ActionMode mode) {

                                        }
                                    });

                                    if (!DiscussionDetailFragment.descendantFocusBlocked) {
                                        DiscussionDetailFragment.descendantFocusBlocked = true;
                                        return false;
                                    }
                                }
                            }

                            // Works on a copy of the current text so existing spans, including
                            // other highlights, are carried over when it is set back.
                            Spannable spannable = new SpannableString(charSequence);

                            // Looks for the highlight color among the background spans in the
                            // line's range; a match means the line is already picked.
                            BackgroundColorSpan[] isExitSpan = spannable.getSpans(previous, end, BackgroundColorSpan.class);
                            boolean isExit = false;

                            for (BackgroundColorSpan span : isExitSpan) {
                                if (span.getBackgroundColor() == Color.parseColor("#DDD4F6")) {
                                    isExit = true;
                                    break;
                                }
                            }

                            // Already picked: removes the first highlight span found. It also
                            // drops the ChooseQuote equal to one built from the line text, this
                            // position and its start offset; List.remove matches by equals.
                            if (isExit) {
                                for (BackgroundColorSpan span : isExitSpan) {
                                    if (span.getBackgroundColor() == Color.parseColor("#DDD4F6")) {
                                        spannable.removeSpan(span);
                                        ArrayList<ChooseQuote> chooseQuotes = messages.getChooseQuotes();
                                        chooseQuotes.remove(new ChooseQuote(allText.substring(previous, end), position, previous));
                                        messages.setChooseQuotes(chooseQuotes);
                                        break;
                                    }
                                }
                            } else {
                                // Not picked: if the flag is set, this UP only clears it and
                                // highlights nothing. Otherwise the line is highlighted and
                                // recorded.
                                if (DiscussionDetailFragment.descendantFocusBlocked) {
                                    DiscussionDetailFragment.descendantFocusBlocked = false;
                                    return false;
                                } else {
                                    BackgroundColorSpan highLightSpan = new BackgroundColorSpan(Color.parseColor("#DDD4F6"));

                                    // INCLUSIVE_EXCLUSIVE covers [previous, end), the same range
                                    // whose substring is stored in the new ChooseQuote.
                                    spannable.setSpan(highLightSpan, previous, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    ArrayList<ChooseQuote> chooseQuotes = messages.getChooseQuotes();
                                    chooseQuotes.add(new ChooseQuote(allText.substring(previous, end), position, previous));
                                    messages.setChooseQuotes(chooseQuotes);
                                }
                            }

                            // setTextKeepState keeps the current selection. Any exception is only
                            // logged, and the list change above has already been made by then.
                            try {
                                textView.setTextKeepState(spannable);
                            } catch (Exception e) {
                                AppLog.errorThrowable("引用返信の不具合", e);
                            }
                    }
                    // Every path returns false, so the TextView still gets each event for its own
                    // handling.
                    return false;
                }
            });

            ((QuoteViewHolder) holder).quoteView.post(() -> highlightQuoteText(holder));
        } else {
            // Plain items join all lines with newlines and no trailing newline: lines "a" and "b"
            // become "a\nb".
            for (int i = 0; i < lines.size(); i++) {
                if (i != lines.size() - 1) {
                    clickAbleText.append(lines.get(i).getText()).append("\n");
                } else {
                    clickAbleText.append(lines.get(i).getText());
                }
            }

            // One deleted line is enough to draw the whole item in the deleted color.
            boolean isRemove = false;
            for (MessageLine line : lines) {
                if (line.isDeleted()) {
                    isRemove = true;
                    break;
                }
            }

            ((NormalViewHolder) holder).messageView.setVisibility(View.VISIBLE);
            ((NormalViewHolder) holder).messageView.setText(clickAbleText);
            // Highlights are reapplied after setText because the new plain text carries no spans.
            highlightKeywords(((NormalViewHolder) holder).messageView);

            // The else branch restores the colors captured when the holder was created, so a
            // recycled holder that last showed a deleted item does not keep that color.
            if (isRemove) {
                ((NormalViewHolder) holder).messageView.setTextColor(ContextCompat.getColor(context, R.color.deleted_remark));
            } else {
                ((NormalViewHolder) holder).messageView.setTextColor(((NormalViewHolder) holder).defaultTextColors);
            }

            ((NormalViewHolder) holder).messageView.setOnTouchListener(new View.OnTouchListener() {
                // Same line-picking steps as the quote listener, applied to the plain message view
                // with this bind position.
                private long lastDownTime = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((messages.getMessages().size() == 1 && !messages.getMessages().get(0).isEmpty() && messages.getMessages().get(0).get(0).isDeleted())) {
                        return false;
                    }

                    TextView textView = (TextView) v;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastDownTime = System.currentTimeMillis();
                            break;

                        // The line range, the 500 ms threshold, the empty-line check and the flag
                        // handling all match the quote listener, and picks are stored in the same
                        // shared list.
                        case MotionEvent.ACTION_UP:
                            long duration = System.currentTimeMillis() - lastDownTime;
                            boolean isLongClick = duration >= 500;

                            int touchY = (int) event.getY();
                            int offset = touchY - textView.getTotalPaddingTop() + textView.getScrollY();
                            int line = textView.getLayout().getLineForVertical(offset);

                            int start = textView.getLayout().getLineStart(line);
                            CharSequence charSequence = textView.getText();
                            String allText = charSequence.toString();

                            int end = allText.indexOf("\n", start);
                            if (end == -1) {
                                end = allText.length();
                            }

                            int previous = allText.lastIndexOf("\n", start);
                            if (previous == -1) {
                                previous = 0;
                            } else {
                                previous = previous + 1;
                            }

                            if (previous >= end) {
                                return false;
                            }

                            if (isLongClick) {
                                if (messages.getChooseQuotes().size() > 0) {
                                    DiscussionDetailFragment.descendantFocusBlocked = false;
                                    textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                                        @Override
                                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                            return false;
                                        }

                                        @Override
                                        public void onDestroyActionMode(ActionMode mode) {
                                        }
                                    });

                                    return false;
                                } else {
                                    textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                                        @Override
                                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                            return true;
                                        }

                                        @Override
                                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                            return false;
                                        }

                                        @Override
                                        public void onDestroyActionMode(ActionMode mode) {

                                        }
                                    });

                                    if (!DiscussionDetailFragment.descendantFocusBlocked) {
                                        DiscussionDetailFragment.descendantFocusBlocked = true;
                                        return false;
                                    }
                                }
                            }

                            Spannable spannable = new SpannableString(charSequence);

                            BackgroundColorSpan[] isExitSpan = spannable.getSpans(previous, end, BackgroundColorSpan.class);
                            boolean isExit = false;

                            for (BackgroundColorSpan span : isExitSpan) {
                                if (span.getBackgroundColor() == Color.parseColor("#DDD4F6")) {
                                    isExit = true;
                                    break;
                                }
                            }

                            if (isExit) {
                                for (BackgroundColorSpan span : isExitSpan) {
                                    if (span.getBackgroundColor() == Color.parseColor("#DDD4F6")) {
                                        spannable.removeSpan(span);
                                        ArrayList<ChooseQuote> chooseQuotes = messages.getChooseQuotes();
                                        chooseQuotes.remove(new ChooseQuote(allText.substring(previous, end), position, previous));
                                        messages.setChooseQuotes(chooseQuotes);
                                        break;
                                    }
                                }
                            } else {
                                if (DiscussionDetailFragment.descendantFocusBlocked) {
                                    DiscussionDetailFragment.descendantFocusBlocked = false;
                                    return false;
                                } else {
                                    BackgroundColorSpan highLightSpan = new BackgroundColorSpan(Color.parseColor("#DDD4F6"));

                                    spannable.setSpan(highLightSpan, previous, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    ArrayList<ChooseQuote> chooseQuotes = messages.getChooseQuotes();
                                    chooseQuotes.add(new ChooseQuote(allText.substring(previous, end), position, previous));
                                    messages.setChooseQuotes(chooseQuotes);
                                }
                            }

                            try {
                                textView.setTextKeepState(spannable);
                            } catch (Exception e) {
                                AppLog.errorThrowable("引用返信の不具合", e);
                            }
                    }
                    return false;
                }
            });
        }
    }

    StringBuilder buffer = new StringBuilder();

    /**
     * Joins every line with newlines and lets the view grow by setting a very large max line count
     * and multi-line mode, which undoes what buildCollapsedText set. It returns a new builder and
     * leaves the lines unchanged.
     */
    private StringBuilder buildExpandedText(List<MessageLine> lines, TextView quoteView) {
        StringBuilder newText = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            if (i != lines.size() - 1) {
                newText.append(lines.get(i).getText()).append("\n");
            } else {
                newText.append(lines.get(i).getText());
            }
        }

        quoteView.setMaxLines(1000000000);
        quoteView.setSingleLine(false);

        return newText;
    }

    /**
     * Builds the collapsed preview and sizes the view to match; an empty list yields empty text
     * and leaves the view settings as they were.
     */
    private StringBuilder buildCollapsedText(List<MessageLine> lines, TextView quoteView) {
        StringBuilder newText = new StringBuilder();

        if (lines.size() > 0) {
            if (lines.size() > 1) {
                // With two or more lines and an empty first line, the second line is shown too on
                // two rows so the preview is not blank. Otherwise only the first line is shown in
                // single-line mode.
                if (lines.get(0).getText().equals("")) {
                    newText.append(lines.get(0).getText()).append("\n").append(lines.get(1).getText());
                    quoteView.setLines(2);
                } else {
                    newText.append(lines.get(0).getText());
                    quoteView.setSingleLine(true);
                    quoteView.setLines(1);
                }
            } else {
                newText.append(lines.get(0).getText());
                quoteView.setSingleLine(true);
                quoteView.setLines(1);
            }
        }

        return newText;
    }


    /**
     * Views for a quote item: the quote text and the show-more/show-less toggle label.
     */
    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        private final TextView quoteView;
        private final TextView showMoreView;

        public QuoteViewHolder(@NonNull View itemView) {
            super(itemView);

            this.quoteView = itemView.findViewById(R.id.tvQuote);
            this.showMoreView = itemView.findViewById(R.id.tvShowMore);
        }
    }

    /**
     * Type 1 when the item's last line is a quote, otherwise 2. An empty item is type 2, and the
     * size check keeps lines.get(size - 1) from running on an empty list.
     */
    @Override
    public int getItemViewType(int position) {
        List<MessageLine> lines = messages.getMessages().get(position);

        if (lines.size() > 0 && lines.get(lines.size() - 1).isQuote()) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Runs posted, after the quote text has been laid out, because getLineCount depends on layout.
     */
    private static void setupShowMore(RecyclerView.ViewHolder holder) {
        QuoteViewHolder quoteHolder = (QuoteViewHolder) holder;

        // More than one laid-out line, from newlines or wrapping, shows the toggle, forces
        // single-line display and sets the label to show_more so the next click expands.
        boolean needShowMore = ((QuoteViewHolder) holder).quoteView.getLineCount() > 1;

        if (needShowMore) {
            quoteHolder.showMoreView.setVisibility(View.VISIBLE);
            quoteHolder.quoteView.setSingleLine(true);
            quoteHolder.showMoreView.setText(R.string.show_more);
        } else {
            quoteHolder.showMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the toggle so it runs after the click has been dispatched.
     */
    private void onShowMoreClick(RecyclerView.ViewHolder holder, List<MessageLine> lines, View v) {

        ((QuoteViewHolder) holder).showMoreView.post(() -> toggleExpand(holder, lines));
    }

    /**
     * The toggle state lives only in the label text. setText below drops all spans, so highlights
     * are redrawn in a posted call after the new layout.
     */
    private void toggleExpand(RecyclerView.ViewHolder holder, List<MessageLine> lines) {
        boolean isExpanded = ((QuoteViewHolder) holder).showMoreView.getText().toString().equals(context.getString(R.string.show_more));

        StringBuilder newText;
        // Label show_more means switch to the full text and set show_less; any other label goes
        // back to the collapsed preview and show_more.
        if (isExpanded) {
            ((QuoteViewHolder) holder).showMoreView.setText(context.getString(R.string.show_less));
            newText = buildExpandedText(lines, ((QuoteViewHolder) holder).quoteView);
        } else {
            ((QuoteViewHolder) holder).showMoreView.setText(context.getString(R.string.show_more));
            newText = buildCollapsedText(lines, ((QuoteViewHolder) holder).quoteView);
        }

        ((QuoteViewHolder) holder).quoteView.setText(newText);
        ((QuoteViewHolder) holder).quoteView.post(() -> highlightQuoteText(holder));
    }

    /**
     * Views for a plain message item.
     */
    static class NormalViewHolder extends RecyclerView.ViewHolder {
        private final TextView messageView;
        private final ColorStateList defaultTextColors;

        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);

            this.messageView = itemView.findViewById(R.id.tvNormalMess);
            // Captured once at creation, before any bind changes the color, so it holds the
            // layout's own text colors.
            this.defaultTextColors = this.messageView.getTextColors();
        }
    }

    /**
     * Redraws highlights for every picked quote whose text occurs in this view, matching by text
     * only. Each is marked at the first occurrence indexOf finds, whatever its stored position or
     * offset. Example: for text "hi\nok" and a pick "ok", the span covers [3, 5).
     */
    private void highlightKeywords(TextView textView) {
        CharSequence charSequence = textView.getText();
        String allText = charSequence.toString();

        for (ChooseQuote choice : messages.getChooseQuotes()) {
            if (allText.contains(choice.getText())) {
                int previous = allText.indexOf(choice.getText());
                int end = previous + choice.getText().length();

                // Re-read the text so earlier highlights are kept
                Spannable spannable = new SpannableString(textView.getText());
                BackgroundColorSpan highLightSpan = new BackgroundColorSpan(Color.parseColor("#DDD4F6"));
                spannable.setSpan(highLightSpan, previous, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


                // Each pick sets the text again; a failure is logged and the loop goes on with the
                // next pick.
                try {
                    textView.setTextKeepState(spannable);
                } catch (Exception e) {
                    AppLog.errorThrowable("引用返信の不具合", e);
                }
            }
        }
    }

    /**
     * Reapplies highlights to a quote holder's text view; it is called posted so it runs after
     * setText and layout.
     */
    private void highlightQuoteText(RecyclerView.ViewHolder holder) {
        TextView textView = ((QuoteViewHolder) holder).quoteView;
        highlightKeywords(textView);
    }

    /**
     * One row per entry in messages.getMessages().
     */
    @Override
    public int getItemCount() {
        return messages.getMessages().size();
    }

    /**
     * Sorts the shared ChooseQuote list in place, so the stored order changes for every later
     * reader, then returns just the texts.
     */
    public ArrayList<String> getSortedQuoteTexts() {
        // Two stable sorts: ordered by position, then by offset
        messages.getChooseQuotes().sort(Comparator.comparingInt(choice -> choice.getOffset()));
        // Example: picks at (position 2, offset 0), (1, 5) and (1, 0) end up as (1, 0), (1, 5),
        // (2, 0) after both sorts.
        messages.getChooseQuotes().sort(Comparator.comparingInt(choice -> choice.getPosition()));

        // Build the final list of strings
        ArrayList<String> quoteTexts = new ArrayList<>();

        // Returns a new list; an empty selection gives an empty list.
        for (ChooseQuote choice : messages.getChooseQuotes()) {
            quoteTexts.add(choice.getText());
        }

        return quoteTexts;
    }
}
