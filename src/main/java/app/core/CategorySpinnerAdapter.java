/*
 * Supplies categories to a spinner. The closed spinner shows a types_list_view row with the
 * category name and the Category as its tag, while the open drop-down shows a
 * simple_list_item_activated_1 row with only the name. Both inflated views are used directly as
 * TextViews. Observer registration keeps nothing, so later changes to the list are not pushed to
 * the spinner through observers.
 */
package app.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.gs.saveitplus.R;

import java.util.ArrayList;

public class CategorySpinnerAdapter implements SpinnerAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Category> categories;

    public CategorySpinnerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // Throws if setCategories has not been called yet, since categories starts null.
        return this.categories.size();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null || !(convertView instanceof TextView)) view = inflater.inflate(R.layout.simple_list_item_activated_1, null);
        else view = convertView;

        TextView spinner = (TextView) view;
        spinner.setText(this.categories.get(position).toString());
        return view;
    }

    @Override
    public Object getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0 and hasStableIds is false, so items cannot be told apart by id.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null || !(convertView instanceof TextView)) view = inflater.inflate(R.layout.types_list_view, null);
        else view = convertView;

        TextView categoryName = (TextView) view;
        categoryName.setText(this.categories.get(position).toString());
        // The tag carries the Category, so a listener can recover the chosen record from the view
        // through getTag.
        categoryName.setTag(this.categories.get(position));
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }


}
