/*
 * Feeds EntryItem rows into a list: setItems hands over the list, and getView inflates or reuses a
 * CardListItemView, binds one entry to it and shades the row at selectedPosition.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dv.pv.CardListItemView;
import com.gs.saveitplus.R;

import java.util.ArrayList;

public class CardListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<EntryItem> items;
    /**
     * -1 matches no row, so nothing is shaded until a caller sets an index.
     */
    public int selectedPosition = -1;
    /**
     * Acts only as an on/off switch; the selected row's background comes from a fixed drawable
     * resource, not from this object.
     */
    public Drawable highlight;

    public CardListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list as given and does not refresh the view, so calling
     * notifyDataSetChanged is up to the caller.
     */
    public void setItems(ArrayList<EntryItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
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
        CardListItemView view = (CardListItemView)
                (convertView == null ? inflater.inflate(R.layout.card_view, parent, false) : convertView);
        if (position == selectedPosition && highlight != null) {
            view.setBackgroundResource(R.drawable.list_pressed_holo_dark);
        } else {
            // Reused views can still carry an earlier row's shading, so every unselected row is
            // reset to transparent.
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        view.bind(items.get(position));
        return view;
    }
}
