/*
 * Feeds a list view with categories, one inflated row each, showing the name and a count looked up
 * in the public counts map. selectedIndex picks the one row drawn with the highlighted background
 * and white text. setCategories must be called before the list asks for its size, because getCount
 * reads the list directly and categories starts null.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gs.saveitplus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Category> categories;
    /**
     * Keys are category ids written as strings, e.g. id 30 is looked up as "30"; a null map or a
     * missing key both show "0".
     */
    public HashMap<String, Integer> counts;
    /**
     * Position of the highlighted row; starting at 0 means the first row is highlighted until a
     * caller changes it.
     */
    public int selectedIndex = 0;
    Context context;

    public CategoryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        if (convertView == null || !(convertView instanceof TextView)) view = (LinearLayout) inflater.inflate(R.layout.category_item_view, null);
        else view = (LinearLayout) convertView;

        Category category = this.categories.get(position);
        TextView typeName = (TextView) view.findViewById(R.id.type_name);
        TextView typeCount = (TextView) view.findViewById(R.id.type_count);
        int color = Color.BLACK;
        // Both branches set the background and the text color, so a row's look depends only on
        // whether its position equals selectedIndex.
        if(selectedIndex == position) {
            view.setBackgroundResource(R.drawable.list_activated_holo);
            color = Color.WHITE;
        } else {
            view.setBackgroundResource(R.drawable.cat_list_selector);
        }
        typeName.setTextColor(color);
        typeCount.setTextColor(color);
        if(counts != null) {
            Integer count = counts.get("" + category.id);
            if (count != null)
                typeCount.setText(count.toString());
            else
                typeCount.setText("0");
        } else
            typeCount.setText("0");

        typeName.setText(category.toString());
        // The Category itself is kept as the name view's tag, so it can be read back from the row
        // through getTag.
        typeName.setTag(category);
        return view;
    }
}
