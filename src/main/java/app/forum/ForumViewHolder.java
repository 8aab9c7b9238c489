/*
 * Binds one forum item to a row. It picks which join, leave, joined, delete and more controls show
 * from a mode string, the item's edit permission and its participation status, then loads a
 * thumbnail and fills the title, participant count and an avatar strip. bind is the entry point
 * the adapter calls for each position: it wires row taps straight to the ForumActionListener and
 * the more button to a popup. The popup repeats the mode and status rules on its own buttons,
 * dismissing itself before forwarding the chosen action. Holders are recycled, so any visibility
 * bind leaves untouched keeps what a previous item set.
 */
package app.forum;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.AvatarsAdapter;
import com.dorvora.android.acmobileandroidzebra.enumtype.ParticipationStatus;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;
import com.bumptech.glide.request.RequestOptions;
import app.ui3.SpacingItemDecoration;

import java.util.ArrayList;

/**
 * A ViewHolder class for presenting a single forum item within a RecyclerView.
 * It handles both static and dynamic actions (like JOIN/LEAVE/DELETE)
 * depending on the view mode it's used in.
 */
public class ForumViewHolder extends RecyclerView.ViewHolder {
    private final TextView title;               // Displays forum title
    private final TextView description;         // Displays number of participants
    private final ImageView thumbnail;          // Set thumbnail
    private final LinearLayout joinButton;      // Join button
    private final LinearLayout leaveButton;     // Leave button
    private final LinearLayout joinedLabel;     // Joined label (read-only badge, no action)
    private final LinearLayout deleteButton;    // Delete button
    private final LinearLayout moreButton;      // More options button
    /**
     * Horizontal strip of participant avatars, given a new adapter and layout manager on each bind
     * that has participants.
     */
    private final RecyclerView participantsList;

    /**
     * Kept as one instance per holder so bind can remove and re-add this same object.
     */
    SpacingItemDecoration itemSpacing =  new SpacingItemDecoration(-30);

    public ForumViewHolder(View itemView, Activity activity) {
        super(itemView);

        this.participantsList = itemView.findViewById(R.id.rvDiscussionParticipants);
        this.thumbnail = itemView.findViewById(R.id.ivForum);
        title = itemView.findViewById(R.id.tvTitle);
        description = itemView.findViewById(R.id.tvDescription);

        joinButton = itemView.findViewById(R.id.llJoin);
        deleteButton = itemView.findViewById(R.id.llDelete);
        leaveButton = itemView.findViewById(R.id.llLeave);
        joinedLabel = itemView.findViewById(R.id.llJoined);
        moreButton = itemView.findViewById(R.id.llMore);
    }

    /**
     * Shows JOIN, LEAVE and the joined label according to the participation status.
     */
    private void updateButtonVisibility(ForumItem2 item) {
        // Status is matched against enum constant names as strings. joined offers leave plus the
        // badge, forced_joined shows only the badge, and any other status offers join only. A null
        // status throws here.
        if (item.getParticipationStatus().equals(ParticipationStatus.joined.name())) {
            joinButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.VISIBLE);
            joinedLabel.setVisibility(View.VISIBLE);
        } else if (item.getParticipationStatus().equals(ParticipationStatus.forced_joined.name())) {
            joinButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.GONE);
            joinedLabel.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.VISIBLE);
            leaveButton.setVisibility(View.GONE);
            joinedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a forum item and displays relevant UI actions depending on view mode.
     *
     * @param activity The host Activity context.
     * @param item     The forum item data.
     * @param mode     The current view mode (e.g., VISIBLE_WITH_JOIN_LEAVE).
     * @param listener Callback interface for handling user actions.
     */
    public void bind(Activity activity, ForumItem2 item, String mode, ForumActionListener listener) {
        // Only VISIBLE_WITH_JOIN_LEAVE_DELETE with an editable item turns this true, which moves
        // join and leave out of the row and into the popup.
        boolean isMoreButtonVisible = false;

        // Switching on a String throws if mode is null. A value matching no case sets none of the
        // action buttons, so they keep whatever a previous bind left.
        switch (mode) {
            case "VISIBLE_WITH_JOIN_LEAVE":
                // Show both JOIN and LEAVE buttons
                joinButton.setVisibility(View.VISIBLE);
                // Both values set here are replaced at once by updateButtonVisibility, which
                // decides join and leave from the status alone.
                leaveButton.setVisibility(View.VISIBLE);

                // Determine what to show based on participation status
                updateButtonVisibility(item);
                break;
            case "VISIBLE_WITH_JOIN_LEAVE_DELETE":
                // For example, canEdit true hides join and leave here. updateButtonVisibility
                // below may show one of them again, and the block after the switch then hides it.
                isMoreButtonVisible = item.isCanEdit();

                if (!isMoreButtonVisible) {
                    joinButton.setVisibility(View.VISIBLE);
                    leaveButton.setVisibility(View.VISIBLE);
                } else {
                    joinButton.setVisibility(View.GONE);
                    leaveButton.setVisibility(View.GONE);
                }

                updateButtonVisibility(item);
                break;
            case "VISIBLE_WITH_DELETE_WITHOUT_ACTION":
                // No actions, just keep layout space (invisible)
                joinButton.setVisibility(View.INVISIBLE);
                leaveButton.setVisibility(View.INVISIBLE);

                // If editable, show DELETE
                if (item.isCanEdit()) {
                    // Only this mode sets the delete button; in the other modes it keeps the
                    // visibility from the layout or an earlier bind.
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }

                // If the item is already joined, show as read-only badge
                if (item.getParticipationStatus().equals(ParticipationStatus.joined.name()) ||
                        item.getParticipationStatus().equals(ParticipationStatus.forced_joined.name())) {

                    // Both joined states give the same badge here, and in this mode no leave
                    // action appears in the row.
                    joinedLabel.setVisibility(View.VISIBLE);
                } else {
                    joinedLabel.setVisibility(View.GONE);
                }
                break;
        }

        // Hidden in every case except an editable item in VISIBLE_WITH_JOIN_LEAVE_DELETE, so a
        // recycled row never keeps it from an earlier item.
        moreButton.setVisibility(isMoreButtonVisible ? View.VISIBLE : View.GONE);

        // Runs after updateButtonVisibility so its join or leave result is cleared. The joined
        // badge stays, and both actions are reached through the popup instead.
        if (isMoreButtonVisible) {
            if (joinButton.getVisibility() == View.VISIBLE) {
                joinButton.setVisibility(View.GONE);
            }

            if (leaveButton.getVisibility() == View.VISIBLE) {
                leaveButton.setVisibility(View.GONE);
            }
        }

        // --- Button Click Handlers ---
        moreButton.setOnClickListener(v -> onMoreClicked(activity, mode, item, listener, v));

        // Force refresh with timestamp
        String timestampParam = "?v=" + System.currentTimeMillis();
        // Built from the item id. The changing timestamp query makes every bind request a new URL,
        // and with disk and memory caching both off, Glide fetches the image again on each bind.
        String urlThumb = "https://images.example/_next/image?url=https://media.example/thumbs/course_item/" + item.getItemId() + "&w=1920&q=75" + timestampParam;

        // The same drawable serves as placeholder while loading and as fallback when the load
        // fails, for example when no thumbnail exists for that id.
        com.bumptech.glide.Glide.with(thumbnail.getContext())
                .load(urlThumb)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.thumb_side_discussion))
                .error(R.drawable.thumb_side_discussion)
                .into(thumbnail);

        // Set text fields
        title.setText(item.getName());

        // Example: a count of 5 gives the participations string, then 5, a space and the
        // people_count string. INVISIBLE for zero keeps the line's space in the layout.
        if (item.getParticipantCount() > 0) {
            description.setVisibility(View.VISIBLE);
            description.setText(activity.getString(R.string.participations) +
                    item.getParticipantCount() + " " + activity.getString(R.string.people_count));
        } else {
            description.setVisibility(View.INVISIBLE);
        }

        // Each check guards the next call; a null detail, a null list or an empty list all hide
        // the strip.
        if(item.getItemDetail() != null && item.getItemDetail().getParticipants() != null && !item.getItemDetail().getParticipants().isEmpty()) {
            participantsList.setVisibility(View.VISIBLE);

            // Copied into a new list before it is handed to AvatarsAdapter, so the adapter works
            // on its own list.
            ArrayList avatars = new ArrayList<>(item.getItemDetail().getParticipants());

            AvatarsAdapter avatarsAdapter = new AvatarsAdapter(activity, avatars, item.getItemDetail().getParticipantCount());
            participantsList.setAdapter(avatarsAdapter);
            participantsList.setHasFixedSize(true);
            // Removing before adding keeps exactly one copy of the decoration when a recycled
            // holder is bound again; otherwise each bind would stack another.
            participantsList.removeItemDecoration(itemSpacing);
            participantsList.addItemDecoration(itemSpacing);

            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            // Sets the prefetch count to the number of avatars, so nested prefetch can lay out the
            // whole strip at once.
            layoutManager.setInitialPrefetchItemCount(item.getItemDetail().getParticipants().size());

            participantsList.setLayoutManager(layoutManager);
        } else {
            // INVISIBLE rather than GONE keeps the strip's space in the row.
            participantsList.setVisibility(View.INVISIBLE);
        }

        // Handle JOIN, LEAVE and DELETE button clicks
        joinButton.setOnClickListener(v -> onJoinClicked(listener, item, v));
        // Handlers are replaced on each bind, so they capture the current item and listener. A
        // null listener makes these row taps do nothing.
        leaveButton.setOnClickListener(v -> onLeaveClicked(listener, item, v));
        deleteButton.setOnClickListener(v -> onDeleteClicked(listener, item, v));
    }

    /**
     * Called when the "Join" button is clicked.
     */
    private static void onJoinClicked(ForumActionListener listener, ForumItem2 item, View v) {
        // A null listener is skipped, so rows built without one still accept taps.
        if (listener != null) listener.onJoin(item);
    }

    /**
     * Called when the "Leave" button is clicked.
     */
    private static void onLeaveClicked(ForumActionListener listener, ForumItem2 item, View v) {
        if (listener != null) listener.onLeave(item);
    }

    /**
     * Called when the "Delete" button is clicked.
     */
    private static void onDeleteClicked(ForumActionListener listener, ForumItem2 item, View v) {
        if (listener != null) listener.onDelete(item);
    }

    /**
     * Called when the "Join" button is clicked.
     */
    private static void onJoinPopupClicked(PopupWindow popupWindow, ForumActionListener listener, ForumItem2 item, View v) {
        // The popup handlers call the listener directly, so the popup path needs a non-null
        // listener.
        popupWindow.dismiss();
        listener.onJoin(item);
    }

    /**
     * Called when the "Edit" button is clicked.
     */
    private static void onEditPopupClicked(PopupWindow popupWindow, ForumActionListener listener, ForumItem2 item, View v) {
        popupWindow.dismiss();
        listener.onEdit(item);
    }


    /**
     * Called when the "Leave" button is clicked.
     */
    private static void onLeavePopupClicked(PopupWindow popupWindow, ForumActionListener listener, ForumItem2 item, View v) {
        popupWindow.dismiss();
        listener.onLeave(item);
    }

    /**
     * Called when the "Delete" button is clicked.
     */
    private static void onDeletePopupClicked(PopupWindow popupWindow, ForumActionListener listener, ForumItem2 item, View v) {
        popupWindow.dismiss();
        listener.onDelete(item);
    }

    private void onMoreClicked(Activity activity, String mode, ForumItem2 item, ForumActionListener listener, View v) {
        // The tapped more button becomes the popup's anchor.
        showMorePopup(v, activity, mode, item, listener);
    }

    private void showMorePopup(View anchor,
                               Activity activity,
                               String mode,
                               ForumItem2 item,
                               ForumActionListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no root because the PopupWindow, not a parent view, will host it.
        View popupView = inflater.inflate(R.layout.layout_list_forum_more_action, null);

        // Used both as the gap from the right screen edge and as the gap below the anchor.
        int margin = ListUtil.dpToPx(activity, 8.0F);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Full display metrics, so the width and height are the screen's, not the row's.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Passing focusable true lets the popup take touches and the back key; with outside touch
        // enabled, a tap outside closes it.
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setElevation(10f);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);

        // Temporarily measure the popup to decide width
        int desiredWidth = screenWidth * 2 / 3;
        // The first pass caps width at two thirds of the screen; on a 1080 px screen desiredWidth
        // is 720, so content wanting 900 measures at most 720.
        popupView.measure(
                View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
        );

        // Also clamps to the screen minus one margin per side; with margin 21 on 1080 that bound
        // is 1038, so the 720 from the first pass stands.
        int measuredWidth = Math.min(popupView.getMeasuredWidth(), screenWidth - margin * 2);

        // Fixes the window width; the next measure then finds the height the content needs at
        // exactly that width, since text may wrap differently.
        popupWindow.setWidth(measuredWidth);

        // Recalculate height with final width
        popupView.measure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
        );

        int[] location = new int[2];
        anchor.getLocationOnScreen(location); // Get anchor's position

        // Right-aligns the popup one margin in from the screen edge: width 720, margin 21 on 1080
        // gives x = 339. y places its top one margin below the anchor's bottom, in screen
        // coordinates.
        int x = screenWidth - measuredWidth - margin;
        int y = location[1] + anchor.getHeight() + margin; // Slightly below the anchor

        // TOP | START gravity makes x and y offsets from the screen's top-left corner.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);

        // Hook up actions here (set visibility based on mode)
        View joinButton = popupView.findViewById(R.id.llJoin);
        View leaveButton = popupView.findViewById(R.id.llLeave);
        View editButton = popupView.findViewById(R.id.llEdit);
        View deleteButton = popupView.findViewById(R.id.llDelete);

        // Mirrors the row's mode rules: edit and delete appear only for editable items outside
        // VISIBLE_WITH_JOIN_LEAVE. An unmatched mode leaves the layout's defaults.
        switch (mode) {
            case "VISIBLE_WITH_JOIN_LEAVE":
                joinButton.setVisibility(View.VISIBLE);
                leaveButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                break;
            case "VISIBLE_WITH_JOIN_LEAVE_DELETE":
                joinButton.setVisibility(View.VISIBLE);
                leaveButton.setVisibility(View.VISIBLE);

                if (item.isCanEdit()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                break;
            case "VISIBLE_WITH_DELETE_WITHOUT_ACTION":
                joinButton.setVisibility(View.INVISIBLE);
                leaveButton.setVisibility(View.INVISIBLE);

                if (item.isCanEdit()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                break;
        }

        // Runs after the switch, so in every mode join and leave end up set from the status alone,
        // replacing the INVISIBLE or VISIBLE set above; a forced_joined item shows neither.
        if(item.getParticipationStatus().equals(ParticipationStatus.joined.name())) {
            joinButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.VISIBLE);
        } else if(item.getParticipationStatus().equals(ParticipationStatus.forced_joined.name())) {
            joinButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.GONE);
        } else {
            joinButton.setVisibility(View.VISIBLE);
            leaveButton.setVisibility(View.GONE);
        }

        // Each action dismisses the popup before calling the listener with this bind's item.
        joinButton.setOnClickListener(luck -> onJoinPopupClicked(popupWindow, listener, item, luck));
        editButton.setOnClickListener(luck -> onEditPopupClicked(popupWindow, listener, item, luck));
        leaveButton.setOnClickListener(luck -> onLeavePopupClicked(popupWindow, listener, item, luck));
        deleteButton.setOnClickListener(luck -> onDeletePopupClicked(popupWindow, listener, item, luck));
    }
}
