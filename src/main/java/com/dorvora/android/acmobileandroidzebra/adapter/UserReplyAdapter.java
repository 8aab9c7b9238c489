/*
 * Shows LessonGroups in a list, one row per group inflated from userreply_group, holding the group
 * name above a vertical stack of reply rows built in code. getView reuses a row's ReplyViewHolder
 * from its tag, and bindReplies empties and rebuilds the stack on each call. Each reply title
 * becomes a single-line tappable link. A tap passes a URL built from the item's lecture and
 * section ids, plus the group name, to the listener given to setListener. A positive replyToId
 * puts a tinted mark before the title, and a non-empty relative time is added as its own line
 * after it.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LessonGroup;
import com.dorvora.android.acmobileandroidzebra.item.LessonItem;

import java.util.regex.Pattern;

public class UserReplyAdapter extends ArrayAdapter<LessonGroup>
{
	private OnReplyLinkClickListener listener;

	public UserReplyAdapter(Context context, int resourceId)
	{
		super(context, resourceId);
	}

	private void bindReplies(final LessonGroup group, ReplyViewHolder holder)
	{
		holder.forumName.setText(group.getName());
		// Clearing is needed because a recycled row still holds the previous group's reply views.
		holder.replyMessages.removeAllViews();

		// Loaded and tinted once per bind, and the same Drawable instance is handed to every mark
		// in this group.
		Drawable markIcon = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_svg_reply, null);
        markIcon.setColorFilter(ResourcesCompat.getColor(getContext().getResources(), R.color.band_color, null), PorterDuff.Mode.SRC_IN);

		for (LessonItem item : group.getItems()) {
			LinearLayout reply = new LinearLayout(getContext());
			reply.setOrientation(LinearLayout.HORIZONTAL);

			// Only items with a positive replyToId get the leading mark.
			if (item.getReplyToId() > 0) {
                ImageView mark = new ImageView(getContext());
                mark.setImageDrawable(markIcon);

                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                reply.addView(mark, markParams);
            }

			TextView text = new TextView(getContext());
			final String message = item.getTitle();
			// Long titles stay on one line with the ellipsis in the middle.
			text.setMaxLines(1);
			text.setEllipsize(TextUtils.TruncateAt.MIDDLE);

			Pattern.compile(".*");
			// With lecture id 12 and section id 3 the path ends in "/mes/12/3". Both ids are
			// unboxed here, so both must be non-null.
			String href = "https://www.learning.example/svlAirCampus/mes/" + item.getLectureId().intValue() + "/" + item.getSectionId().intValue();
			final String url = href;
			SpannableString link = new SpannableString(message);
			// The span covers the whole title; the group and URL are captured per reply, so each
			// link reports its own values.
			link.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View view)
				{
					// The listener is read at tap time, so one set after binding still takes
					// effect; with none set, taps do nothing.
					if (listener != null)
						listener.onReplyLinkClick(url, group.getName());
				}
			}, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			text.setClickable(true);
			// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			text.setText(link);

			LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins here are in pixels; the left one separates the title from the mark when
			// present.
			replyParams.setMargins(8, 0, 0, 0);
			reply.addView(text, replyParams);

			LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			messageParams.setMargins(0, 12, 0, 0);
			holder.replyMessages.addView(reply, messageParams);

			// The time line is added to the stack itself, not inside the reply row, so it sits
			// under the title; weight and END gravity push it to the trailing edge.
			String time = com.dorvora.android.acmobileandroidzebra.util.StringUtil.timeAgo(item.getDate());
			if (!com.dorvora.android.acmobileandroidzebra.util.StringUtil.isEmpty(time)) {
			    TextView timeAgo = new TextView(getContext());
			    timeAgo.setText(time);
			    timeAgo.setTextSize(10);

                LinearLayout.LayoutParams timeAgoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                timeAgoParams.setMargins(0, 0, 0, 0);
                timeAgoParams.weight = 1;
                timeAgoParams.gravity = Gravity.END;
                holder.replyMessages.addView(timeAgo, timeAgoParams);
            }
		}
	}

	/**
	 * Holds the two child views found once per inflated row so rebinding avoids repeated lookups.
	 */
	class ReplyViewHolder
	{
		TextView forumName;
		LinearLayout replyMessages;

		public ReplyViewHolder(View view)
		{
			forumName = (TextView)view.findViewById(R.id.forumname);
			replyMessages = (LinearLayout)view.findViewById(R.id.reply_messages);
		}
	}

	public void setListener(OnReplyLinkClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LessonGroup item = getItem(position);
		ReplyViewHolder holder;
		// A recycled view with no tag is treated as unusable and replaced by a fresh inflation.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
				R.layout.userreply_group, parent, false);
			holder = new ReplyViewHolder(convertView);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}
		bindReplies(item, holder);
		// The tag is set after binding, so every returned view carries its holder for the next
		// reuse.
		convertView.setTag(holder);
		return convertView;
	}

	public interface OnReplyLinkClickListener
	{
		void onReplyLinkClick(String url, String section);
	}
}
