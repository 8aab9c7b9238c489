/*
 * A dialog that fetches one discussion message and shows its title, author, date and body.
 * onCreate reads the account ID, auth token, folder ID and message ID from the arguments.
 * onCreateView inflates the views with a loading text, and onActivityCreated then starts a
 * JsonLoadTask against GetMessageBody. The views therefore exist before the result arrives.
 * folderId and messageIdentifier are static, so every instance shares them and they hold the most
 * recently read arguments.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailDialogFragment extends DialogFragment {
	private TextView authorTextView, dateTextView, discussionTextView;
	private ArrayList<MessageItem> messages = new ArrayList<>();
	private MessageItem message = new MessageItem();
	private String accountId;
	private String authToken;

	/**
	 * Static, so shared by all instances and overwritten by the latest onCreate or onCreateView.
	 */
	private static String folderId;
	private static String messageIdentifier;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadMessage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle; getArguments is dereferenced directly.
		accountId = getArguments().getString("accountId");
		authToken = getArguments().getString("authToken");
		folderId = getArguments().getString("fid");
		messageIdentifier = getArguments().getString("messageIdentifier");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reads the same keys again, so the static values match this instance's arguments before
		// the request is built.
		folderId = getArguments().getString("fid");
		messageIdentifier = getArguments().getString("messageIdentifier");
		View view = inflater.inflate(R.layout.fragment_dialog_detail_discussion,
				container, false);

		authorTextView = (TextView) view.findViewById(R.id.authorTextView);
		dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		discussionTextView = (TextView) view
				.findViewById(R.id.discussionDialogDetailTextView);
		// Loading text shown until onResult replaces it.
		discussionTextView.setText(getResources().getString(
				R.string.AmomentPleaseLoadingData));
		return view;
	}

	private void loadMessage() {
		JsonLoadTask httpTask = new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
			@Override
			public void onRequestStart() {
			}

			@Override
			public void onProgress(int value) {
			}

			@Override
			public void onResult(Map<String, Object> results) {
				// Expects a Boolean under "result"; unboxing throws if the key is absent.
				boolean result = (boolean) results.get("result");
				if (result) {
					JSONObject json = (JSONObject) results.get("json");
					try {
						// If parsing throws, messages keeps its previous value, which is an empty
						// list at first, and the error text replaces the loading text.
						messages = JsonParser.parseMessages(json);
					} catch (JSONException e) {
						AppLog.error(e.getLocalizedMessage());
						discussionTextView.setText(e.getLocalizedMessage());
					}

					// Skips the update when the dialog is gone or no message was parsed; only the
					// first message is shown.
					if (getDialog() != null && messages != null && messages.size() > 0) {
						message = messages.get(0);
						getDialog().setTitle(message.getTitle());
						authorTextView.setText(message.getAuthorName());
						dateTextView.setText(new DateFormatter()
								.formatDateTimeSlash(message.getCreatedDate()));
						discussionTextView.setText(message.getText());
						// ScrollingMovementMethod lets a long body scroll inside its TextView.
						discussionTextView
								.setMovementMethod(new ScrollingMovementMethod());
					}
				} else {
					Exception exception = (Exception) results.get("error");
					AppLog.errorThrowable(exception.getMessage(), exception);
				}
			}

			@Override
			public void onWorkStart() {
			}

			@Override
			public void onError(Exception error, Integer status) {
				AppLog.errorThrowable("httpsStatus=" + status +
				    ", "+error.getMessage(), error);
			}

			@Override
			public void onTimeout() {
			}
		});

		executeRequest(httpTask);
	}

	public void executeRequest(JsonLoadTask task) {
		// The query is built by appending, giving '?&u=…'. Only accountId and authToken pass
		// through Uri.encode (for example, 'A 1' becomes 'A%201'); fid and mid are appended as
		// read.
		String url = CampusUtils.secureSiteUrl + "/svlAC/GetMessageBody?";
		url += "&u=" + Uri.encode(accountId);
		url += "&a=" + Uri.encode(authToken);
		url += "&fid=" + folderId;
		url += "&mid=" + messageIdentifier;
		url += "&format=json";
		task.execute(url);
	}
}
