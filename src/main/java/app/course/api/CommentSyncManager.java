/*
 * Keeps lecture comments in a local content-provider table in step with a remote comment API,
 * using a status on each row (ADD, MOD, DELETE, CLEAN) to mark work not yet sent. The fetch
 * methods download comments on an AsyncTask, merge each remote item into the table through
 * mergeRemoteComment, then build the list handed to the caller's callback. The edit methods write
 * the local row first and, when asked to go online, start a request task whose success deletes
 * that row on a worker thread and then posts the callback to the static handler. loadAll and
 * loadByCourse read stored rows off the calling thread and replay them through
 * syncPendingComments, which uses the shared syncLatch to wait for every request before reporting.
 * The synchronized helpers serialize provider access for one instance only.
 */
package app.course.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import app.async.CommentDeleteTask;
import app.async.CommentPostTask;
import app.async.PostCommentTask;
import androidx.collection.LruCache;
import app.course.list.CommentEntity;

import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem.Status;
import com.dorvora.android.acmobileandroidzebra.provider.LecCommentProvider;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentSyncManager
{
	/**
	 * Used only to reach the ContentResolver and to check network state.
	 */
	private Context context;
	
	/**
	 * Goes into every request URL, every row query and the account_id column of rows this class
	 * inserts.
	 */
	private String accountId;
	
	/**
	 * URL-encoded into request query strings and passed to the request tasks as their second
	 * constructor argument.
	 */
	private String appKey;
	
	private static final LruCache<String, ArrayList<LecCommentItem>> commentCache = new LruCache<String, ArrayList<LecCommentItem>>(10);
	
	/**
	 * Created by syncPendingComments with one count per row it sends. loadAll and loadByCourse
	 * return early while its count is above zero, so only one replay runs at a time per instance.
	 */
	private CountDownLatch syncLatch = null;
	
	/**
	 * Static and built with the no-argument constructor, so it is bound to the looper of the
	 * thread that first loads this class; all instances post worker results through it.
	 */
	private static Handler mainHandler = new Handler();

	public CommentSyncManager(String accountId,String appKey,Context context)
	{
		this.accountId = accountId;
		this.appKey = appKey;
		this.context = context;
	}

	/** 
	 * Load Comments by program(lesson number)<br>
	 * @param prg_id
	 * @param callback
	 */
	public void fetchPrgComments(final int prg_id, final LecCommentCallback callback)
	{
		// Network fetch, merge and local query all run in doInBackground; only the callback runs
		// in onPostExecute.
		AsyncTask<Object, Void, ArrayList<LecCommentItem>> task = new AsyncTask<Object, Void, ArrayList<LecCommentItem>>()
		{
			// Holds the failure from the fetch or merge; the local rows are still read and
			// returned, so the callback can get both a list and an error.
			private Exception exception = null;
			
			@Override
			protected ArrayList<LecCommentItem> doInBackground(Object... params)
			{
				// The URL built by buildPrgUrl and passed to execute below.
				String _url = (String)params[0];

				// Stays null when fetchFromApi throws or returns null, which selects the
				// local-only branch further down.
				ArrayList<LecCommentItem> lectureComment = null;
				HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
				try
				{
					// A non-200 response gives null, turned into an exception here so the callback
					// sees an error.
					lectureComment = fetchFromApi(_url);
					if (lectureComment == null)
						throw new Exception("API Result Error!!");
					for (LecCommentItem item : lectureComment)
					{ // Remote Commentを1つずつ反映
						// insertComment stores getPrgPerId as prg_id, so this makes merged rows
						// match the per-program query below.
						item.setPrgPerId(prg_id);
						mergeRemoteComment(item);
						map.put(item.getServerCommentId(), 0);
					}
				}
				catch (Exception e)
				{
					exception = e;
				}
				
				// Local Comment
				ArrayList<LecCommentItem> result = new ArrayList<LecCommentItem>();
				// Never null. It is empty when a SQL error occurs.
				ArrayList<CommentEntity> AllLocalComments = queryByPrgAndAccount(prg_id, accountId);
				ArrayList<LecCommentItem> LocalComments = new ArrayList<LecCommentItem>();
				if(AllLocalComments!=null){
					for(CommentEntity entity : AllLocalComments)
					{
						LocalComments.add(entity.toLecCommentItem());
					}
				}
				// With remote data, the result is either every local row or nothing. Example: 4
				// local rows and 4 remote items gives all 4 local rows, including any with DELETE
				// status since no status filter is applied here; 2 local rows and 5 remote items
				// deletes each local row whose comment_id matches a remote item and leaves the
				// result empty.
				if (lectureComment != null)
				{
					if(LocalComments.size() >= lectureComment.size()){
						result.addAll(LocalComments);
					}else{
						for(LecCommentItem item:lectureComment)
						{
							for (CommentEntity localComment : AllLocalComments)
							{
								// getServerCommentId holds the server comment_id (see
								// fetchFromApi), and getCommentId on an entity holds the same id.
								if (localComment.getCommentId().equals(item.getServerCommentId()))
								{
									deleteRow(localComment.getId());
								}
							}
						}
					}
				}else{
					// Without remote data, rows marked DELETE are hidden so a pending deletion
					// does not show in the list.
					for(CommentEntity localComment : AllLocalComments)
					{
						if (localComment.getStatus() != LecCommentItem.Status.DELETE.getInt()) result.add(localComment.toLecCommentItem());
					}
				}
				
				// Copies each remote item's image URL onto the result entry with the same server
				// id, stopping at the first match; entries with no remote match keep their stored
				// image.
				if (lectureComment != null)
				{
					for(LecCommentItem item:lectureComment){
						for(LecCommentItem _item:result){
							if(item.getServerCommentId().intValue()==_item.getServerCommentId().intValue()){
								_item.setImageUrl(item.getImageUrl());
								break;
							}
						}
					}
				}
				
				// Offline, image URLs that contain the remote data path are rewritten to the local
				// file provider path; addComment and saveComment do the reverse before sending.
				if(!NetworkStatus.isOnline(context,false)){
					for(LecCommentItem item:result){
						if(item.getImageUrl() != null && item.getImageUrl().contains("https://www.service.example/asp/data/"))item.setImageUrl(item.getImageUrl().replace("https://www.service.example/asp/data/", "content://com.example.fileprovider/"));
					}
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<LecCommentItem> result)
			{
				super.onPostExecute(result);

				// Runs on the main thread; a null callback discards the result.
				if (callback != null) callback.onCommentsLoaded(result, exception);
			}
		};
		
		String url = buildPrgUrl(prg_id);
		task.execute(url);
	}

	public void fetchCourseComments(final int rowByPage,final int pageNumber,final int courseId,final LecCommentCallback callback)
	{
		AsyncTask<Object, Void, ArrayList<LecCommentItem>> task = new AsyncTask<Object, Void, ArrayList<LecCommentItem>>()
		{
			private Exception exception = null;
			
			@Override
			protected ArrayList<LecCommentItem> doInBackground(Object... params)
			{
				String _url = (String)params[0];

				// If fetchFromApi throws, this assignment is never replaced, so the list stays
				// empty rather than null; it becomes null only on a non-200 response.
				ArrayList<LecCommentItem> lectureComment = new ArrayList<LecCommentItem>();
				try
				{
					lectureComment = fetchFromApi(_url);
					if (lectureComment == null)
						throw new Exception("API Result Error!!");
					for (LecCommentItem item : lectureComment)
					{ // Remote Commentを1つずつ反映
						// Unlike fetchPrgComments, items keep the prg_per_id read from the JSON
						// before being stored.
						mergeRemoteComment(item);
					}
				}
				catch (Exception e)
				{
					exception = e;
				}
				
				// Local Comment
				ArrayList<CommentEntity> localComments = queryByAccount(accountId);
				if (lectureComment != null)
				{
					// Gives each remote item the _id of the local row with the same server id, so
					// a later saveComment or deleteComment on that item can find the row through
					// findById.
					for (LecCommentItem item : lectureComment)
					{
						for(CommentEntity localcomment:localComments){
							if(item.getServerCommentId().intValue() == localcomment.getCommentId().intValue()){
								item.setCommentId(localcomment.getId());
								break;
							}
						}
					}
				}else{
					// On a non-200 response the caller gets an empty list; exception was already
					// set above.
					lectureComment = new ArrayList<LecCommentItem>();
					AppLog.error(new Exception("API Result Error!!").getMessage());
				}
				
				// Same offline rewrite of image URLs as in fetchPrgComments.
				if(!NetworkStatus.isOnline(context,false)){
					for(LecCommentItem item:lectureComment){
						if(item.getImageUrl() != null && item.getImageUrl().contains("https://www.service.example/asp/data/"))item.setImageUrl(item.getImageUrl().replace("https://www.service.example/asp/data/", "content://com.example.fileprovider/"));
					}
				}
				
				return lectureComment;
			}

			@Override
			protected void onPostExecute(ArrayList<LecCommentItem> result)
			{
				super.onPostExecute(result);

				if (callback != null) callback.onCommentsLoaded(result,exception);
			}
		};
		
		String url = buildListUrl(rowByPage,pageNumber,courseId);
		task.execute(url);
	}
	/**
	 * Add/Update an Comment<br>
	 * First, Save to SQLite. then if onlineEnabled is true, send it to the server.
	 */
	public void saveComment(LecCommentItem comment, boolean onlineEnabled,final FinishCallback listener)
	{
		// getCommentId on the item holds the local _id; with no id, or no row for it, the method
		// returns without calling the listener.
		if (comment.getCommentId() == null) return;
		
		CommentEntity entity = findById(comment.getCommentId());
		if (entity == null) return;
		entity.setBody(comment.getText());
		entity.setUpdateDate((new Date()).getTime());
		// A stored comment_id of 0 means the comment has never reached the server, so it is sent
		// as a new comment; otherwise it is sent as an edit.
		if (entity.getCommentId() == 0)
		{
			// The status is written before any request, so an offline save or a failed request
			// leaves the row pending for loadAll or loadByCourse.
			entity.setStatus(Status.ADD.getInt());
			updateCommentRow(entity);
			final long rowId = (long)entity.getId();
			if (onlineEnabled)
			{
				// Converts the local file provider path back to the remote data path before
				// sending; the stored row is not changed.
				if(comment.getImageUrl()!=null)comment.setImageUrl(comment.getImageUrl().replace("content://com.example.fileprovider/", "https://www.service.example/asp/data/"));
				// The row id lets the task delete the local row once the server accepts the
				// comment.
				new AddCommentTask(this, accountId, appKey, listener,rowId).execute(comment);
			}
			else
			{
				if (listener != null) listener.onSuccess();
			}
		}
		else
		{
			// Marking MOD makes mergeRemoteComment compare this row's clean date against the
			// server date on the next fetch instead of overwriting the body.
			entity.setStatus(Status.MOD.getInt());
			updateCommentRow(entity);
			final long rowId = (long)entity.getId();
			if (onlineEnabled)
				new UpdateCommentTask(this, accountId, appKey, listener,rowId).execute(comment);
			else
			{
				if (listener != null) listener.onSuccess();
			}
		}
		
	}
	
	/**
	 * Add an Comment<br>
	 * First, add into SQLite. then if onlineEnabled is true, send it to the server.<br>
	 * @param comment
	 * @param onlineEnabled
	 * @param callback
	 */
	public void addComment(LecCommentItem comment, boolean onlineEnabled, final SimpleActionCallback callback)
	{
		// Server id 0 marks the row as unsent; the timestamp is stored as both update_date and
		// clean_update_date by insertComment.
		comment.setStatus(Status.ADD);
		comment.setTimestamp((new Date()).getTime());
		comment.setServerCommentId(0);
		// The row is inserted before the URL rewrite below, so it keeps the local image path.
		final long rowId = insertComment(comment);
		if (onlineEnabled)
		{
			if(comment.getImageUrl()!=null)comment.setImageUrl(comment.getImageUrl().replace("content://com.example.fileprovider/", "https://www.service.example/asp/data/"));
			// On success the worker deletes the inserted row, so the comment appears again only
			// after a fetch stores it as CLEAN.
			new InsertCommentTask(this, accountId, appKey, callback, rowId).execute(comment);
		}
		else
		{
			if (callback != null) callback.onDone();
		}
	}
	
	public void deleteComment(LecCommentItem comment, boolean onlineEnabled, final SimpleActionListener listener)
	{
		// The item's comment id is the local _id; without it, or without a row, nothing happens
		// and the listener is not called.
		CommentEntity entity = null;
		if (comment.getCommentId() != null) entity = findById(comment.getCommentId());
		
		if (entity == null) return;
		
		// Marking DELETE first means an offline call leaves a pending deletion that a later replay
		// sends.
		entity.setStatus(Status.DELETE.getInt());
		updateCommentRow(entity);
		final int rowId = entity.getId();
		// A row never sent to the server needs no request, so it is removed at once.
		if (entity.getCommentId() == 0)
		{
			deleteRow(rowId);
			listener.onDone();
		}
		else
		{
			if (onlineEnabled)
			{
				// The row is deleted only when the task reports no exception and a true result; on
				// failure it keeps DELETE status.
				new CommentDeleteTask(accountId,appKey) {
					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						
						if (exception == null && result != null && result)
						{
							deleteRow(rowId);
							
							if (listener != null) listener.onDone();
						}
						else
						{
							if (listener != null) listener.onError(exception);
						}
					}
				}.execute(comment);
			}
			else
			{
				// Offline the row stays marked DELETE and the listener is told the call finished.
				if (listener != null) listener.onDone();
			}
		}
	}
	
	/**
	 * Uses the same column names readRecord reads. _id is left out, so the values serve both
	 * insertRow, where the provider assigns a new id, and updateCommentRow, which selects by _id.
	 */
	private ContentValues toContentValues(CommentEntity entity)
	{
		ContentValues values = new ContentValues();
		values.put("status", entity.getStatus());
		values.put("account_id", entity.getAccountId());
		values.put("comment_id", entity.getCommentId());
		values.put("course_code",entity.getCourseCode());
		values.put("prg_id", entity.getPrgId());
		values.put("update_date", entity.getUpdateDate());
		values.put("clean_update_date", entity.getCleanUpdateDate());
		values.put("second", entity.getSecond());		
		values.put("body", entity.getBody());
		values.put("type", entity.getType());
		values.put("comment_image", entity.getCommentImage());
		return values;
	}
	
	/**
	 * Matches by server id only, not by account, and returns the first row. With 0 it can match
	 * any unsent local row. Returns null when nothing matches or on SQLException; the cursor is
	 * closed in every case.
	 */
	private CommentEntity findByCommentId(int commentId)
	{
		String selection="comment_id = ?";
		String args[]={String.valueOf(commentId)};
		
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(LecCommentProvider.contentUri,null,selection,args,null);
		try 
		{
			if ((c != null) && (c.getCount() > 0)) {
				if(!c.moveToFirst())return null;
				return readRecord(c);
			}else{
				return null;
			}
		}
		catch (SQLException e) {
			AppLog.error("SQLException Occur!");
			return null;
		}finally {
			if (c != null) c.close();
		}
	}
	
	/**
	 * Looks up one row by its local _id, with the same null and close handling as findByCommentId.
	 */
	private CommentEntity findById(int _id)
	{
		String selection="_id = ?";
		String args[]={String.valueOf(_id)};
		
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(LecCommentProvider.contentUri,null,selection,args,null);
		try 
		{
			if ((c != null) && (c.getCount() > 0)) {
				if(!c.moveToFirst())return null;
				return readRecord(c);
			}else{
				return null;
			}
		}
		catch (SQLException e) {
			AppLog.error("SQLException Occur!");
			return null;
		}finally {
			if (c != null) c.close();
		}
	}
	
	/**
	 * Reads the row the cursor is currently on; columns are found by name because queries pass a
	 * null projection and get every column.
	 */
	private CommentEntity readRecord(Cursor c){
		  CommentEntity entity = new CommentEntity();

		  int id_index = c.getColumnIndex("_id");
		  int status_index = c.getColumnIndex("status");
		  int accountId_index = c.getColumnIndex("account_id");
		  int commentId_index = c.getColumnIndex("comment_id");
		  int courseCode_index = c.getColumnIndex("course_code");
		  int prgId_index = c.getColumnIndex("prg_id");
		  int updateDate_index = c.getColumnIndex("update_date");
		  int cleanUpdateDate_index = c.getColumnIndex("clean_update_date");
		  int second_index = c.getColumnIndex("second");
		  int body_index = c.getColumnIndex("body");
		  int type_index = c.getColumnIndex("type");
		  int comment_image_index = c.getColumnIndex("comment_image");
		  		  
		  entity.setId(c.getInt(id_index));
		  entity.setStatus(c.getInt(status_index));
		  entity.setAccountId(c.getString(accountId_index));
		  entity.setCommentId(c.getInt(commentId_index));
		  entity.setCourseCode(c.getInt(courseCode_index));
		  entity.setPrgId(c.getInt(prgId_index));
		  entity.setUpdateDate(c.getLong(updateDate_index));
		  entity.setCleanUpdateDate(c.getLong(cleanUpdateDate_index));
		  entity.setSecond(c.getInt(second_index));
		  entity.setBody(c.getString(body_index));
		  entity.setType(c.getInt(type_index));
		  entity.setCommentImage(c.getString(comment_image_index));

		 return entity;
	}
	
	/**
	 * synchronized serializes this instance's provider access across its background threads. It
	 * returns an empty list for null arguments. Offline it still reads the stored rows, which are
	 * then all that fetchPrgComments has.
	 */
	private synchronized ArrayList<CommentEntity> queryByPrgAndAccount(Integer prgId,String accountId)
	{
		ArrayList<CommentEntity> result = new ArrayList<CommentEntity>();

		if (accountId == null || prgId == null) return result;
		
		// prgId is bound as a string argument, so the provider compares it against prg_id.
		String selection="account_id = ? AND prg_id = ?";
		String args[]={accountId,String.valueOf(prgId)};
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(LecCommentProvider.contentUri,null,selection,args,null);
		if (c != null) {
			try 
			{
				// moveToNext starts from before the first row, so every row is read.
				while(c.moveToNext())
				{
					CommentEntity record = readRecord(c);
					result.add(record);
				}
			}
			catch (SQLException e) {
				AppLog.error("SQLException Occur!");
				// Partial results are dropped on error, so callers get either all rows or none.
				result.clear();
			}finally {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Synchronized like the other helpers so background threads of one instance do not query and
	 * modify the table at the same time.
	 */
	private synchronized ArrayList<CommentEntity> queryByAccount(String accountId)
	{
		ArrayList<CommentEntity> result = new ArrayList<CommentEntity>();

		if (accountId == null) return result;
		// With no network an empty list is returned even if rows exist, so loadAll then sends
		// nothing and fetchCourseComments attaches no local ids.
		if(!CampusUtils.isNetworkAvailable(context))return result;
		
		String selection="account_id = ?";
		String args[]={accountId};
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(LecCommentProvider.contentUri,null,selection,args,null);
		if (c != null) {
			try 
			{
				while(c.moveToNext())
				{
					CommentEntity record = readRecord(c);
					result.add(record);
				}
			}
			catch (SQLException e) {
				AppLog.error("SQLException Occur!");
				result.clear();
			}finally {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * The new row gets a provider-assigned _id; mergeRemoteComment uses this to re-add a local
	 * copy after deleting its old row.
	 */
	private synchronized void insertRow(CommentEntity entity){
		ContentValues values = toContentValues(entity);
		ContentResolver resolver = context.getContentResolver();
		resolver.insert(LecCommentProvider.contentUri, values);
	}
	
	/**
	 * Overwrites every mapped column of the row with the entity's values, not just changed ones.
	 */
	private synchronized void updateCommentRow(CommentEntity entity)
	{
		String selection="_id = ?";
		String args[]={String.valueOf(entity.getId())};
		ContentValues values = toContentValues(entity);
		
		ContentResolver resolver = context.getContentResolver();
		resolver.update(LecCommentProvider.contentUri, values, selection, args);
	}
	
	
	
	private synchronized void deleteRow(long id)
	{
		String selection="_id = ?";
		String args[]={String.valueOf(id)};
		
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(LecCommentProvider.contentUri, selection, args);
	}
	
	/**
	 * Runs on the main thread. It sends every ADD or MOD row through saveComment and every DELETE
	 * row through deleteComment, all online. It records each sent row's prgPerId whether or not
	 * the request later succeeds, and duplicates are kept. The return value is the number of rows
	 * sent. With nothing sent, no latch is made and the callback is never called.
	 */
	private long syncPendingComments(ArrayList<CommentEntity> comments, final IdListCallback callback)
	{
		final ArrayList<Integer> succeeded = new ArrayList<Integer>();
		
		
		for (CommentEntity comment : comments)
		{
			// Converted so the same save and delete paths used by the UI carry the replay.
			LecCommentItem item = comment.toLecCommentItem();
			// CLEAN rows fall to default and are not sent.
			switch (item.getStatus())
			{
			case ADD:
			case MOD:
				saveComment(item, true, new FinishCallback() {
					
					@Override
					public void onSuccess() {
						syncLatch.countDown();
					}
					
					@Override
					public void onError(Exception e) {
						syncLatch.countDown();
					}
				});
				succeeded.add(item.getPrgPerId());
				break;
			case DELETE:
				deleteComment(item, true, new SimpleActionListener()
				{
					@Override
					public void onDone()
					{
						syncLatch.countDown();
					}
					
					@Override
					public void onError(Exception e)
					{
						syncLatch.countDown();
					}
				});
				succeeded.add(item.getPrgPerId());
				break;
			default:
				break;
			}
		}
		
		if (succeeded.size() > 0)
		{
			// Made after the loop, with one count per sent row; each request callback above counts
			// it down.
			syncLatch = new CountDownLatch(succeeded.size());
			
			// Wait for all sync requests before notifying the callback
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						syncLatch.await();
					}
					catch (InterruptedException e)
					{
						// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so on
						// interruption the callback is not called.
						cancel(true);
					}
					
					return null;
				}
				
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);
					if (callback != null) callback.onIdsLoaded(succeeded);
				}
			}.execute();
		}
		
		return succeeded.size();
	}
	
	/**
	 * Build url to fetch the comment list
	 */
	private String buildListUrl(int rowByPage,int pageNumber,int courseId)
	{
		// accountId and appKey are URL-encoded; the integer parameters go through MessageFormat's
		// default number format, which groups digits, so 1234 is written as 1,234 in an English
		// locale.
		String url = null;
		Object[] params = new Object[] {CampusUtils.lecCommentsUrl, Uri.encode(accountId), Uri.encode(appKey), rowByPage, pageNumber, true};
		MessageFormat format = new MessageFormat("{0}?u={1}&a={2}&pageNum={3}&pageSize={4}&favoritememo={5}&sort_key=update_at&sort_order=desc");
		url = format.format(params);
		
		// courseId 0 asks for comments across all courses.
		if (courseId != 0)
		{
			url += "&range=course&cid=" + courseId;
		}
		else
		{
			url += "&range=all";
		}
		
		return url;
	}
	
	/**
	 * Builds the per-program request; the caller passes the program id as lessonId.
	 */
	private String buildPrgUrl(int lessonId){
		String url = null;
		// The "#" pattern prints the id without grouping, so 12345 stays 12345 instead of 12,345.
		MessageFormat format = new MessageFormat("{0}?u={1}&a={2}&prg={3,number,#}&favoritememo={4}");
		Object[] params = new Object[] {CampusUtils.lecCommentsUrl, Uri.encode(accountId), Uri.encode(appKey), lessonId, true};
		url = format.format(params);
		
		return url;
	}
	
	/**
	 * Returns null on a non-200 response. It throws on malformed JSON or a missing "lecComments"
	 * array. A comment without comment_id gets serverCommentId 0.
	 */
	private ArrayList<LecCommentItem> fetchFromApi(String uri) throws Exception
	{
		ArrayList<LecCommentItem> data = null;
		
		URL url = new URL(uri);
		// Any IOException from opening or connecting propagates to the caller's catch.
		HttpURLConnection httpClient = (HttpURLConnection)url.openConnection();
		httpClient.setRequestMethod("GET");
		httpClient.connect();
		
		// Tag this thread's socket traffic
		TrafficStats.setThreadStatsTag(1014);
		// Any status other than 200 is logged with its code, the connection is closed and null is
		// returned.
		if (httpClient.getResponseCode() != 200)
		{
			try
			{
				AppLog.errorThrowable("Network Access Error", new IOException("Network Error code:" + String.valueOf(httpClient.getResponseCode())));
			}
			catch (Exception e)
			{
				AppLog.error(e.getMessage());
			}
			httpClient.disconnect();
			return null;
		}
		
		// Reads the whole body in 1024-byte chunks; a read of 0 bytes is skipped and -1 ends the
		// loop.
		BufferedInputStream in = new BufferedInputStream(httpClient.getInputStream());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int data_read;
		byte[] data_part = new byte[1024];
		try
		{
			while (true)
			{
				data_read = in.read(data_part);
				if (data_read == -1)
				{
					break;
				}
				else if (data_read > 0)
				{
					out.write(data_part,0, data_read);
				}
			}
			
			data = new ArrayList<LecCommentItem>();
			
			// Decoded with the platform default charset, which is UTF-8 on Android.
			JSONObject json = new JSONObject(new String(out.toByteArray()));
			JSONArray comments = json.getJSONArray("lecComments");
			for (int i = 0; i < comments.length(); i++)
			{
				JSONObject comment = comments.getJSONObject(i);
				
				LecCommentItem item = new LecCommentItem();
				// optInt, optLong and optString fall back instead of throwing, so a missing field
				// gives 0 for numbers and an empty string for text.
				item.setServerCommentId(comment.optInt("comment_id", 0));
				item.setTimestamp(comment.optLong("date", 0));
				item.setComment(comment.optString("formuser"));
				item.setImageUrl(comment.optString("image"));
				item.setSecond(comment.optInt("second"));
				item.setText(comment.optString("text"));
				item.setPrgPerId(comment.optInt("prg_per_id"));
				item.setType(comment.optInt("type",0));
				data.add(item);
			}
		}
		catch (JSONException e)
		{
			// Rethrown after the finally block closes both streams and disconnects; an IOException
			// during reading also passes through the finally block.
			throw e;
		}
		finally
		{
			
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
			
			try
			{
				out.close();
			}
			catch (IOException e)
			{
			}
			
			httpClient.disconnect();
		}
				
		return data;
	}
	
	/**
	 * Returns the new row's _id parsed from the inserted URI. serverCommentId is stored as
	 * comment_id and imageUrl as comment_image.
	 */
	private synchronized long insertComment(LecCommentItem item)
	{
		long resultRowId;
		
		ContentValues values = new ContentValues();
		values.put("status", item.getStatus().getInt());
		values.put("account_id", accountId);
		values.put("comment_id", item.getServerCommentId());
		values.put("prg_id", item.getPrgPerId());
		values.put("update_date", item.getTimestamp());
		// Both dates start equal so a later MOD row can be compared against the server date in
		// mergeRemoteComment.
		values.put("clean_update_date", item.getTimestamp());
		values.put("second", item.getSecond());
		values.put("body", item.getText());
		values.put("type",item.getType());
		values.put("comment_image", item.getImageUrl());
		
		ContentResolver resolver = context.getContentResolver();
		Uri contentUri = resolver.insert(LecCommentProvider.contentUri, values);
		// parseId reads the trailing numeric segment of the URI returned by the provider.
		resultRowId = ContentUris.parseId(contentUri);
		
		return resultRowId;
	}
	
	/**
	 * Rows are matched by server id, which getServerCommentId carries. A remote item with no local
	 * row is stored as CLEAN. Local ADD and DELETE rows are left untouched, so pending work is not
	 * overwritten.
	 */
	private void mergeRemoteComment(LecCommentItem item)
	{
		// Set before any insert so a remote item stored here gets CLEAN status.
		item.setStatus(LecCommentItem.Status.CLEAN);
		CommentEntity localCopy = findByCommentId(item.getServerCommentId());
		if (localCopy != null )
		{
			LecCommentItem.Status existingStatus = LecCommentItem.Status.getStatus(localCopy.getStatus());
			switch(existingStatus)
			{
			case MOD:
				// Check whether they have updated remote comment.
				if (item.getTimestamp().longValue() != localCopy.getCleanUpdateDate().longValue())
				{ // If user changed his comment, delete it and insert new comment. Then insert remote comment.
					deleteRow(localCopy.getId());

					localCopy.setStatus(Status.ADD.getInt());
					localCopy.setCommentId(0);
					// With no clean date and comment_id 0, the re-added row is sent as a new
					// comment on the next replay.
					localCopy.setCleanUpdateDate(null);
					insertRow(localCopy);
					
					insertComment(item);
				}
				break;
			case CLEAN:
				// Only the dates and body are refreshed from the server; image, second and type
				// keep their stored values.
				localCopy.setUpdateDate(item.getTimestamp());
				localCopy.setCleanUpdateDate(item.getTimestamp());
				localCopy.setBody(item.getText());
				updateCommentRow(localCopy);
				
				break;
			default:
				break;
			}
		}
		else
		{
			insertComment(item);
		}
	}
	
	/**
	 * Returns without calling the callback while an earlier replay is still waiting. The rows are
	 * read on a plain thread, then syncPendingComments is posted to the static handler so it and
	 * the tasks it starts run on that handler's thread.
	 */
	public void loadAll(final IdListCallback callback)
	{
		if (syncLatch != null && syncLatch.getCount() > 0) return;
		
		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<CommentEntity> params = queryByAccount(accountId);
				
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						syncPendingComments(params, callback);
					}
				});
			}
		}.start();
	}
	
	/**
	 * courseCode is passed as the prg_id filter, so only rows stored with that value are replayed.
	 */
	public void loadByCourse(final int courseCode,final IdListCallback callback)
	{
		if (syncLatch != null && syncLatch.getCount() > 0) return;
		
		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<CommentEntity> params = queryByPrgAndAccount(courseCode,accountId);
				
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						syncPendingComments(params, callback);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Static, holding the manager explicitly; success means no exception and a non-null result
	 * from the post, after which the local row is deleted on a worker thread.
	 */
	private static class AddCommentTask extends CommentPostTask
	{
		private final long rowId;
		private final CommentSyncManager manager;
		private final FinishCallback callback;

		public AddCommentTask(CommentSyncManager manager, String accountId, String password, FinishCallback callback, long rowId)
		{
			super(accountId, password);
			this.manager = manager;
			this.callback = callback;
			this.rowId = rowId;
		}
		
		@Override
		protected void onPostExecute(LecCommentItem result)
		{
			super.onPostExecute(result);
			
			if (exception == null && result != null)
			{
				new AddWorker(this).start();
			}
			else
			{
				if (callback != null) callback.onError(exception);
			}
		}
	}
	
	/**
	 * Deletes the sent row off the handler's thread, then posts the success callback back through
	 * the static handler.
	 */
	private static class AddWorker extends Thread
	{
		private final AddCommentTask task;
		
		public AddWorker(AddCommentTask task)
		{
			super();
			this.task = task;
		}
		
		@Override
		public void run()
		{
			task.manager.deleteRow(task.rowId);
			mainHandler.post(new AddCallback(this));
		}
	}
	
	/**
	 * Runs on the handler's thread and reports success to the saveComment listener.
	 */
	private static class AddCallback implements Runnable
	{
		private final AddWorker worker;
		
		public AddCallback(AddWorker worker)
		{
			this.worker = worker;
		}
		
		@Override
		public void run()
		{
			if (worker.task.callback != null) worker.task.callback.onSuccess();
		}		
	}
	
	/**
	 * Same as AddWorker, for rows inserted by addComment.
	 */
	private static class InsertWorker extends Thread
	{
		private final InsertCommentTask task;
		
		public InsertWorker(InsertCommentTask task)
		{
			super();
			this.task = task;
		}
		
		@Override
		public void run()
		{
			task.manager.deleteRow(task.rowId);
			mainHandler.post(new InsertCallback(this));
		}
	}
	
	/**
	 * Reports completion to the addComment callback through onDone on the handler's thread.
	 */
	private static class InsertCallback implements Runnable
	{
		private final InsertWorker worker;
		
		public InsertCallback(InsertWorker worker)
		{
			this.worker = worker;
		}
		
		@Override
		public void run()
		{
			if (worker.task.callback != null) worker.task.callback.onDone();
		}		
	}
	
	/**
	 * Used by addComment; success needs no exception and a non-null result, failure passes the
	 * task's exception to onError and leaves the row in place.
	 */
	private static class InsertCommentTask extends CommentPostTask
	{
		private final long rowId;
		private final CommentSyncManager manager;
		private final SimpleActionCallback callback;

		public InsertCommentTask(CommentSyncManager manager, String accountId, String password, SimpleActionCallback callback, long rowId)
		{
			super(accountId, password);
			this.manager = manager;
			this.callback = callback;
			this.rowId = rowId;
		}
		
		@Override
		protected void onPostExecute(LecCommentItem result)
		{
			super.onPostExecute(result);
			if (exception == null && result != null)
			{
				new InsertWorker(this).start();
			}
			else
			{
				if (callback != null) callback.onError(exception);
			}
		}
	}
	
	/**
	 * Extends a different task class, whose failure is read from its error field; used by
	 * saveComment for rows already on the server.
	 */
	private static class UpdateCommentTask extends PostCommentTask
	{
		private final long rowId;
		private final CommentSyncManager manager;
		private final FinishCallback callback;

		public UpdateCommentTask(CommentSyncManager manager, String accountId, String password, FinishCallback callback, long rowId)
		{
			super(accountId, password);
			this.manager = manager;
			this.callback = callback;
			this.rowId = rowId;
		}
		
		@Override
		protected void onPostExecute(LecCommentItem result)
		{
			super.onPostExecute(result);
			// On success the edited local row is deleted, so the comment shows again only after a
			// fetch stores the server copy.
			if (error == null && result != null)
			{
				new UpdateWorker(this).start();
			}
			else
			{
				if (callback != null) callback.onError(error);
			}
		}
	}
	
	/**
	 * Deletes the updated row off the handler's thread before posting the success callback.
	 */
	private static class UpdateWorker extends Thread
	{
		private final UpdateCommentTask task;
		
		public UpdateWorker(UpdateCommentTask task)
		{
			super();
			this.task = task;
		}
		
		@Override
		public void run()
		{
			task.manager.deleteRow(task.rowId);
			mainHandler.post(new UpdateCallback(this));
		}
	}
	
	/**
	 * Runs on the handler's thread and calls onSuccess on the saveComment listener when one was
	 * given.
	 */
	private static class UpdateCallback implements Runnable
	{
		private final UpdateWorker worker;
		
		public UpdateCallback(UpdateWorker worker)
		{
			this.worker = worker;
		}
		
		@Override
		public void run()
		{
			if (worker.task.callback != null) worker.task.callback.onSuccess();
		}		
	}
}
