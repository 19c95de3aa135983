/*
 * Shows the records held by RecordsListActivity.database in a list, filtered by the category
 * picked in a side drawer, with long-press actions to delete, edit or share one record. onCreate
 * builds a handler that holds the fragment weakly. onActivityCreated registers that handler with
 * the database manager and then sets up the list, while onCreateView inflates the layout, the
 * drawer and the ad views. Messages from the manager (1, 2 and 9) drive updateDrawer and
 * loadRecords, and both of those start updateTypeCounts, which counts cards per category on a
 * background thread and posts the result back through the handler. The chosen category is kept
 * under "selectedtype" in the "db_preferences" preferences, and the scroll position is saved in
 * onPause and restored in onResume.
 */
package app.category;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;

import com.dv.pv.CardListItemView;
import com.dv.pv.activity.AddEditRecordActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.ShareRecordActivity;
import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.Category;
import app.core.CardListAdapter;
import app.core.CategoryAdapter;
import app.core.DatabaseManager;
import app.core.EntryItem;
import app.core.Utils;

/**
 * Lists records filtered by the category chosen in the side drawer. Drawer positions 0 and 1 are
 * added entries that map to selectedType 0 (all records) and -1 (starred records). Real
 * categories start at position 2.
 */
public class RecordsListFragment  extends ListFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Set in onActivityCreated to the same object as RecordsListActivity.database; most methods
     * below dereference it, so they must run after that point.
     */
    DatabaseManager recordsManager;
    ProgressDialog progressDialog;
    RelativeLayout adHolder;
    RelativeLayout adContainer;
    ImageView adImage;
    ListView recordsList;
    CardListAdapter recordsAdapter;
    ArrayList<Category> drawerItems;
    CategoryAdapter drawerAdapter;
    ListView drawerList;
    public SearchView searchView;
    /**
     * 0 means all records, -1 means starred records, and any other value is a category id; read
     * from preferences in initViews and saved again on each drawer pick.
     */
    protected int selectedType = 0;
    protected EntryItem selectedRecord;
    ActionBar actionBar;
    DrawerLayout drawerLayout;
    Menu optionsMenu;
    Handler handler;
    ActionMode actionMode;
    /**
     * Decoded once in initViews and handed to the adapter on a long press to paint the pressed
     * row.
     */
    BitmapDrawable highlightDrawable=null;
    /**
     * -1 means nothing is saved; otherwise it holds the first visible row from onPause, which
     * initViews applies with setSelection.
     */
    int savedListPosition = -1;
    /**
     * Saved together with savedTopOffset in onPause; onResume restores both with
     * setSelectionFromTop, so a partly scrolled row keeps its pixel offset.
     */
    private int savedFirstVisible = -1;
    private int savedTopOffset = 0;
    /**
     * Static, so it is shared by every instance; the edit and share actions look up their record
     * by this position, not by selectedRecord.
     */
    static int longPressPosition;




    /**
     * Inserts the two added entries at indexes 0 and 1 ahead of the manager's categories, so
     * drawer index i is category i-2 of getTypes(); onItemClick depends on that same order.
     */
    private void updateDrawer() {
        drawerItems = recordsManager.getTypesCopy();
        Category allType = recordsManager.createAllType(getActivity());
        drawerItems.add(0, allType);
        drawerItems.add(1, recordsManager.createStarredType(getActivity()));
        // The adapter, title and preferences need an attached activity; when detached, only the
        // record and count refresh below run.
        if (isAdded()) {
            drawerAdapter = new CategoryAdapter(getActivity());
            drawerAdapter.setCategories(drawerItems);
            drawerList.setAdapter(drawerAdapter);
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "db_preferences", android.content.Context.MODE_PRIVATE);
            int lastSelectedType = preferences.getInt("selectedtype", 0);
            // The title and highlighted row follow the first entry whose id equals the stored
            // type; if none matches, both keep their earlier values.
            for (int i = 0; i < drawerItems.size(); i++) {
                Category category = drawerItems.get(i);
                if (category.id == lastSelectedType) {
                    actionBar.setTitle(category.name);
                    drawerAdapter.selectedIndex = i;
                    break;
                }
            }
        }
        if (recordsAdapter != null)
            recordsAdapter.notifyDataSetChanged();
        updateTypeCounts();
    }
    /**
     * Appends the package name to the market link string from resources; when no app can handle
     * the view intent, a toast is shown instead of crashing.
     */
    private void openUpgradeMarket()
    {
        String url = getString( R.string.market_link_upgrade);
        Uri uri = Uri.parse(url+"com.example.saveitplus");
        Intent goToMarket = null;
        goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try{
            startActivity(goToMarket);
        }catch(ActivityNotFoundException ex){
            Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same fallback as openUpgradeMarket: if no app handles the intent, ActivityNotFoundException
     * becomes a toast.
     */
    private void openUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent goToMarket = null;
        goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try{
            startActivity(goToMarket);
        }catch(ActivityNotFoundException ex){
            Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 0 shows every card, -1 only starred cards, and any other value filters by type. The
     * last branch compares against the field, not the parameter. Every caller passes the field, so
     * the two agree.
     */
    private void loadRecords(@SuppressWarnings("hiding") int selectedType) {
        ArrayList<EntryItem> records;
        if (selectedType == 0) {
            records = RecordsListActivity.database.getCards();
            recordsAdapter.setItems(records);
        } else if (selectedType == -1) {

            ArrayList<EntryItem> originalRecords = RecordsListActivity.database.getCards();
            records = new ArrayList<EntryItem>();
            for (int i = 0; i < originalRecords.size(); i++) {
                // A card counts as starred only when starred is exactly 1.
                if (originalRecords.get(i).starred == 1)
                    records.add(originalRecords.get(i));
            }
            recordsAdapter.setItems(records);
        } else {
            ArrayList<EntryItem> originalRecords = RecordsListActivity.database.getCards();
            records = new ArrayList<EntryItem>();
            for (int i = 0; i < originalRecords.size(); i++) {
                if (originalRecords.get(i).type == this.selectedType)
                    records.add(originalRecords.get(i));
            }
            recordsAdapter.setItems(records);
        }
        recordsAdapter.notifyDataSetChanged();
        String text = getString(R.string.displaying_n_records);
        // The resource text carries the placeholder "xyz", which becomes the number of rows shown;
        // with 7 matching cards "xyz" turns into "7".
        text = text.replace("xyz", "" + recordsAdapter.getCount());
        actionBar.setSubtitle(text);
        updateTypeCounts();
    }

    /**
     * Alternates between two ad images on each call by flipping the stored "myad" value: 0 shows
     * ad0 and stores 1, and the next call shows the other image and stores 0. It runs from
     * onCreateView, so each new view shows the other ad.
     */
    private void refreshAd() {
        SharedPreferences p = this.getActivity().getSharedPreferences("db_preferences", android.content.Context.MODE_PRIVATE);
        int adNumber = p.getInt("myad", 0);
        if (adNumber == 0) {
            adImage.setImageResource(R.drawable.ad0);
            adImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://play.google.com/store/apps/details?id=com.example.newsreader");
                }
            });
            savePreference("myad", 1);
        } else {
            adImage.setImageResource(R.drawable.ad);
            adImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://play.google.com/store/apps/details?id=com.example.notes");
                }
            });
            savePreference("myad", 0);
        }
    }

    @Override
    public void onPause() {
        // With an empty list there is no position worth keeping, so the previous saved value
        // stays.
        if(recordsAdapter.getCount()>0){
            savedListPosition = recordsList.getFirstVisiblePosition();  // save Position

        }
        // A failure here is printed and ignored, so super.onPause() still runs.
        try{
        savedFirstVisible = getListView().getFirstVisiblePosition();
        View savedView = getListView().getChildAt(0);
        savedTopOffset = ((savedView == null) ? 0 : savedView.getTop());}
        catch(Throwable t){
            t.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        ActionBar bar = ((RecordsListActivity) getActivity()).getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        // The adapter is attached again on each resume, because initViews creates it without
        // setting it on the list.
        recordsList.setAdapter(recordsAdapter);

        // If types are not loaded yet, the drawer is filled later when the manager sends message
        // 1.
        if (recordsManager.typesLoaded) {
            updateDrawer();
        }
        if (recordsManager.cardsLoaded) {
            loadRecords(this.selectedType);
        }
        else {
            // The dialog cannot be cancelled; it stays until the handler gets message 2 or 9 and
            // dismisses it.
            progressDialog.show();
        }
        // restore position

        if(savedFirstVisible != -1){
            recordsList.setSelectionFromTop(savedFirstVisible,savedTopOffset);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("PV", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // handler must already exist here. It is created in onCreate and unregistered in onDestroy.
        recordsManager = RecordsListActivity.database;
        this.recordsManager.addListener(handler);
        // initViews calls getListView, so it relies on the view that onCreateView has already
        // built.
        initViews();
        super.onActivityCreated(savedInstanceState);
    }

    protected void savePreference(String key, int value) {

        SharedPreferences preferences = this.getActivity().getSharedPreferences(
                "db_preferences", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // Unregisters the handler added in onActivityCreated so the manager stops sending messages
        // to this fragment.
        recordsManager.removeListener(handler);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Counts cards per category on a new thread. Keys are category ids as strings, "0" holds the
     * total and "-1" holds starred cards. For example, 5 cards with 2 of type 3 and one
     * starred give "0"=5, "3"=2, "-1"=1. A card whose type matches no category is counted only in
     * the total.
     */
    private void updateTypeCounts() {
        // Counting needs the drawer adapter that receives the result and the loaded card list;
        // without them the method does nothing.
        if (this.drawerAdapter != null && recordsManager.cardsLoaded
                && drawerItems != null) {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The manager's types and cards are read while holding loadLock, the same lock
                    // object the manager exposes, so they are read under that lock as one step.
                    synchronized (recordsManager.loadLock) {
                        // A new map each time, so the drawer keeps reading the last full one.
                        final HashMap<String, Integer> typeCounts = new HashMap<String, Integer>();
                        for (Category category : recordsManager.getTypes()) {
                            typeCounts.put("" + category.id, 0);
                        }
                        ArrayList<EntryItem> cards = recordsManager
                                .getCards();
                        typeCounts.put("0", cards.size());
                        typeCounts.put("-1",0);
                        for (EntryItem card : cards) {
                            Integer count = typeCounts.get("" + card.type);
                            if (count != null) {
                                typeCounts.put("" + card.type, count + 1);
                            }
                            if (card.starred == 1) {
                                Integer attCount = typeCounts.get("-1");
                                if (attCount == null)
                                    attCount = 0;
                                typeCounts.put("-1", attCount + 1);
                            }
                        }
                        // The adapter gets the map on the UI thread, where adapter changes must be
                        // announced; the handler posts there even once the fragment is detached.
                        handler
                                .post(new Runnable() {

                                    public void run() {
                                        drawerAdapter.counts = typeCounts;
                                        drawerAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                }
            }).start();
        }

    }


    public void initViews() {

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(
                R.string.loading));
        progressDialog.setCancelable(false);
        SharedPreferences preferences = getActivity().getSharedPreferences("db_preferences", android.content.Context.MODE_PRIVATE);
        // Restores the last category before any records load, so loadRecords in onResume filters
        // by it.
        this.selectedType = preferences.getInt("selectedtype", 0);
        actionBar = ((RecordsListActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        recordsList = getListView();
        recordsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        recordsAdapter = new CardListAdapter(getActivity());

        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row taps do nothing while the ad container is visible.
                if(adContainer.getVisibility()==View.VISIBLE)
                    return;
                // Finishing an open action mode also clears the row highlight through
                // onDestroyActionMode.
                if(actionMode !=null)
                    actionMode.finish();
                // Assumes every row view is a CardListItemView and opens the record by the id it
                // carries.
                CardListItemView itemView = (CardListItemView) view;
                ((RecordsListActivity)getActivity()).showRecord(itemView.record.id,false);
            }
        });
        recordsList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // selectedRecord feeds the delete dialog, while longPressPosition feeds the edit
                // and share actions.
                selectedRecord = (EntryItem)recordsAdapter.getItem(position);
                actionMode = ((RecordsListActivity)getActivity()).startSupportActionMode(
                        actionModeCallback);
                actionMode.setTitle(selectedRecord.title);
                longPressPosition = position;
                // The adapter paints the row at selectedPosition with the highlight drawable until
                // the action mode ends.
                recordsAdapter.selectedPosition = position;
                recordsAdapter.highlight = highlightDrawable;
                recordsAdapter.notifyDataSetChanged();
                return true;
            }
        });
        highlightDrawable = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.list_pressed_holo_dark));
        if(savedListPosition != -1){
            recordsList.setSelection(savedListPosition);
        }

    }

    /**
     * Drives the contextual bar opened by a long press: it inflates the record_long_press menu,
     * runs the chosen action, then closes the mode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            android.view.MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.record_long_press, menu);
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete_record: {
                    // The dialog gets this fragment through a weak reference and reads
                    // selectedRecord from it when it builds itself.
                    DeleteRecordDialogFragment fragment = new DeleteRecordDialogFragment();
                    fragment.fragment = new WeakReference<RecordsListFragment>(
                            RecordsListFragment.this);
                    fragment.show(getActivity().getSupportFragmentManager(), "");
                }
                break;
                case R.id.menu_edit_record: {
                    EntryItem recordItem = (EntryItem) (recordsAdapter
                            .getItem(longPressPosition));
                    ((RecordsListActivity) getActivity()).editRecord(recordItem.id);
                }
                  break;
                case R.id.menu_share_record:
                {
                    Intent shareIntent = new Intent(getActivity(),
                            ShareRecordActivity.class);
                    EntryItem shareRecord = (EntryItem) (recordsAdapter.getItem(longPressPosition));
                    shareIntent.putExtra("id", shareRecord.id);
                    startActivity(shareIntent);
                }
                break;
                default:
                    // Unknown items return false and leave the action mode open; handled items
                    // fall through to finish it.
                    return false;
            }
            actionMode.finish();
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the highlight and the actionMode field, so a later row tap does not try to
            // finish a closed mode.
            recordsAdapter.selectedPosition = -1;
            recordsAdapter.notifyDataSetChanged();
            RecordsListFragment.this.actionMode = null;
        }
    };
    /**
     * Handles taps in the drawer list, which is why the fragment implements OnItemClickListener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        drawerAdapter.selectedIndex = position;
        drawerAdapter.notifyDataSetChanged();

        if (position == 0) {
            selectedType = 0;
        } else if (position == 1) {
            selectedType = -1;
        } else {
            // Drawer rows after the two added entries map to getTypes() shifted by two; position 4
            // gives getTypes().get(2).id.
            selectedType = RecordsListActivity.database.getTypes()
                    .get(position - 2).id;
        }
        Category type = drawerItems.get(position);

        actionBar.setTitle(type.name);

        loadRecords(selectedType);
        // The adapter is set again after the reload, which also resets the list's scroll.
        recordsList.setAdapter(recordsAdapter);
        // Saved so that initViews and updateDrawer select the same category next time.
        savePreference("selectedtype", selectedType);
    }

    public RecordsListFragment() {

    }


    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler holds the fragment only weakly, so a message still queued or a manager
        // listener does not keep a destroyed fragment alive.
        handler = new RecordsHandler(new WeakReference<RecordsListFragment>(this));
        super.onCreate(savedInstanceState);
    }

    /**
     * Declared static so it keeps no hidden reference to the fragment; it reaches the fragment
     * only through fragmentRef, and handles nothing once that is cleared.
     */
    static class RecordsHandler extends Handler {
        WeakReference<RecordsListFragment> fragmentRef;

        public RecordsHandler(WeakReference<RecordsListFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        // 1 reloads the drawer; 2 and 9 dismiss the progress dialog and reload the records
        public void handleMessage(Message msg) {
            final RecordsListFragment act = fragmentRef.get();
            if (act != null) {
                switch (msg.what) {
                    case 1:
                        act.updateDrawer();
                        // Returns here so a drawer refresh does not also reload the records;
                        // updateDrawer starts its own count update.
                        return;
                    case 2:
                        if (act.progressDialog != null
                                && act.progressDialog.isShowing()) {
                            act.progressDialog.dismiss();
                        }
                        break;

                    case 9:
                        if (act.progressDialog != null
                                && act.progressDialog.isShowing()) {
                            act.progressDialog.dismiss();
                        }
                        Activity a = act.getActivity();
                        // When the fragment is detached, this return skips both the toast and the
                        // reload.
                        if (a == null)
                            return;
                        Toast.makeText(a, a.getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();

                        break;
                    default:
                        return;
                }
                // Reached only for messages 2 and 9, after the dialog work; the reload uses the
                // current filter.
                act.loadRecords(act.selectedType);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                              MenuInflater inflater) {
        // The menu is kept even when nothing is inflated into it.
        optionsMenu = menu;
        // While the ad container is visible no menu is inflated, so neither search nor upgrade
        // appears.
        if(adContainer.getVisibility() == View.VISIBLE)
            return;
        inflater.inflate(R.menu.activity_main, menu);


        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(android.content.Context.SEARCH_SERVICE);
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

        String code = getString(R.string.store_code);
        // The upgrade item stays only when the store_code string equals "gp" or "am", ignoring
        // case; any other value removes it.
        if(code.equalsIgnoreCase("gp")||code.equalsIgnoreCase("am"))
            ;
        else
            menu.removeItem(R.id.menu_upgrade);
        // getActionView can return null, for example if the search item has no action view; then
        // search is not wired up.
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
        } else {
            Log.d("PV", "could not find search view");
        }
    }

    /**
     * Asks for confirmation before deleting the long-pressed record, then deletes it off the UI
     * thread.
     */
    public static class DeleteRecordDialogFragment extends
            androidx.fragment.app.DialogFragment {
        /**
         * Set by the action-mode callback before show; it is null when the system rebuilds the
         * dialog itself.
         */
        WeakReference<RecordsListFragment> fragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system without its list and record: it closes.
            if (fragment == null) { dismiss(); return super.onCreateDialog(savedInstanceState); }
            Drawable icon;
            // With hasCustomIcon 1 the icon is decoded from the record's file path. Otherwise iconIndex
            // indexes Utils.iconResIds, so it must be a valid index into that array.
            if(fragment.get().selectedRecord.hasCustomIcon ==1){
                // The custom icon is decoded straight from the file at iconPath on the UI thread.
                icon =  new BitmapDrawable(getResources(),BitmapFactory.decodeFile(fragment.get().selectedRecord.iconPath));
            }
            else{
                icon = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeResource(
                                getResources(),
                                (Utils.iconResIds[fragment.get().selectedRecord.iconIndex])));
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(fragment.get().selectedRecord.title)
                    .setIcon(Utils.fitDrawableToIcon(icon, getActivity()))
                    .setMessage(R.string.deleteConfirmation_body)
                    .setNegativeButton(android.R.string.cancel,
                            null)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface,
                                                    int paramInt) {
                                    // The delete runs on a new thread; message 9 then dismisses
                                    // the progress dialog, shows the deleted toast and reloads the
                                    // list through the handler.
                                    new Thread() {
                                        public void run() {
                                            fragment.get().recordsManager.deleteCard(fragment.get().selectedRecord.id);
                                            fragment.get().handler.sendEmptyMessage(9);
                                            super.run();
                                        }
                                    }.start();
                                }
                            }).create();
        }
    }

    /**
     * Offers the upgrade; the positive button opens the market link through the owning fragment,
     * and the negative button only closes the dialog.
     */
    public static class UpgradeDialogFragment extends
            androidx.fragment.app.DialogFragment {
    /**
     * Set by onOptionsItemSelected before the dialog is shown.
     */
    WeakReference<RecordsListFragment> fragment;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.upgrade)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.go_adfree_msg)
                .setNegativeButton(R.string.i_love_ads,
                        null)
                .setPositiveButton(R.string.purchase,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface paramDialogInterface,
                                    int paramInt) {
                                fragment.get().openUpgradeMarket();
                            }
                        }).create();
    }
}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The dialog gets this fragment weakly so its purchase button can call
            // openUpgradeMarket.
            case R.id.menu_upgrade: {
                UpgradeDialogFragment fragment = new UpgradeDialogFragment();
                fragment.fragment = new WeakReference<RecordsListFragment>(this);
                fragment.show(getActivity().getSupportFragmentManager(),"");
            }
            break;
            default:
                // The home button finishes the activity while the ad container is visible;
                // otherwise it opens or closes the left drawer.
                if (android.R.id.home == item.getItemId()) {
                    if (adContainer.getVisibility() == View.VISIBLE)
                        getActivity().finish();
                    else {
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        else
                            drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
                break;

        }
        // The superclass is called for every item, handled or not, so its return value is the one
        // passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root layout params are not taken from
        // the container.
        View view = inflater.inflate(R.layout.recordslist, null);
        drawerLayout =  (DrawerLayout) view
                .findViewById(R.id.drawer_layout);
        DrawerLayout dl = (DrawerLayout) view
                .findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the action bar, and syncState matches its indicator to
        // the drawer's current open or closed state.
        androidx.appcompat.app.ActionBarDrawerToggle dt = new androidx.appcompat.app.ActionBarDrawerToggle(getActivity(), dl,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        dl.setDrawerListener(dt);
        // A transparent scrim leaves the content behind an open drawer undimmed.
        dl.setScrimColor(Color.TRANSPARENT);
        dt.syncState();
        drawerList = (ListView)  view.findViewById(R.id.left_drawer);
        drawerList.setItemsCanFocus(false);

        adHolder = (RelativeLayout) view.findViewById(R.id.ad_holder);
        adImage = (ImageView) view.findViewById(R.id.my_ad);
        adContainer = (RelativeLayout) view.findViewById(R.id.ad_holder_container);
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddEditRecordActivity.class);
                // The extra "which" = 1 is passed to AddEditRecordActivity when a new record is
                // added from the floating button.
                i.putExtra("which", 1);
                startActivity(i);
            }
        });
        drawerList.setOnItemClickListener(this);
        view.findViewById(R.id.ad_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the ad message closes the whole activity.
                getActivity().finish();
            }
        });
        // Each new view runs refreshAd once, so successive views alternate the two ads.
        refreshAd();
        return view;

    }

}
