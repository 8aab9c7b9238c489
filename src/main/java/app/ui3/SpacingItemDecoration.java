/*
 * Adds a fixed left gap before every RecyclerView item except the one at adapter position 0, so
 * space appears only between items.
 */
package app.ui3;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(
            Rect outRect,               // item 用
            View view,
            RecyclerView parent,
            RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        // With spacing 8, item 0 gets all-zero offsets and items from position 1 onward get 8 on
        // the left only.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, 0, 0, 0);// 先頭
            return ;
        }

        // other
        outRect.set(spacing, 0, 0, 0);	// 左

    }

}
