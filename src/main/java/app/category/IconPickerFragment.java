/*
 * Shows the shared database's icon list in a grid and reports the tapped position to an
 * IconPickerListener. The import menu item starts an image picker that asks for a 96 by 96 crop.
 * On a successful result, a background thread saves the image as a PNG named by the current time
 * in the user's icons folder and appends a FieldEntry for it to records.icons. It then messages
 * the handler, which reloads custom icons and redraws the grid on the fragment's thread. Entries
 * whose customIndex is -1 draw from a resource id; all others decode their file.
 */
package app.category;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.DatabaseManager;
import app.core.FieldEntry;

import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IconPickerFragment extends Fragment {
    GridView iconGrid;
    IconAdapter iconAdapter;
    /**
     * Assigned in onCreateView; both the adapter and the import thread use its icons list.
     */
    DatabaseManager records;

    /**
     * Asks for an image cropped to a 1:1 aspect at 96 by 96 pixels. The bitmap comes back in the
     * result's "data" extra, which onActivityResult reads, or as the image's uri alone.
     */
    public static Intent createIconPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("return-data", true);
        return intent;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                listener.onHomePressed();
                break;
            case R.id.menu_import_icon:
                // Request code 10 is what onActivityResult checks before handling the picked
                // image.
                startActivityForResult(createIconPickerIntent(), 10);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.icon_picker, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Set by the host to receive selections and Up; cleared in onDestroy.
     */
    IconPickerListener listener;

    public void setListener(IconPickerListener listener) {
        this.listener = listener;
    }

    public interface IconPickerListener {
        public void onIconSelected(int index);

        public void onHomePressed();
    }

    /**
     * The handler is created on the fragment's thread, so handleMessage runs there even though the
     * import thread sends the message.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            // Runs for every message, whatever its code, before the grid is redrawn.
            records.loadCustomIcons();
            iconAdapter.notifyDataSetChanged();
            super.handleMessage(msg);

        }

        ;
    };

    class IconAdapter extends BaseAdapter {
        public int getCount() {
            // The grid's size follows records.icons directly, so an added entry shows up on the
            // next redraw.
            return records.icons.size();
        }

        public Object getItem(int position) {
            // The click handler uses the raw position, so neither getItem nor getItemId is needed
            // here.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View thisView = convertView;
            // A recycled cell is reused; only a new cell is inflated.
            if (convertView == null) {
                thisView = getActivity().getLayoutInflater().inflate(R.layout.icon_grid_item, null);
            }
            // The position indexes records.icons directly, and the same index is what
            // onIconSelected receives.
            FieldEntry field = records.icons.get(position);
            // built-in icons are resources, imported ones are image files
            if (field.customIndex == -1) {
                ((ImageView) thisView.findViewById(R.id.icon)).setImageResource(field.resId);
            } else {
                ((ImageView) thisView.findViewById(R.id.icon)).setImageBitmap(BitmapFactory.decodeFile(field.path));

            }
            return thisView;
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Other request codes and cancelled picks go only to the superclass.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // The resolver is taken here, while the fragment is still attached, for use by the
            // worker thread.
            final ContentResolver resolver = getActivity().getContentResolver();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    // Milliseconds since the epoch become the file name; for example,
                    // 1700000000000 gives 1700000000000.png.
                    String name = System.currentTimeMillis() + "";
                    FieldEntry field = new FieldEntry();
                    field.fileName = name + ".png";
                    field.path = records.userInfo.iconsPath + "/" + field.fileName;
                    File file = new File(field.path);
                    try {
                        // A picker that ignores the crop extras returns only the image's uri.
                        if (bitmap == null && data.getData() != null)
                            try (InputStream in = resolver.openInputStream(data.getData())) {
                                // The full image is decoded and scaled to 96 by 96, the size the
                                // crop extras ask for.
                                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), 96, 96, true);
                            }
                        if (!file.exists())
                            file.createNewFile();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        // The entry is added only after the PNG is written; if writing throws, it
                        // is skipped.
                        records.icons.add(field);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    // Sent whether or not the save succeeded, so the grid refreshes in both cases.
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.select_icon);
        setHasOptionsMenu(true);
        // Must be set before the adapter is attached, because getCount reads records.icons.
        records = RecordsListActivity.database;
        final View frag = inflater.inflate(R.layout.icon_grid_layout, null);
        iconGrid = (GridView) frag.findViewById(R.id.icon_grid);
        iconAdapter = new IconAdapter();

        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The grid position is passed straight through as the icon index.
                listener.onIconSelected(position);
            }

            ;
        });
        return frag;
    }

    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

}
