/*
 * Feeds Category items into a grid: setItems hands over the list, and getView inflates or reuses a
 * CategoryGridItem, binds one category to it and shades the cell at selectedPosition.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dv.pv.CategoryGridItem;
import com.gs.saveitplus.R;

import java.util.ArrayList;

public class CategoryGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<Category> items;
    public int selectedPosition = -1;

    public CategoryGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list as given without refreshing the grid; notifyDataSetChanged stays
     * with the caller.
     */
    public void setItems(ArrayList<Category> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Before setItems is called the grid counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryGridItem item = (CategoryGridItem)
                (convertView == null ? inflater.inflate(R.layout.catgrid_item, parent, false) : convertView);
        if (position == selectedPosition) {
            item.setBackgroundResource(R.drawable.list_pressed_holo_dark);
        } else {
            // Unlike the card list, shading here needs only a matching position; other cells are
            // reset because reused views may still carry it.
            item.setBackgroundColor(Color.TRANSPARENT);
        }
        item.bind(items.get(position));
        return item;
    }
}
