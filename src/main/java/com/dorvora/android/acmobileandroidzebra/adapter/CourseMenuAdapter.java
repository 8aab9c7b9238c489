/*
 * Adapts an array of image items to menu rows that show an icon and a name, colouring the row
 * whose name equals selectedValue as activated. Rows are reused through a holder kept in the
 * view's tag. Glide loads each item's URL with bbt as both placeholder and error image.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class CourseMenuAdapter extends ArrayAdapter<ImageItem> {

    private Context context;
    private int selectedPosition = 0;
    private String selectedValue;

    public CourseMenuAdapter(Context ctx, ImageItem[] itemname, String selectedValue) {
        // ArrayAdapter gets the icon_menu_item layout and the menu_item_name text id, and getView
        // inflates the same layout itself.
        super(ctx, R.layout.icon_menu_item, R.id.menu_item_name, itemname);
        this.selectedValue = selectedValue;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        context = getContext();
        ImageItem item = getItem(position);
        MenuItemHolder holder = null;
        // A recycled view without a tag is inflated afresh rather than cast, so only views whose
        // tag holds a MenuItemHolder are reused.
        if (view != null && view.getTag() != null) {
            holder = (MenuItemHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.icon_menu_item, parent, false);
            holder = new MenuItemHolder(view);
        }

        String imagePath = item.getUrl();
        // The default options are set on the request manager before load, so bbt shows while an
        // icon loads and when it fails.
        Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                .placeholder(R.drawable.bbt).error(R.drawable.bbt))
                .load(imagePath).into(MenuItemHolder.getIcon(holder));

        // Matching is by exact name, so items that share the selected name are all coloured, and a
        // null selectedValue colours none.
        if (selectedValue != null && selectedValue.equals(item.getName())) {
            MenuItemHolder.getLabel(holder).setTextColor(context.getResources().getColor(R.color.option_button_activated));
        } else {
            MenuItemHolder.getLabel(holder).setTextColor(context.getResources().getColor(R.color.base_font_color));
        }
        MenuItemHolder.getLabel(holder).setText(item.getName());
        // The tag is set on every call, including for reused views, so the next call can take the
        // holder from it.
        view.setTag(holder);
        return view;
    }

    class MenuItemHolder {
        private TextView label;
        private ImageView icon;

        public MenuItemHolder(View view) {
            label = view.findViewById(R.id.menu_item_name);
            icon = view.findViewById(R.id.menu_icon);
        }

        static ImageView getIcon(MenuItemHolder holder) {
            return holder.icon;
        }

        static TextView getLabel(MenuItemHolder holder) {
            return holder.label;
        }
    }
}
