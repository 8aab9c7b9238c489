/*
 * Renders a mixed list of section headers and lecture tiles for a ListView. TextHolder entries
 * become plain header rows, while LearningItem entries become tiles bound through a
 * LectureViewHolder cached in the view tag. getView fills the tile's texts, thumbnail, progress
 * image and status icons, then hands each button to a bind method that colours it by item state
 * and wires its click handler. Every click handler first passes the shared lastTapTime throttle
 * and then forwards to the single LectureActionListener, so setListener has to be called before
 * the user can tap. Background tasks for thumbnail, progress bitmap, video status and materials
 * are started on every bind.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.TextHolder;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.ValueUtils;

import app.async.BarcodeBitmapTask;
import app.async.VideoStatusTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;
import androidx.collection.LruCache;

/**
 * listViewにaddするadapter:LectureList用
 *
 */
public class LectureListAdapter2 extends BaseAdapter {
    /**
     * Receiver of all button and row taps. The click handlers call it without a null check, so it
     * must be set through setListener before the list is shown.
     */
    private LectureActionListener listener;

    private LayoutInflater inflater = null;
    /**
     * Bitmap cache supplied by the caller and passed unchanged to ImageLoadTask for every
     * thumbnail load.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Time in milliseconds of the latest tap on any tile or button, shared by all rows; only
     * isTapTooSoon reads and writes it.
     */
    private long lastTapTime = 0;
    /**
     * Loaded once and reused for every tapped button, so all tap feedback shares one animation
     * instance.
     */
    private AnimationSet tapAnimation;

    /**
     * Holds TextHolder headers and LearningItem tiles side by side; getView chooses the row type
     * with instanceof, and any other type would fail the LearningItem cast.
     */
    private ArrayList<Object> items;
    /**
     * Used both in the access check and to choose how the thumbnail path is built (value 2 takes
     * the item URL directly).
     */
    private int courseType;
    /**
     * gradeId, yearId, subjectCode and userId are only forwarded to
     * HomeFragment.buildLearningParams; termId only goes to the access check.
     */
    private int gradeId;
    private int termId;
    private int yearId;
    private String subjectCode;
    private String userId;

    private Context context;

    public LectureListAdapter2(Context context, int courseType, int gradeId,
                               int yearId, int termId, String subjectCode, String userId, LruCache<String, Bitmap> imageCache) {
        super();
        this.context = context;
        this.imageCache = imageCache;
        items = new ArrayList<>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.courseType = courseType;
        this.gradeId = gradeId;
        this.yearId = yearId;
        this.subjectCode = subjectCode;
        this.userId = userId;
        this.termId = termId;

        // The cast assumes the root element of the tap animation resource is a set.
        this.tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
    }

    /**
     * ViewHolderパターン
     */
    private class LectureViewHolder {
        private ImageView mask;
        private ImageView thumbView;
        private ImageView downloadProgressView;
        private ImageView startedIcon;
        private ImageView completeIcon;
        private TextView infoText;
        private TextView authorText;
        private TextView termText;
        private TextView titleText;
        private LinearLayout buttonsLayout;
        private AppCompatImageButton checkCircleButton;
        private AppCompatImageButton getAppButton;
        private AppCompatImageButton schoolButton;
        private AppCompatImageButton attachButton;
        private TextView messageText;
        private View timeLayout;

        /**
         * コンストラクタ
         *
         * @param view このコンテナに紐付くView要素
         */
        private LectureViewHolder(View view) {
            // Looks up every child view once per inflated tile; getView stores the holder in the
            // view tag so recycled tiles skip these lookups.
            this.mask = (ImageView) view.findViewById(R.id.mask);
            this.thumbView = (ImageView) view.findViewById(R.id.thum_c);
            this.downloadProgressView = (ImageView) view.findViewById(R.id.dw_progress_bar);
            this.startedIcon = (ImageView) view.findViewById(R.id.img_started);
            this.completeIcon = (ImageView) view.findViewById(R.id.img_complete);
            this.infoText = (TextView) view.findViewById(R.id.lec_info);
            this.authorText = (TextView) view.findViewById(R.id.lec_author);
            this.termText = (TextView) view.findViewById(R.id.lec_term);
            this.titleText = (TextView) view.findViewById(R.id.lec_title);
            this.buttonsLayout = (LinearLayout) view.findViewById(R.id.movie_buttons);
            this.checkCircleButton = (AppCompatImageButton) view.findViewById(R.id.check_circle);
            this.getAppButton = (AppCompatImageButton) view.findViewById(R.id.get_app);
            this.schoolButton = (AppCompatImageButton) view.findViewById(R.id.school);
            this.attachButton = (AppCompatImageButton) view.findViewById(R.id.attach_file);
            this.messageText = (TextView) view.findViewById(R.id.message);
            this.timeLayout = view.findViewById(R.id.time_layout);
        }
    }

    /**
     * ダウンロードボタン群のデータバインド
     *
     * @param item LearningItem
     */
    private void bindDownloadButton(final LearningItem item, LearningParams params, AppCompatImageButton button) {

        // The attach button is shown only when the item has material buttons; INVISIBLE rather
        // than GONE keeps the button row's layout stable.
        if (!item.getMaterialButtons().isEmpty()) {
            final int defaultColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
            button.setVisibility(View.VISIBLE);
            // mutate gives this tile its own drawable state, so the colour filter applied here
            // does not tint the same icon on other tiles.
            final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_attach_file_white_48dp).mutate();
            drawable.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            button.clearColorFilter();
            button.setImageDrawable(drawable);
            MaterialRepository repository = new MaterialRepository(context);
            // The file name tag lets the asynchronous callback check whether this possibly
            // recycled button still belongs to the same lecture.
            button.setTag(params.getFullName());
            // The item is passed as the callback's context object and comes back as newItem, so
            // the count comparison uses the item from the time of the query.
            repository.queryMaterials(params.getFullName(), false, new VideoMaterialRepository.VideoMaterialListCallback() {
                @Override
                public void onVideosLoaded(ArrayList<VideoMaterialItem> materials, Object context) {
                    LearningItem newItem = (LearningItem) context;
                    if(materials.size() > 0) {
                        String materialName = (String) button.getTag();
                        // Recolours to point_color only when the first material's name equals the
                        // button's current tag and the counts match, e.g. 3 material buttons and 3
                        // stored materials; 2 of 3 leaves the icon in icon_color.
                        if(materials.get(0).getName().equals(materialName) && materials.size() == newItem.getMaterialButtons().size()) {
                            final int defaultColor = ResourcesCompat.getColor(LectureListAdapter2.this.context.getResources(), R.color.point_color,null);
                            drawable.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                            button.clearColorFilter();
                            button.setImageDrawable(drawable);
                        }
                    }
                }

                // Query errors are ignored, leaving the icon in its default colour.
                @Override
                public void onVideosError(Exception exception) {

                }
            }, item);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        // The handler is attached even when the button is invisible.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTapTooSoon()) {
                    return;
                }
                FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS,
                        FAUtil.EventAction.TAP, "home_material_download");
                v.startAnimation(LectureListAdapter2.this.tapAnimation);
                LectureListAdapter2.this.listener.downloadMaterial(item);
            }
        });
    }

    /**
     * 動画の完了チェックボタンのデータバインド
     *
     * @param item LearningItem
     */
    private void bindCompleteButton(final LearningItem item, AppCompatImageButton button, ImageView imageView) {
        // Colour by status: STARTED and UNVIEWED grey (iron), DONE icon_color, COMPLETED a
        // separate green icon without a filter, anything else hides the button.
        int startedProgressColor = 0;
        item.getReviewButton();
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp).mutate();
        // Clears any filter left from the tile's previous item before the new drawable or resource
        // is applied.
        button.clearColorFilter();
        button.setVisibility(View.VISIBLE);
        switch (item.getStatus()) {
            case STARTED:
                startedProgressColor = ResourcesCompat.getColor(context.getResources(), R.color.iron, null);
                imageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                drawable.setColorFilter(startedProgressColor, PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
                break;
            case UNVIEWED:
                startedProgressColor = ResourcesCompat.getColor(context.getResources(), R.color.iron, null);
                imageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                drawable.setColorFilter(startedProgressColor, PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
                break;
            case DONE:
                startedProgressColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
                imageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                drawable.setColorFilter(startedProgressColor, PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
                break;
            case COMPLETED:
                // In this branch the progress image's colour filter is not set, so it keeps
                // whatever filter the recycled view already had.
                button.setImageResource(R.drawable.ic_complete_green);
                break;
            default:
                button.setVisibility(View.INVISIBLE);
                imageView.setColorFilter(ResourcesCompat
                        .getColor(context.getResources(), R.color.colorPrimary, null));
                break;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTapTooSoon()) {
                    return;
                }
                FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS,
                        FAUtil.EventAction.TAP, "home_complete_button");
                v.startAnimation(tapAnimation);
                LectureListAdapter2.this.listener.markComplete(item);
            }
        });
    }

    /**
     * 改行タグを空白に置き換え、太字タグを除いた説明文を返す(タイトルがあれば先頭に付ける)
     */
    public static String formatDescription(String title, String description) {
        // Matches <br>, <br/>, <br /> in any letter case; e.g. title "Intro" and description
        // "a<BR/>b<b>c</b>" give "Intro a bc". The pattern is compiled on every call.
        final Pattern pattern = Pattern.compile("(?i)<br\\s*/?>");
        final Matcher matcher = pattern.matcher(description);

        if (ValueUtils.hasText(title)) {
            return title + " " + matcher.replaceAll(" ").replace("<b>", "").replace("</b>", "");
        } else {
            return matcher.replaceAll(" ").replace("<b>", "").replace("</b>", "");
        }
    }

    /**
     * 進捗画像を非同期で生成して表示する
     *
     * @param thumc 表示先のImageView
     */
    private void loadThumbnail(LearningItem item, final ImageView thumc) {
        // Builds the progress image from the item's tcBit name in the background; only an
        // OutOfMemoryError produces a user message, other exceptions are dropped.
        BarcodeBitmapTask bbt = new BarcodeBitmapTask(context, new BarcodeBitmapTask.ResultListener() {
            @Override
            public void onError(OutOfMemoryError error, Exception generic) {
                if (error != null) {
                    // メモリ不足を通知
                    CampusUtils.showMessage(context, R.string.lack_of_memory);
                }
            }

            @Override
            public void onSuccess(BitmapDrawable thumbCLayer) {
                if (thumbCLayer != null) {
                    thumc.setImageDrawable(thumbCLayer);
                }
            }
        });
        // SERIAL_EXECUTOR runs these tasks one at a time in submission order, so a tile bound
        // again gets its latest image last.
        bbt.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item.getTcBit().getName());
    }

    /**
     * 前回のタップから1.5秒以内ならtrue
     */
    private boolean isTapTooSoon() {
        // Every call moves lastTapTime, including rejected taps; e.g. taps at 10,000, 11,200 and
        // 12,000 ms leave only the first accepted, because each gap is under 1,500 ms measured
        // from the previous tap.
        long now = System.currentTimeMillis();
        if (now - this.lastTapTime < ((long) 1500)) {
            this.lastTapTime = now;
            return true;
        }
        this.lastTapTime = now;
        return false;
    }

    @Override
    public int getCount() {
        // Reports an empty list instead of failing when no list is present.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return (long) position;
    }

    /**
     * Play visible and enabled gives point_color; else share visible and enabled gives point_color
     * for DONE and icon_color otherwise; else both hidden hides the button; else, when one is
     * visible but disabled, the button is grey (iron).
     */
    private void bindTestButton(final LearningItem item, AppCompatImageButton button) {
        int testBtnColor;

        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_test).mutate();
        // Removes a filter that may remain from the recycled tile's previous binding.
        button.clearColorFilter();

        if (item.getPlayButton().isVisible() && item.getPlayButton().isEnabled()) {
            button.setVisibility(View.VISIBLE);
            testBtnColor = ResourcesCompat.getColor(context.getResources(), R.color.point_color, null);
            drawable.setColorFilter(testBtnColor, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(drawable);
        } else {
            if (item.getShareButton().isVisible() && item.getShareButton().isEnabled()) {
                if (item.getStatus() == LearningItem.ENUM_LEC_STATUS.DONE) {
                    testBtnColor = ResourcesCompat.getColor(context.getResources(), R.color.point_color, null);
                } else {
                    testBtnColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
                }
                button.setVisibility(View.VISIBLE);
                drawable.setColorFilter(testBtnColor, PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
            } else if (!item.getPlayButton().isVisible() && !item.getShareButton().isVisible()) {
                button.setVisibility(View.INVISIBLE);
            } else {
                testBtnColor = ResourcesCompat.getColor(context.getResources(), R.color.iron, null);
                button.setVisibility(View.VISIBLE);
                drawable.setColorFilter(testBtnColor, PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTapTooSoon()) {
                    return;
                }
                v.startAnimation(LectureListAdapter2.this.tapAnimation);
                LectureListAdapter2.this.listener.openTest(item);
            }
        });
    }

    /**
     * LearningItemを元に講義のタイルをつくる
     */
    @Override
    public View getView(final int positionIndex, View returnableView, ViewGroup parent) {
        // Header rows are inflated fresh and get no tag, so when one is offered back as
        // returnableView the null tag check below forces a new tile to be inflated instead of
        // reusing it.
        Object item = this.items.get(positionIndex);
        View layout;
        if (item instanceof TextHolder) {
            layout = this.inflater.inflate(R.layout.adapter_header, parent, false);
            ((TextView) layout.findViewById(R.id.headerText)).setText(((TextHolder) item).getText());
            return layout;
        } else if (returnableView == null || returnableView.getTag() == null) {
            returnableView = this.inflater.inflate(R.layout.fragment_lecture_top_child, parent, false);
            //ファイルを登録することでリスト項目をタップした際のアニメーションに利用
            returnableView.setBackgroundResource(R.drawable.listview_ripple);
            LectureViewHolder viewHolder = new LectureViewHolder(returnableView);
            returnableView.setTag(viewHolder);
            layout = returnableView;
        } else {
            layout = returnableView;
        }

        // Only LearningItem entries reach this point, because TextHolder rows have already
        // returned.
        LearningItem learningItem = (LearningItem) this.items.get(positionIndex);

        LectureViewHolder viewHolder = (LectureViewHolder) layout.getTag();

        // The started icon shows only when the tcBit name contains a character other than '0' and
        // the lecture is not COMPLETED; e.g. "0000" becomes "" and hides it, "0100" becomes "1"
        // and shows it.
        if (learningItem.getTcBit().getName().replace("0", "").length() <= 0 || learningItem.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
            viewHolder.startedIcon.setVisibility(View.GONE);

            if (learningItem.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
                viewHolder.completeIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.completeIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.startedIcon.setVisibility(View.VISIBLE);
            viewHolder.completeIcon.setVisibility(View.GONE);
        }

        // アクセス権がない場合
        if (!LearningItem.canAccess(learningItem, this.courseType, this.termId)) {
            // マスクする
            viewHolder.mask.setVisibility(View.VISIBLE);
            // ボタンを無効化
            viewHolder.buttonsLayout.setVisibility(View.GONE);
            // メッセージを表示
            viewHolder.messageText.setVisibility(View.VISIBLE);
            // エラーメッセージ表示
            viewHolder.messageText.setText(learningItem.getTitle());
        } else {
            // Each branch sets all three views explicitly, so a recycled tile never keeps the mask
            // or message of a previous item.
            viewHolder.mask.setVisibility(View.GONE);
            viewHolder.buttonsLayout.setVisibility(View.VISIBLE);
            viewHolder.messageText.setVisibility(View.GONE);
        }

        //時間表示
        int m = learningItem.getMovie().getDuration() / 60;
        int s = learningItem.getMovie().getDuration() % 60;
        // Duration in seconds becomes minutes:seconds, e.g. 125 gives 02:05; %02d is only a
        // minimum width, so 6000 gives 100:00.
        String time = String.format("%02d:%02d", new Object[]{Integer.valueOf(m), Integer.valueOf(s)});
        viewHolder.infoText.setText(time);

        //著作者表示
        viewHolder.authorText.setText(learningItem.getLecturer().getName());

        //タイル本文表示
        viewHolder.titleText
                .setText(formatDescription(learningItem.getBodyText(), learningItem.getSummary()));

        // Formats the end date as yyyy/MM/dd; the empty text in the else branch clears a date left
        // from a previous item.
        Date endTime = learningItem.getEndTime();
        if (endTime != null) {
            //日付表示
            viewHolder.termText.setText(context.getString(R.string.lecture_enddate, new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE).format(endTime)));
        } else {
            viewHolder.termText.setText("");
        }

        int movId = learningItem.getMovie().getPerId();
        String imgPath = "";
        // A per id of 0 means no thumbnail; the image is cleared and the tag reset to the empty
        // path.
        if (movId != 0) {
            // Course type 2 appends the item URL as the whole path; other types build the path
            // from the movie id followed by the URL.
            if (this.courseType == 2) {
                imgPath = "https://learning.example" + learningItem.getUrl();
            } else {
                imgPath = "https://learning.example" + "/asp/data/" + movId + "/thumb_c/mdoc/" + learningItem.getUrl();
            }
            // The tag is set to the new path before the load is started.
            viewHolder.thumbView.setTag(imgPath);
            ImageLoadTask.loadImage(viewHolder.thumbView, imgPath, this.context, this.imageCache);
        } else {
            viewHolder.thumbView.setTag(imgPath);
            viewHolder.thumbView.setImageDrawable(null);
        }

        // loadThumbnail and bindCompleteButton both act on downloadProgressView: the first sets
        // its bitmap, the second its colour filter.
        this.loadThumbnail(learningItem, viewHolder.downloadProgressView);
        bindCompleteButton(learningItem, viewHolder.checkCircleButton, viewHolder.downloadProgressView);

        // The parameters are rebuilt on every bind; their full name is the key used for the
        // download button tag, the status task and the material query.
        LearningParams params = HomeFragment.buildLearningParams(learningItem, this.gradeId, this.yearId, this.courseType, this.subjectCode, this.userId);
        String fileName = params.getFullName();
        viewHolder.getAppButton.setTag(fileName);

        // Receives the file name and stream URL; the button's tag set just before identifies which
        // lecture the button shows.
        new VideoStatusTask(context, viewHolder.getAppButton).execute(new String[]{params.getFullName(), params.getStreamUrl()});

        viewHolder.getAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTapTooSoon()) {
                    return;
                }
                FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_lecture_download");

                // The throttle is applied first, then the tap is dropped while the button runs a
                // RotateAnimation, so a running download cannot be started again from this button.
                Animation anim = viewHolder.getAppButton.getAnimation();
                if (anim != null && (anim instanceof RotateAnimation)) {
                    return;
                } else {
                    viewHolder.getAppButton.startAnimation(LectureListAdapter2.this.tapAnimation);
                    LectureListAdapter2.this.listener.downloadLecture(learningItem);
                }
            }
        });

        bindTestButton(learningItem, viewHolder.schoolButton);

        bindDownloadButton(learningItem, params, viewHolder.attachButton);

        // リスト項目タップ
        layout.setOnClickListener( new View.OnClickListener() {
            // Tapping the tile outside its buttons opens the video and goes through the same tap
            // throttle as the buttons.
            public void onClick(View v) {
                if (isTapTooSoon()) {
                    return;
                }
                FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_goto_videoplay");
                LectureListAdapter2.this.listener.openVideo(learningItem);
            }
        });
        return layout;
    }


    /**
     * Only the first non-null listener is kept; later calls are ignored, while a null argument
     * leaves the slot open for the next call.
     */
    public void setListener(LectureActionListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    /**
     * Each method receives the LearningItem of the tapped tile: check button to markComplete,
     * download button to downloadLecture, attach button to downloadMaterial, test button to
     * openTest, tile to openVideo.
     */
    public interface LectureActionListener extends EventListener {
        public void markComplete(LearningItem learningItem);

        public void downloadLecture(LearningItem learningItem);

        public void downloadMaterial(LearningItem learningItem);

        public void openTest(LearningItem learningItem);

        public void openVideo(LearningItem learningItem);
    }
}
