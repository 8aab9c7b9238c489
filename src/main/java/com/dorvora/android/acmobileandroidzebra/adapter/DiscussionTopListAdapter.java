/*
 * Shows a mixed list of group headers and discussion rows in a RecyclerView. getItemViewType sorts
 * each item by its class, onCreateViewHolder inflates a header or a row layout for that type, and
 * onBindViewHolder reads the title and state from the item and fills the matching holder. Rows
 * report taps and bell toggles to an OnItemActionListener set through setListener. The items list
 * is read in place, so its size and contents at bind time decide what is shown.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.DiscussionViewHolder;
import app.ui.holder.HeaderViewHolder;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;

import java.util.ArrayList;

public class DiscussionTopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * These values are shared by all rows, not kept per row. Each call to onBindViewHolder
   * overwrites them for the item it binds. An item of none of the four handled classes leaves them
   * as the previous bind set them.
   */
  private int replyCount = 0;
  private Context context;
  private ArrayList items;
  private String title;
  private String summary;
  private String author;
  /**
   * Set through setListener and read when a click happens, not when the row is bound, so it can be
   * set after rows are bound.
   */
  OnItemActionListener listener;


  public DiscussionTopListAdapter(Context context, ArrayList items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int type) {
    if (type == 1) {
      View view =
          LayoutInflater.from(context).inflate(R.layout.listview_header_item, parentView, false);
      return new HeaderViewHolder(view);
    } else {
      View view = LayoutInflater.from(context)
          .inflate(R.layout.adapter_discussion_toplist_item, parentView, false);
      return new DiscussionViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    boolean isFavorite = false;
    final Object item = items.get(position);
    // Group items supply only a title for the header. Both discussion classes also supply the
    // reply count from getOrder, a summary, an author and a favorite flag. CourseItemBbs takes its
    // title from getLink, while TxCourseItemBbs takes it from getName.
    if (item instanceof CourseItemGroup) {
      CourseItemGroup courseItemGroup = (CourseItemGroup) item;
      title = courseItemGroup.getName();
    } else if (item instanceof TxCourseItemGroup) {
      TxCourseItemGroup courseItemGroup = (TxCourseItemGroup) item;
      title = courseItemGroup.getName();
    } else if (item instanceof CourseItemBbs) {
      CourseItemBbs courseItemBbs = (CourseItemBbs) item;
      title = courseItemBbs.getLink();
      replyCount = courseItemBbs.getOrder();
      summary = courseItemBbs.getSubtitle();
      author = courseItemBbs.getDisplayTitle();
      isFavorite = courseItemBbs.getFavorite();
    } else if (item instanceof TxCourseItemBbs) {
      TxCourseItemBbs txCourseItemBbs = (TxCourseItemBbs) item;
      title = txCourseItemBbs.getName();
      summary = txCourseItemBbs.getSubtitle();
      author = txCourseItemBbs.getDisplayTitle();
      replyCount = txCourseItemBbs.getOrder();
      isFavorite = txCourseItemBbs.getFavorite();
    }

    // The holder class follows the view type from getItemViewType, so group items reach this
    // branch and every other item reaches the row branch.
    if (holder instanceof HeaderViewHolder) {
      HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
      headerViewHolder.headerText.setText(title);
    } else {

      // The ripple background is applied only outside night mode.
      if (!ToastHelper.isNightMode(context)) {
        holder.itemView.setBackgroundResource(R.drawable.listview_ripple);
      }
      DiscussionViewHolder DiscussionViewHolder =
          (DiscussionViewHolder) holder;
      DiscussionViewHolder.discussionName.setText(title);
      // A reply count of zero or less hides the unread dot, colors the name monsoon and uses the
      // regular typeface. A count of 3, for example, shows the dot and draws the name in the base
      // font color in bold.
      DiscussionViewHolder.unreadDot.setVisibility(
          replyCount == 0 || replyCount <= 0 ? View.GONE : View.VISIBLE);
      DiscussionViewHolder.discussionName.setTextColor(
          replyCount == 0 || replyCount <= 0 ? ResourcesCompat.getColor(context.getResources(), R.color.monsoon, null)
              : ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
      DiscussionViewHolder.discussionName.setTypeface(
          replyCount == 0 || replyCount <= 0 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
      // The bell icon reflects the favorite flag of the item being bound.
      if (isFavorite) {
        DiscussionViewHolder.favButton.setBackgroundResource(R.drawable.ic_bell_b);
        isFavorite = true;
      } else {
        DiscussionViewHolder.favButton.setBackgroundResource(R.drawable.ic_bell_black);
      }
      // Copied to a final local so the click handler can capture it; the listener receives the
      // item together with the flag as it was at bind time.
      final boolean finalIsFavorite = isFavorite;
      DiscussionViewHolder.favTransparentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onBellToggle(item, finalIsFavorite);
          }
        }
      });
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reports the position captured at bind time, not a freshly queried adapter position.
          listener.onItemClick(position);
        }
      });
    }
  }

  public void setListener(OnItemActionListener listener) {
    this.listener = listener;
  }

  /**
   * Handles click action of items action.
   *
   * @see DiscussionTopListAdapter
   */
  public interface OnItemActionListener {
    void onItemClick(int adapterPosition);

    void onBellToggle(Object course, Boolean active);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }


  @Override
  public int getItemViewType(int position) {

    Object item = items.get(position);
    // Group items of either class get type 1, which onCreateViewHolder turns into a header.
    // Anything else gets type 2 and a discussion row.
    if (item instanceof CourseItemGroup || item instanceof TxCourseItemGroup) {
      return 1;
    }
    return 2;
  }
}
