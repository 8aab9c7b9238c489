/*
 * RecyclerView adapter in which each row is a section showing its title, a status summary and a
 * nested lecture grid. onBindViewHolder builds the summary text: it splits the section's items
 * according to fragment.currentFilter(), then calls appendSectionStatus or appendStatusLine, with
 * formatTotalDuration supplying the remaining-time text. Each nested LearningItemAdapter2 gets
 * this adapter as its listener. Its events are forwarded to the SectionEventListener until
 * release() clears the listener.
 */
package app.lecturelist;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.LearningItemAdapter2;
import com.dorvora.android.acmobileandroidzebra.enumtype.OptionLectureStatus;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureListFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.SectionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SectionListAdapter extends RecyclerView.Adapter<SectionListAdapter.SectionViewHolder> implements LearningItemAdapter2.LearningItemListener {

    /**
     * Held by reference, not copied; getItemCount and onLectureUpdate both read this same list.
     */
    private final ArrayList<SectionItem> sections;
    private final Context context;
    private final LectureListFragment fragment;
    /**
     * Not final, so that release() can clear it.
     */
    private SectionEventListener listener;
    /**
     * spanCount and itemWidth are passed unchanged to every nested LearningItemAdapter2.
     */
    private final int spanCount;
    private final int itemWidth;

    public SectionListAdapter(LectureListFragment fragment, Context context, ArrayList<SectionItem> sections, SectionEventListener listener, int spanCount, int itemWidth) {
        this.fragment = fragment;
        this.context = context;
        this.sections = sections;
        this.listener = listener;
        this.spanCount = spanCount;
        this.itemWidth = itemWidth;
    }

    /**
     * セクション学習追加の表示
     *
     * @param sb        文字列ビルダー
     * @param context   コンテキスト
     * @param items     講義リスト
     * @param timeExp   学習時間の表示
     * @param completed 完了・未完了
     */
    private void appendSectionStatus(StringBuilder sb, Context context, List<LearningItem> items, String timeExp, boolean completed) {

        // partitioningBy always maps both true and false, so each list exists, possibly empty;
        // enabled items form the first list and disabled items the second.
        Map<Boolean, List<LearningItem>> partition =
                items.stream().collect(Collectors.partitioningBy(LearningItem::isEnabled));
        appendStatusLine(sb, context, partition.getOrDefault(true, Collections.emptyList()),
                partition.getOrDefault(false, Collections.emptyList()),
                timeExp, completed ? context.getString(R.string.complete_learning) : context.getString(R.string.in_complete_learning));
    }

    /**
     * Picks one of three formats by which lists are empty and appends nothing when both are empty;
     * each segment starts with two spaces, so a second call on the same builder stays separated.
     */
    private void appendStatusLine(StringBuilder sb, Context context, List<LearningItem> weHanbiteru, List<LearningItem> weNeteiru, String timeExp, String s) {
        boolean enabledEmpty = weHanbiteru.isEmpty();
        boolean disabledEmpty = weNeteiru.isEmpty();
        // Example: 0 enabled and 3 disabled items uses the estimate format with count 3, timeExp
        // and the plural lecture string, because a size above 1 picks lectures.
        if (enabledEmpty && !disabledEmpty) {
            sb.append("  ")
                    .append(context.getString(R.string.learning_incomplete_estimate,
                            weNeteiru.size(),
                            timeExp,
                            weNeteiru.size() > 1 ? context.getString(R.string.lectures) : context.getString(R.string.lecture),
                            s));
        } else if (!enabledEmpty && disabledEmpty) {
            // Only enabled items: their count and the status label, with no time text.
            sb.append("  ")
                    .append(context.getString(R.string.learning_incomplete_no_estimate,
                            weHanbiteru.size(),
                            s));
        } else if (!enabledEmpty && !disabledEmpty) {
            // Both present: the disabled count with its time and noun, then the enabled count with
            // its noun.
            sb.append("  ")
                    .append(context.getString(R.string.learning_incomplete_estimate_and_no_estimate,
                            weNeteiru.size(),
                            timeExp,
                            weNeteiru.size() > 1 ? context.getString(R.string.lectures) : context.getString(R.string.lecture),
                            weHanbiteru.size(),
                            weHanbiteru.size() > 1 ? context.getString(R.string.lectures) : context.getString(R.string.lecture)));
        }
    }

    /**
     * @param lectureList 講義リスト
     * @return 未完了の講義の残り時間を整形した文字列
     */
    private String formatTotalDuration(List<LearningItem> lectureList) {
        // Sums getHeight of the movie of every non-enabled item, skipping items with no movie or
        // no height; a null list gives 0.
        long totalDurationSec = lectureList != null ? lectureList.stream()
                .filter(SectionListAdapter::isIncomplete)
                .map(LearningItem::getMovie)
                .filter(Objects::nonNull)
                .map(LearningItem.Movie::getHeight)
                .filter(Objects::nonNull)
                .mapToLong(new IntToLongConverter())
                .sum() : 0;

        // A zero total gives an empty string; otherwise the total is divided by 60 and zero-padded
        // to two digits. Example: 150 gives "02", 6000 gives "100", and any total from 1 to 59
        // gives "00".
        String totalDuration = totalDurationSec != 0
                ? context.getString(
                R.string.duration,
                String.format("%02d", (int) totalDurationSec / 60))
                : "";
        return totalDuration;
    }

    /**
     * Not enabled counts as incomplete; used as a stream filter by method reference.
     */
    private static boolean isIncomplete(LearningItem item) {
        return !item.isEnabled();
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int i) {
        SectionItem s = sections.get(i);
        StringBuilder sb = new StringBuilder();

        // A null or empty title hides the name view.
        holder.sectionName.setVisibility(s.getTitle() != null && !s.getTitle().isEmpty() ? View.VISIBLE : View.GONE);
        // Strips <br> and </br> before parsing as compact HTML, so those breaks do not show in the
        // title.
        holder.sectionName.setText(s.getTitle() != null && !s.getTitle().isEmpty() ?
                Html.fromHtml(s.getTitle().replaceAll("<br>", "").replaceAll("</br>", "").trim(), Html.FROM_HTML_MODE_COMPACT) : "");

        // ALL groups items by lecStatus first, then splits each group by isEnabled.
        if (fragment.currentFilter() == OptionLectureStatus.ALL) {
            List<LearningItem> completedList = new ArrayList();
            List<LearningItem> weNeteiru = new ArrayList();
            for (LearningItem item : s.getItems()) {
                String status = item.getLecStatus();
                // lecStatus "100", "2" or "終了" counts as completed. Constants come first so a null
                // lecStatus is safe.
                if ("100".equals(status) || "2".equals(status) || "終了".equals(status)) {
                    completedList.add(item);
                } else {
                    weNeteiru.add(item);
                }
            }
            // The completed group is given an empty time text, so it never shows a duration.
            if (!completedList.isEmpty()) {
                appendSectionStatus(sb, this.context, completedList, "", true);
            }
            if (!weNeteiru.isEmpty()) {
                // The remaining time counts only the non-enabled items within the not-completed
                // group.
                appendSectionStatus(sb, this.context, weNeteiru, formatTotalDuration(weNeteiru), false);
            }
        } else {
            // Other filters split only by isEnabled, not by lecStatus.
            Map<Boolean, List<LearningItem>> partition = partitionByCompletion(s);

            List<LearningItem> weHanbiteru = partition.getOrDefault(true, Collections.emptyList());
            List<LearningItem> weNeteiru = partition.getOrDefault(false, Collections.emptyList());
            // Computed in every case but replaced by an empty string under the COMPLETED filter.
            String notLearned = formatTotalDuration(weNeteiru);
            String timeExp = fragment.currentFilter() == OptionLectureStatus.COMPLETED ? "" : notLearned;

            appendStatusLine(sb, context, weHanbiteru, weNeteiru, timeExp,
                    fragment.currentFilter() == (OptionLectureStatus.COMPLETED) ? context.getString(R.string.complete_learning) : context.getString(R.string.in_complete_learning));
        }
        // If no segment was appended, the status text is set to empty.
        holder.numberStatus.setText(sb);

        // A new nested adapter and layout manager are made on every bind; the items are copied
        // into a new list that belongs to the nested adapter.
        LearningItemAdapter2 lectureAdapter = new LearningItemAdapter2(this.context, new ArrayList<>(s.getItems()), spanCount, itemWidth, this);
        holder.lectureList.setAdapter(lectureAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        holder.lectureList.setLayoutManager(layoutManager);
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new SectionViewHolder(
                LayoutInflater.from(this.context).inflate(R.layout.item_lecture_list, parent, false)
        );
    }

    /**
     * After this, the forwarding methods do nothing and getParams returns null.
     */
    public void release() {
        this.listener = null;
    }

    /**
     * The true key holds enabled items and the false key holds the rest.
     */
    public Map<Boolean, List<LearningItem>> partitionByCompletion(SectionItem s) {
        Map<Boolean, List<LearningItem>> partition =
                s.getItems().stream().collect(Collectors.partitioningBy(LearningItem::isEnabled));
        return partition;
    }

    /**
     * Looks up the row's three views once, when the holder is created.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionName;
        public TextView numberStatus;
        public RecyclerView lectureList;

        public SectionViewHolder(View view) {
            super(view);
            sectionName = view.findViewById(R.id.tvSectionName);
            numberStatus = view.findViewById(R.id.tvNumberStatus);
            lectureList = view.findViewById(R.id.rvLearningObject);
        }
    }

    /**
     * Receives lecture events from every section; onSectionUpdate also takes the list of sections.
     */
    public interface SectionEventListener {
        void onDownloadSelect(LearningItem item);
        void onShowMaterials(LearningParams params);

        void onLectureDetail(LearningItem item);

        void onLectureSelect(LearningItem item);

        LearningParams getParams(LearningItem item);

        void onUrl(String url);

        void onLectureOpen(LearningItem item);

        void onSectionUpdate(LearningItem updateItem, List<SectionItem> sectionItems);
    }

    /**
     * Each forwarding method acts only while a listener is set.
     */
    @Override
    public void onDownloadSelect(LearningItem item) {
        if (listener != null) {
            listener.onDownloadSelect(item);
        }
    }

    @Override
    public void onShowMaterials(LearningParams params) {
        if (listener != null) {
            listener.onShowMaterials(params);
        }
    }

    @Override
    public void onLectureDetail(LearningItem item) {
        if (listener != null) {
            listener.onLectureDetail(item);
        }
    }

    @Override
    public void onLectureSelect(LearningItem item) {
        if (listener != null) {
            listener.onLectureSelect(item);
        }
    }

    /**
     * Returns null once release() has run.
     */
    @Override
    public LearningParams getParams(LearningItem item) {
        if (listener != null) {
            return listener.getParams(item);
        }
        return null;
    }

    @Override
    public void onUrl(String url) {
        if (listener != null) {
            listener.onUrl(url);
        }
    }

    @Override
    public void onLectureOpen(LearningItem item) {
        if (listener != null) {
            listener.onLectureOpen(item);
        }
    }

    /**
     * Turns a single lecture update into a section update that carries this adapter's whole
     * sections list, not only the section that holds the item.
     */
    @Override
    public void onLectureUpdate(final LearningItem updateItem) {
        if (listener != null) {
            listener.onSectionUpdate(updateItem, sections);
        }
    }

    @Override
    public int getItemCount() {
        // A null sections list gives an empty adapter rather than an exception.
        return sections != null ? sections.size() : 0;
    }
}
