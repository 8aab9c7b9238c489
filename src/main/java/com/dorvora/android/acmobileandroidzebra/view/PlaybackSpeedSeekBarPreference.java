/*
 * A Preference that shows a seek bar for playback speed. onBindView finds the title, summary and
 * bar in its layout, and maps the stored speed value to a bar position through two parallel
 * arrays. It enables the controls according to the variable-speed setting and writes every later
 * position back through VideoSettings. Both mapping helpers also write the summary text, so they
 * rely on onBindView having found summaryView first.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.R;

import app.net.VideoSettings;

public class PlaybackSpeedSeekBarPreference extends Preference implements OnSeekBarChangeListener {

	/**
	 * Parallel to speedFactors: index i holds stored value 15-i and factor 0.5+0.1i, so index 5 is
	 * stored as 10 and shown as x1.0.
	 */
	private int[] progressValues = new int[] {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

	private Float[] speedFactors = new Float[] {0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F, 1.1F, 1.2F, 1.3F, 1.4F, 1.5F, 1.6F, 1.7F, 1.8F, 1.9F, 2.0F};

	private Context context;

	private SeekBar seekBar;
	private TextView summaryView;

	private TextView titleView;
	private int maxProgress;

	private int textColor;

    public PlaybackSpeedSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The bar's max defaults to 15, which is the highest index into the two arrays.
        this.maxProgress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 15);
        this.textColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "text_color", R.color.color_black_white);

        setLayoutResource(R.layout.preference_playbackspeed);
    }

    /**
     * The bar reports to the anonymous listener set in onBindView, not to these methods.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    /**
     * Takes a stored value and searches progressValues for it. It returns the matching index and
     * shows its factor, so stored 10 gives index 5 and " x1.0". A value with no match gives index
     * 0 and " x0.0".
     */
    private int progressToIndex(int progress) {
    	int ret = 0;
    	Float f = 0f;
    	for (int i = 0; i < speedFactors.length; i++) {
    		if (progressValues[i] == progress) {
    			f = speedFactors[i];
    			ret = i;
    			break;
    		}
    	}
    	summaryView.setText(" x" + f);
    	return ret;
    }
    
    /**
     * Maps a bar index to its stored value and shows the factor, so index 12 gives 3 and " x1.7".
     */
    private int progressFromIndex(int progress) {
    	summaryView.setText(" x" + speedFactors[progress]);
    	return progressValues[progress];
    }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);	
	
		titleView = (TextView) view.findViewById(R.id.seekbar_title);
				
		summaryView = (TextView) view.findViewById(R.id.seekbar_summary);
		summaryView.setTextColor(Color.GRAY);
		summaryView.setGravity(Gravity.CENTER_HORIZONTAL); 
		summaryView.setTextSize(16);
				
		seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);

		int progress = progressToIndex(VideoSettings.getPlaybackSpeed(context));		

		seekBar.setProgress(progress);
		seekBar.setMax(maxProgress);
		
		// With variable playback speed turned off, the bar and its labels are shown disabled.
		if (VideoSettings.getVariablePlaybackSpeed(context)) {
			seekBar.setEnabled(true);
			titleView.setEnabled(true);
			summaryView.setEnabled(true);
		} else {
			seekBar.setEnabled(false);
			titleView.setEnabled(false);
			summaryView.setEnabled(false);
		}

		progressFromIndex(progress);
		// The listener is attached after the initial setProgress, so restoring the bar does not
		// write the speed back.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, whether from the user or from code, saves the mapped value at
				// once.
				int playbackSpeedValue = progressFromIndex(progress);
				VideoSettings.setPlaybackSpeed(context, playbackSpeedValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
    
}
