/*
 * Lists VideoIndexRow entries beside a video player, showing each row's time label, title and a
 * thumbnail loaded by a BitmapLoader task that is handed a shared LRU cache. One constructor
 * attaches a VideoView, the other an ExoVideoView, and getView reads that player's position on
 * every call to highlight the row whose range contains it. The range of a row runs from its
 * startMillis to the next row's, so the highlight relies on rows being ordered by startMillis.
 * setSelectedIndex overrides this for one pass: while it is set, only the selected row is
 * highlighted, and drawing that row clears it.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;

import app.async.BitmapLoader;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class VideoIndexAdapter extends ArrayAdapter<VideoIndexRow> 
{
	private Context context;
	private ArrayList<VideoIndexRow> rows;
	private LayoutInflater inflater;
	private VideoView videoView;
	private ExoVideoView exoVideoView;
	/**
	 * Null until getView runs with a player attached; while null, rows keep the layout's default
	 * styling unless a selection is pending.
	 */
	private Integer currentPosition;
	/**
	 * -1 means no pending selection.
	 */
	private Integer selectedIndex = -1;
	private VideoSourceProtocol protocol;

	private float thumbWidth, thumbHeight;
	/**
	 * Handed to every BitmapLoader this adapter starts.
	 */
	private LruCache<String, Bitmap> bitmapCache = BitmapCache.createMemoryCache();

	public VideoIndexAdapter(Context context, int resource, ArrayList<VideoIndexRow> rows, VideoSourceProtocol protocol, VideoView videoView)
	{
		super(context, resource, rows);

        init(context, resource, rows, protocol);
		
		// Each constructor sets only one of the two player fields; the other stays null.
		this.videoView= videoView;
	}

    public VideoIndexAdapter(Context context, int resource, ArrayList<VideoIndexRow> rows, VideoSourceProtocol protocol, ExoVideoView exoVideoView)
    {
        super(context, resource, rows);

        init(context, resource, rows, protocol);

        this.exoVideoView= exoVideoView;
    }

	/**
	 * Shared setup for both constructors; it must run before getView, which needs the inflater and
	 * thumbnail size.
	 */
	private void init(Context context, int resource, ArrayList<VideoIndexRow> rows, VideoSourceProtocol protocol) {
        this.context = context;
        this.rows = rows;
        this.protocol = protocol;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Thumbnail target size of 60 by 45 dp, converted to pixels once for all rows.
        thumbWidth  = ImageUtils.dpToPx(context, 60);
        thumbHeight = ImageUtils.dpToPx(context, 45);
    }
	
	/**
	 * The selection is one-shot: the selected row's next getView applies it and resets it to -1.
	 */
	public void setSelectedIndex(Integer position)
	{
		selectedIndex = position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		// convertView is ignored, so each call inflates a new row and starts a new thumbnail load;
		// inflating with no parent means the row's root layout parameters are not applied from a
		// parent.
		View rowView = inflater.inflate(R.layout.video_index_row, null);
		VideoIndexRow row = rows.get(position);

        if (videoView != null) {
            // Sampled on every row, so rows drawn in one pass may see slightly different positions
            // during playback.
            currentPosition = videoView.getCurrentPosition();
        }
        if (exoVideoView != null) {
            currentPosition = exoVideoView.getCurrentPosition();
        }
		
		String time = row.getTimeLabel();
		String title = row.getTitle();
		String thumbFilespec = row.getThumbnail();

		TextView title_field = (TextView) rowView.findViewById(R.id.time_index);
		TextView subtitle_field = (TextView) rowView.findViewById(R.id.title_index);
		ImageView slide_selected = (ImageView) rowView.findViewById(R.id.slide_selected_thumb);

		// An explicit selection wins until the selected row is drawn, which consumes it. With no
		// playback position, or a row startMillis beyond it, the layout's default styling is
		// kept.
		if (selectedIndex >= 0)
		{
			if (position == selectedIndex) {
				subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
				title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
				subtitle_field.setTypeface(Typeface.DEFAULT_BOLD);
				title_field.setTypeface(Typeface.DEFAULT_BOLD);
				slide_selected.setVisibility(View.VISIBLE);
				// Reset only when the selected row is drawn: rows drawn before it in this pass get
				// plain styling, rows drawn after it fall back to the playback-position rules.
				selectedIndex = -1;
			} else {
				// While a selection is pending, every other row is forced to plain styling, even
				// the one containing the playback position.
				subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
				title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
				subtitle_field.setTypeface(Typeface.DEFAULT);
				title_field.setTypeface(Typeface.DEFAULT);
				slide_selected.setVisibility(View.INVISIBLE);
			}
		}
		else if (currentPosition == null)
		{
		}
		else if (row.getStartMillis() > currentPosition)
		{
		}
		else if (position+1 >= rows.size())
		{
			// The last row has no next startMillis to bound it, so it stays highlighted once
			// playback reaches its startMillis.
			if (position+1 == rows.size())
			{
				subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
				title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
				subtitle_field.setTypeface(Typeface.DEFAULT_BOLD);
				title_field.setTypeface(Typeface.DEFAULT_BOLD);
				slide_selected.setVisibility(View.VISIBLE);
			}
			else
			{
				subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
				title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
				subtitle_field.setTypeface(Typeface.DEFAULT);
				title_field.setTypeface(Typeface.DEFAULT);
				slide_selected.setVisibility(View.INVISIBLE);
			}
		}
		else if (currentPosition < rows.get(position+1).getStartMillis())
		{
			// Playback has reached this row's startMillis but not the next one's. With
			// startMillis 0, 30, 60 and position 45, the middle row is highlighted.
			subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
			title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.option_button_activated, null));
			subtitle_field.setTypeface(Typeface.DEFAULT_BOLD);
			title_field.setTypeface(Typeface.DEFAULT_BOLD);
			slide_selected.setVisibility(View.VISIBLE);
		}
		else
		{
			subtitle_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
			title_field.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
			subtitle_field.setTypeface(Typeface.DEFAULT);
			title_field.setTypeface(Typeface.DEFAULT);
			slide_selected.setVisibility(View.INVISIBLE);
		}

		// The title goes to the title_index view and the time label to the time_index view,
		// despite the local variable names.
		subtitle_field.setText(title);
		title_field.setText(time);

		ImageView thumbnail = (ImageView) rowView.findViewById(R.id.slide_thumb);
		// A new task per call, since an AsyncTask instance can be executed only once.
		AsyncTask<String, Void, Bitmap> loader = new BitmapLoader(context, thumbnail,
		                  				                          protocol,
                                                                  thumbWidth, thumbHeight, 4,
		                                                          bitmapCache);

		// execute throws RejectedExecutionException when the executor cannot accept the task; it
		// is logged and the row is returned without starting that load.
		try {
			loader.execute(thumbFilespec);
		} catch(RejectedExecutionException expt) {
			AppLog.warnThrowable(expt.getMessage(), expt);
		}
		
		return rowView;
	}
}
