/*
 * Timer job that keeps refreshing a video list while any video is still loading or entering. Each
 * run asks the adapter to redraw the shown ListView on the UI thread, then cancels itself once
 * both status maps from VideoFileDao are empty.
 */
package app.async;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.util.Map;
import java.util.TimerTask;

public class ListRefreshTask extends TimerTask {

	private BaseAdapter adapter;
    private ListView listView; 
    private Context context;
	
	public ListRefreshTask(BaseAdapter adapter,Context context,ListView listView) {
        this.context = context;
        this.adapter = adapter;
        this.listView = listView;
	}

	@Override
	public void run() {

	    if(adapter != null && listView!= null && listView.isShown()) {
            // run is called on the Timer's thread, so the adapter and view updates are posted to
            // the ListView's UI thread.
            listView.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews(); // This method re-creates everything contained in that List view.
                }
            });
        }

		Map<String, VideoFileStatus> LOADING_STATUS_MAP = VideoFileDao.getLoadingStatusMap(context);
		Map<String, VideoFileStatus> ENTRY_STATUS_MAP = VideoFileDao.getEntryStatusMap(context);
		
		// Stop refreshing once there are no loading or entry statuses left.
		if(LOADING_STATUS_MAP.size() == 0 && ENTRY_STATUS_MAP.size() == 0) {
            // The refresh above is posted before this check, so the last run still redraws the
            // list once.
            this.cancel();
		}
	}
}
