/*
 * Polls the stored download state of one video file on a Timer thread and, once it reaches OK or
 * NG, refreshes the adapter given to the constructor through the handler. Each constructor sets
 * one of three adapter fields and leaves the other two null. The task cancels itself after posting
 * the refresh, or when the context is no longer alive, so a repeating schedule stops there. Any
 * other state does nothing and leaves the next run to check again.
 */
package app.async;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.util.TimerTask;

public class StatusPollTask extends TimerTask {
	private String fileName;

	private Context context;

	private BaseAdapter listAdapter;

	private RecyclerView.Adapter recyclerAdapter;
	private BaseExpandableListAdapter expandableAdapter;
	private Handler handler;

	public StatusPollTask(String fileName, BaseAdapter adapter, Context context, Handler handler) {
		this.fileName = fileName;
		this.context = context;
		this.listAdapter = adapter;
		this.handler = handler;
	}

	public StatusPollTask(String fileName, RecyclerView.Adapter adapter, Context context, Handler handler) {
		this.fileName = fileName;
		this.context = context;
		this.recyclerAdapter = adapter;
		this.handler = handler;
	}

	public StatusPollTask(String fileName, BaseExpandableListAdapter adapter, Context context, Handler handler) {
		this.fileName = fileName;
		this.context = context;
		this.expandableAdapter = adapter;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Checked first because both the status lookup and the broadcast below use this context.
		if (CampusUtils.isContextAlive(context)) {
			if (VideoFileDao.getDownloadStatusByKey(context, fileName) == VideoFileStatus.OK
					|| VideoFileDao.getDownloadStatusByKey(context, fileName) == VideoFileStatus.NG) {
				// The refresh is posted to the handler rather than run on the Timer thread, since
				// adapter notifications belong on the thread that owns the views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
						if (expandableAdapter != null) {
							// For the expandable list, a local broadcast with this action is also
							// sent so receivers elsewhere can update the download item.
							Intent updateDownloadItemIntent = new Intent("INTENT_UPDATE_DOWNLOAD_ACTION");
							LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(updateDownloadItemIntent);
							expandableAdapter.notifyDataSetChanged();
						}
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				});
				this.cancel();
			}
		} else {
			AppLog.errorTagged(StatusPollTask.class, "mCxt return null");
			this.cancel();
		}
	}
}
