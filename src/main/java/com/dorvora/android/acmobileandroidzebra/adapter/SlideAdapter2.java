/*
 * Binds slide rows for a video. Each row shows a slide image, a marker when the player position
 * falls inside that slide's time range, a bookmark button and, unless favorites are hidden, a
 * count. Every bind reads the player's position into currentPosition, and updateSelectedMarker
 * records the marked row in selectedIndex. Bookmark taps and long presses are only forwarded to
 * the two listeners; toggleBookmark then changes the row's watched flag and count and rebinds it.
 * Images load through Glide at original size, with each row's height set from imageWidth and the
 * bitmap's aspect ratio.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.view.ZoomableImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Adapter for slide rows. It marks the slide whose startMillis range contains the player's
 * current position.
 */
public class SlideAdapter2 extends RecyclerView.Adapter<SlideAdapter2.SlideViewHolder> {

    private final Context context;
    private final ArrayList<VideoIndexRow> rows;
    /**
     * Width used to scale the height of each loaded slide. It must be set through setImageWidth
     * before images finish loading, or the computed height is 0.
     */
    public int imageWidth;
    /**
     * Shared by all rows. When true, rows show the progress bar and disable the bookmark button.
     * Adding a bookmark in toggleBookmark turns it off.
     */
    private boolean editMode = false;
    /**
     * Player position read at each bind and compared against startMillis. It is 0 when there is no
     * video view.
     */
    private Integer currentPosition;
    /**
     * Index of the last row bound with its marker visible. It is not reset when a row's marker is
     * hidden.
     */
    private int selectedIndex;
    /**
     * When true, counts are hidden and toggleBookmark leaves them unchanged.
     */
    private boolean hideFavorites;
    /**
     * When true, titles are loaded unchanged as image paths. When false, the Wi-Fi check in
     * onBindViewHolder decides the path.
     */
    private boolean useRemoteImages;

    private final ExoVideoView videoView;

    private final SlideLongPressListener longPressListener;
    private final BookmarkListener bookmarkListener;

    public interface SlideLongPressListener {
        void onSlideLongPressed(int index);
    }

    public interface BookmarkListener {
        void onBookmarkChanged(Boolean watched, VideoIndexRow row, int index);
    }

    public SlideAdapter2(Context context, ArrayList<VideoIndexRow> data, boolean hideFavorites, ExoVideoView videoView, boolean useRemoteImages, SlideLongPressListener longPressListener, BookmarkListener bookmarkListener) {
        this.context = context;
        this.rows = data;

        this.longPressListener = longPressListener;
        this.bookmarkListener = bookmarkListener;
        this.videoView = videoView;

        this.hideFavorites = hideFavorites;
        this.useRemoteImages = useRemoteImages;
    }

    /**
     * watched is the state before the toggle. The count goes to viewCount ± 1 (for example 5
     * becomes 4 or 6), and only when favorites are shown.
     */
    public void toggleBookmark(int index, boolean watched) {
        // When favorites are shown, this count must be non-null because it is unboxed for the ±1
        // below.
        Integer viewCount = rows.get(index).getViewCount();

        if (watched) {
            rows.get(index).setWatched(false);
            // Update view count as well
            if (!hideFavorites) {
                rows.get(index).setViewCount( viewCount - 1);
            }
        } else {
            rows.get(index).setWatched(true);
            if (editMode) {
                editMode = false;;
            }
            // Update view count as well
            if (!hideFavorites) {
                rows.get(index).setViewCount(viewCount + 1);
            }
        }
        // Only this row is rebound, so the markers of the other rows are not recomputed here.
        notifyItemChanged(index);
    }

    /**
     * index names the row to rebind. The flag applies to all rows, but other rows show the new
     * state only when they are next bound.
     */
    public void setEditMode(boolean editMode, int index) {
        this.editMode = editMode;
        notifyItemChanged(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    @Override
    public void onBindViewHolder(@NonNull final SlideViewHolder slideViewHolder, final int index) {
        // Because the position is read per bind, a row's marker reflects the time it was last
        // bound, not the live position.
        currentPosition = videoView == null ? 0 : videoView.getCurrentPosition();
        VideoIndexRow current = rows.get(index);
        VideoIndexRow next = null;
        // next stays null for the last row, which updateSelectedMarker handles separately.
        if (index + 1 < rows.size()) {
            next = rows.get(index + 1);
        }

        slideViewHolder.progressBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        slideViewHolder.favoriteButton.setEnabled(!editMode);
        // The listener gets the index captured at this bind.
        slideViewHolder.slideImage.setOnLongClickListener(v -> onSlideLongClick(index, v));

        updateSelectedMarker(slideViewHolder.selectedMarker, current, next, index);
        if (useRemoteImages) {
            loadSlideImage(slideViewHolder.slideImage, current.getTitle());
        } else {
            // On Wi-Fi, only titles containing "/doc/" load, from the "/ldoc/" path; for example
            // ".../doc/1.png" becomes ".../ldoc/1.png". Other titles clear the image view.
            if (NetworkStatus.isWifiConnected(context)) {
                // Only /doc/ images are loaded here, from their /ldoc/ variant
                if (current.getTitle().contains("/doc/")) {
                    String lowRes = current.getTitle().replace("/doc/", "/ldoc/");
                    loadSlideImage(slideViewHolder.slideImage, lowRes);
                } else {
                    Glide.with(context).clear(slideViewHolder.slideImage);
                    slideViewHolder.slideImage.setImageDrawable(null);
                }
            } else {
                loadSlideImage(slideViewHolder.slideImage, current.getTitle());
            }
        }

        if (current.getWatched()) {
            slideViewHolder.favoriteButton.setImageResource(R.drawable.ic_bookmark_orange);
        } else {
            slideViewHolder.favoriteButton.setImageResource(R.drawable.ic_bookmark_grey);
        }

        if (!hideFavorites) {
            slideViewHolder.favoriteCountText.setVisibility(View.VISIBLE);
            // A negative count shows as "0" and forces the grey icon, overriding the orange one
            // set above for a watched row.
            if (current.getViewCount() < 0) {
                slideViewHolder.favoriteCountText.setText("0");
                slideViewHolder.favoriteButton.setImageResource(R.drawable.ic_bookmark_grey);
            } else {
                slideViewHolder.favoriteCountText.setText("" + current.getViewCount());
            }
        } else {
            slideViewHolder.favoriteCountText.setVisibility(View.GONE);
        }

        // The listener receives the watched state before any change, which is what toggleBookmark
        // expects as its watched argument.
        slideViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBookmark(current, index);
            }
        });
    }

    @NonNull
    @Override
    public SlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_slide_row, parent, false);
        return new SlideViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class SlideViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView selectedMarker;
        ZoomableImageView slideImage;
        ImageButton favoriteButton;
        ProgressBar progressBar;
        TextView favoriteCountText;

        public SlideViewHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView;

            selectedMarker = (ImageView) itemView.findViewById(R.id.slide_selected);
            slideImage = (ZoomableImageView) itemView.findViewById(R.id.slide_img);
            favoriteButton = itemView.findViewById(R.id.ibFavorite);
            progressBar = itemView.findViewById(R.id.pbSlide);
            favoriteCountText = itemView.findViewById(R.id.tvFavoriteCount);
        }
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onSlideLongClick(int viewId, View v) {
        longPressListener.onSlideLongPressed(viewId);
        return true;
    }

    private void notifyBookmark(VideoIndexRow index, int position) {
        bookmarkListener.onBookmarkChanged(index.getWatched(), index, position);
    }

    private void loadSlideImage(ZoomableImageView image, String path) {
        // SIZE_ORIGINAL keeps the bitmap at its full size, and the view height is then derived
        // from its aspect ratio.
        Glide.with(context).asBitmap().load(path)
                .override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                .into(new BitmapImageViewTarget(image) {
            @Override
            public void onResourceReady(Bitmap bm, Transition<? super Bitmap> transition) {
                // dim of the image
                int w = bm.getWidth();
                // For example, an 800×600 bitmap gives s = 0.75, and an imageWidth of 400 gives a
                // height of 300. The result is truncated to int.
                float s = (float) 1.0 * bm.getHeight() / w;
                int h = (int) (imageWidth * s);
                ViewGroup.LayoutParams params = image.getLayoutParams();
                // The height is changed in place on the view's existing layout params object.
                params.height = h;
                image.setImageBitmap(bm);
            }
        });
    }

    private void updateSelectedMarker(ImageView imageMarker, VideoIndexRow current, VideoIndexRow next, int position) {
        boolean shouldShowSelected;

        // A slide is selected when the position is at or after its startMillis and before the next
        // row's startMillis. The last slide is selected once the position reaches its startMillis.
        shouldShowSelected = next != null
                && this.currentPosition >= current.getStartMillis()
                && this.currentPosition < next.getStartMillis();

        // For example, with 3 rows the row at index 2 is last, and it is marked once
        // currentPosition reaches its startMillis.
        boolean lastIndex = ((position + 1) == rows.size()) && current.getStartMillis() <= currentPosition;

        // Unmarked rows use INVISIBLE rather than GONE, so the marker keeps its space and the row
        // layout does not shift.
        if (!shouldShowSelected && !lastIndex) {
            imageMarker.setVisibility(View.INVISIBLE);
        } else {
            imageMarker.setVisibility(View.VISIBLE);
            selectedIndex = position;
        }
    }
}
