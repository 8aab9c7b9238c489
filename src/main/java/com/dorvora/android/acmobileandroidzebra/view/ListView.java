/*
 * A ListView that installs its own scroll listener on the framework at construction. It keeps any
 * listener given to setOnScrollListener in a field and forwards both scroll callbacks to it.
 * Because the override only stores the listener, callers never displace the internal one.
 * getOnDetectScrollListener returns null for every list.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class ListView extends android.widget.ListView{

	public interface OnDetectScrollListener {
	}
	
	static OnDetectScrollListener getOnDetectScrollListener(ListView lv) {
		return null;
	}
	/**
	 * Gives the anonymous dispatcher the listener stored on this list. It is null until
	 * setOnScrollListener is called.
	 */
	static AbsListView.OnScrollListener getScrollListener(ListView lv) {
		return lv.scrollListener;
	}
	
	private AbsListView.OnScrollListener scrollListener;
	
	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollDetection(context, attrs, null);
	}
	
	public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initScrollDetection(context, attrs, defStyle);
    }
	
	/**
	 * Accepts a listener but does not register it.
	 *
	 * @param listener ignored
	 */
	public void setOnDetectScrollListener(OnDetectScrollListener listener) {
	}
	
	private void initScrollDetection(Context context, AttributeSet attrs, Integer defStyle) {
		installScrollDispatcher();
	}
	
	private void installScrollDispatcher() {
		// Calls super because this class's own setOnScrollListener only stores the listener; going
		// through it would leave the framework with no listener at all.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				// The field is read on each event, so a listener set later takes effect on the
				// next scroll, and null simply drops the callback.
				if (ListView.getScrollListener(ListView.this) != null) {
					ListView.getScrollListener(ListView.this).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		    	}
			    
			    ListView.getOnDetectScrollListener(ListView.this);
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				if (ListView.getScrollListener(ListView.this) != null) {
					ListView.getScrollListener(ListView.this).onScrollStateChanged(view, scrollState);
		    	}
			}
		});
	}

	@Override
	public void setOnScrollListener (OnScrollListener listener) {
		// Storing instead of registering keeps the dispatcher installed, and passing null stops
		// forwarding.
		scrollListener = listener;
	}

}
