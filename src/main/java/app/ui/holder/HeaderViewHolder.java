/*
 * Holds the single text view of a header row, found once from itemView when the holder is built.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder{

    public TextView headerText;

    public HeaderViewHolder(View itemView){
        super(itemView);

        headerText = itemView.findViewById(R.id.header_textview);
    }
}
