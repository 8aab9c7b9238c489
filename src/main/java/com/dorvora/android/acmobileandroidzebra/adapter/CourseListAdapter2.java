/*
 * Backs a ListView of course items in which group objects become section headers and every other
 * entry becomes a row with a name and a slash-formatted date. setItems supplies a raw list of
 * mixed types. getView picks the text for each position by testing the element's class in a fixed
 * order, then inflates either a header or a row layout.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLpinfo;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;

import api.model.AccountSummary;

import java.util.ArrayList;

public class CourseListAdapter2 extends BaseAdapter {
    /**
     * Untyped list of mixed element classes; it stays null until setItems runs, so setItems must
     * be called before getCount or getView.
     */
    ArrayList items;
    Context context;

    LayoutInflater inflater = null;

    public CourseListAdapter2(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and calls no notifyDataSetChanged.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object data = items.get(position);
        String itemName = "";
        String itemDate = "";

        boolean isHeader = false;

        // The instanceof chain decides both text and layout. The two group types set isHeader.
        // AccountSummary and TxCourseItemLpinfo fill name and date from their own getters. The two
        // info types show the syllabus string as the name. An element of any other class keeps an
        // empty name and date and still gets a row.
        if (data instanceof CourseItemGroup) {
            itemName = ((CourseItemGroup) data).getName();
            isHeader = true;
        } else if (data instanceof TxCourseItemGroup) {
            itemName = ((TxCourseItemGroup) data).getName();
            isHeader = true;
        } else if (data instanceof AccountSummary) {
            itemName = ((AccountSummary) data).getAccountId();
            itemDate = ((AccountSummary) data).getAvatarUrl();
        } else if (data instanceof TxCourseItemLpinfo) {
            itemName = ((TxCourseItemLpinfo) data).getName();
            itemDate = ((TxCourseItemLpinfo) data).getIdentifier();
        } else if (data instanceof CourseItemInfo) {

            itemName = context.getResources().getString(R.string.syllabus);
            itemDate = ((CourseItemInfo) data).getAvatarUrl();

        } else if (data instanceof TxCourseItemInfo) {
            itemName = context.getResources().getString(R.string.syllabus);
            itemDate = ((TxCourseItemInfo) data).getIdentifier();
        }

        View vi = null;

        // Each call inflates a fresh view and ignores convertView, so no row reuses widgets from
        // another.
        if (isHeader) {
            vi = LayoutInflater.from(context).inflate(R.layout.listview_header_item, parent, false);

            TextView h = vi.findViewById(R.id.header_textview);
            h.setText(itemName);
        } else {
            vi = inflater.inflate(R.layout.adapter_link_item, parent, false);
            TextView tvName = vi.findViewById(R.id.linkItemName);
            tvName.setText(itemName);

            // Only rows format a date through DateFormatter.formatDateSlash; headers have no date
            // field.
            String formatteddate = new DateFormatter().formatDateSlash(itemDate);
            TextView tvDate = vi.findViewById(R.id.linkItemDate);
            tvDate.setText(formatteddate);
        }
        return vi;
    }
}
