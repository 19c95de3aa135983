/*
 * Shows records one per page in a ViewPager, filtered by the saved type preference, with menu
 * actions to delete, edit, share and toggle scrambling. onCreate builds the cards list from a copy
 * of the database list; onCreateView builds the pager and selects the record named by the "id"
 * argument. Changing the page updates the action bar icon and title. Each page's star toggle
 * writes back through recordStore. The unscrambled flag is read when a page is instantiated, so
 * pages are rebuilt by setting the adapter again.
 */
package app.category;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.DatabaseManager;
import app.core.EntryItem;
import app.core.Utils;

import com.dv.pv.activity.RecordDetailsActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.ShareRecordActivity;
import com.dv.pv.views.CardDetailedView;
import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardDetailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	androidx.appcompat.app.ActionBar actionBar;
	private ArrayList<EntryItem> cards;
	ViewPager pager;
	CardPagerAdapter pagerAdapter;
	/**
	 * 0 shows all records, -1 only starred ones, and any other value one type id.
	 */
	int selectedType = 0;
	/**
	 * Passed to each page's showCard; a change shows up only when the pages are rebuilt.
	 */
	boolean unscrambled = true;
	DatabaseManager recordStore;

	/**
	 * Set just before DeleteCardDialog is shown, because the dialog reads the record from here.
	 */
	EntryItem currentCard;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case android.R.id.home:
			( (RecordDetailsActivity) getActivity() ).close();
			break;

		case R.id.menu_delete:
			currentCard = cards.get( pager.getCurrentItem() );
			DeleteCardDialog dialog = new DeleteCardDialog();
			dialog.cardFragment = new WeakReference<CardDetailFragment>( this );
			dialog.show( getActivity().getSupportFragmentManager(), "" );
			break;

		case R.id.menu_edit:
			int currentItem = pager.getCurrentItem();
			EntryItem card = cards.get( currentItem );
			( (RecordDetailsActivity) getActivity() ).openEditor( card.id );
			break;

		case R.id.menu_share:
			Intent intent = new Intent( getActivity(), ShareRecordActivity.class );
			intent.putExtra( "id", cards.get( pager.getCurrentItem() ).id );
			startActivity( intent );
			break;

		case R.id.menu_unscramble:
			// setAdapter drops the existing pages and resets the position, so the current page is
			// saved first and restored afterwards, redrawn with the new flag.
			unscrambled = !unscrambled;
			int currentPage = pager.getCurrentItem();
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(currentPage);
			actionBar.setSubtitle(null);

			updateUnscrambleIcon(item);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu ) {
		// The menu is cleared and inflated again on every prepare; the scramble icon is set only
		// when there is at least one record.
		menu.clear();
		getActivity().getMenuInflater().inflate( R.menu.card_details, menu );

		if ( cards.size() > 0 ) {
			ImageView unscrambleButton;
			if ( unscrambled ) {
				unscrambleButton = (ImageView) getActivity().getLayoutInflater().inflate( R.layout.unscramble, null );
			} else {
				unscrambleButton = (ImageView) getActivity().getLayoutInflater().inflate( R.layout.scramble, null );
			}

			menu.findItem(R.id.menu_unscramble).setIcon(unscrambleButton.getDrawable());
		}

		super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onResume() {
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setSubtitle( null );

		// The action bar is refreshed from the visible record: a custom icon is decoded from its
		// file path, otherwise a built-in icon is chosen by index.
		EntryItem card = cards.get( pager.getCurrentItem() );
		if ( card.hasCustomIcon == 1 ) {
			Drawable customImage = new BitmapDrawable( getResources(), BitmapFactory.decodeFile(card.iconPath) );
			actionBar.setIcon( customImage );

		} else {
			actionBar.setIcon( Utils.iconResIds[card.iconIndex] );
		}
		actionBar.setTitle( card.title );
		// Resetting the adapter rebuilds every page from the current cards list when the fragment
		// resumes.
		int currentPage = pager.getCurrentItem();
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(currentPage);

		super.onResume();
	}

	/**
	 * With no break, the last record matching the id is selected; if none matches, the pager stays
	 * on page 0.
	 */
	void selectCardFromArguments() {
		int cardId = getArguments().getInt("id");
		
		for ( int i = 0; i < cards.size(); i++ ) {
			if ( cards.get(i).id == cardId ) {
				pager.setCurrentItem(i);
			}
		}
	}

	void updateUnscrambleIcon(MenuItem item) {
		if ( item.getItemId() == R.id.menu_unscramble ) {
			ImageView unscrambleButton;
			if ( unscrambled ) {
				unscrambleButton = (ImageView) getActivity().getLayoutInflater().inflate( R.layout.unscramble, null );
			} else {
				unscrambleButton = (ImageView) getActivity().getLayoutInflater().inflate( R.layout.scramble, null );
			}						
			item.setIcon( unscrambleButton.getDrawable() );
		}
	}

	/**
	 * Fired by the star toggle of any page; the record changed is the one at the pager's current
	 * index, which is the visible page.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		EntryItem card = cards.get( pager.getCurrentItem() );
		if ( isChecked ) {
			card.starred = 1;
		} else {
			card.starred = 0;
		}
		
		recordStore.saveCard(card, false);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Options stay off until onCreateView enables them, because the menu handlers use the
		// pager, which exists only after the view is built.
		setHasOptionsMenu(false);

		actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences sp = getActivity().getSharedPreferences("db_preferences", Context.MODE_PRIVATE);
		selectedType = sp.getInt("selectedtype", 0);

		ArrayList<EntryItem> fullList = RecordsListActivity.database.getCardsCopy();
		cards = new ArrayList<EntryItem>();

		boolean fromSearch = getArguments().getBoolean( "fromsearch", false );
		// Opening from search ignores the saved filter, so any record found can be shown.
		if ( selectedType == 0 || fromSearch ) {
			cards = fullList;

		} else {
			if ( selectedType == -1 ) {
				for ( int i = 0; i < fullList.size(); i++ ) {
					if ( fullList.get(i).starred == 1 ) {
						cards.add( fullList.get(i) );
					}
				}

			} else if ( selectedType != 0 ) {
				for ( int i = 0; i < fullList.size(); i++ ) {
					if ( fullList.get(i).type == selectedType ) {
						cards.add( fullList.get(i) );
					}
				}
			}
		}

		recordStore = RecordsListActivity.database;

		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate( R.layout.card_detail_fragment, null );
		pager = (ViewPager) layout.findViewById( R.id.pager );
		pagerAdapter = new CardPagerAdapter();
		pager.setAdapter( pagerAdapter );

		// Keeps the action bar title and icon in step with the page the user swipes to.
		pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged( int state ) {
			}

			@Override
			public void onPageScrolled( int position, float positionOffset,
					int positionOffsetPixels ) {
			}

			@Override
			public void onPageSelected( int cardPosition ) {
				EntryItem card = cards.get( cardPosition );

				if ( card.hasCustomIcon == 1 ) {
					Drawable image = new BitmapDrawable( getResources(), BitmapFactory.decodeFile( card.iconPath ) );
					actionBar.setIcon( image );
				} else {
					actionBar.setIcon( Utils.iconResIds[ card.iconIndex ] );
				}
				actionBar.setTitle( card.title );
			}
		});

		// Runs after the adapter is set, so the pager already has pages to select.
		selectCardFromArguments();

		setHasOptionsMenu(true);
		return layout;
	}

	public static class DeleteCardDialog extends androidx.fragment.app.DialogFragment {
		WeakReference<CardDetailFragment> cardFragment;

		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState ) {
			// Rebuilt by the system without its details page and record: it closes.
			if ( cardFragment == null ) { dismiss(); return super.onCreateDialog( savedInstanceState ); }
			// The thumbnail is taken from the record stored in currentCard, using the same
			// custom-or-built-in icon rule as the action bar.
			BitmapDrawable thumb;
			if ( cardFragment.get().currentCard.hasCustomIcon == 1 ) {
				thumb = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(cardFragment.get().currentCard.iconPath) );
			} else {
				thumb = new BitmapDrawable( getResources(), BitmapFactory.decodeResource(getResources(), Utils.iconResIds[cardFragment.get().currentCard.iconIndex]) );
			}

			AlertDialog dialog = new AlertDialog.Builder( getActivity() )
				.setTitle( cardFragment.get().currentCard.title )
				.setIcon( Utils.fitDrawableToIcon( thumb, getActivity() ) )
				.setMessage( R.string.deleteConfirmation_body )
				.setNegativeButton( android.R.string.cancel, null )
				.setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// The record is deleted by id, then the details activity closes
								// and a toast confirms the deletion.
								cardFragment.get().recordStore.deleteCard( cardFragment.get().currentCard.id );
								( (RecordDetailsActivity) getActivity() ).close();
								Toast.makeText( getActivity(), getString( R.string.record_deleted ), Toast.LENGTH_SHORT ).show();
							}
						})
				.create();
			
			return dialog;
		}
	}

	/**
	 * Pages are inflated fresh each time they are instantiated and removed in destroyItem, so
	 * every page reflects the cards list and the unscrambled flag at that moment.
	 */
	class CardPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public boolean isViewFromObject( View view, Object object ) {
			return view == object;
		}

		@Override
		public Object instantiateItem( ViewGroup container, int cardPosition ) {
			CardDetailedView card = (CardDetailedView) getActivity().getLayoutInflater().inflate( R.layout.card_detailed_view, null );
			EntryItem record = cards.get( cardPosition );
			card.showCard( getActivity(), record, recordStore.findTypeById( record.type ), unscrambled );
			// Star changes on each page are routed to this fragment's onCheckedChanged.
			card.starToggle.setOnCheckedChangeListener( CardDetailFragment.this );

			container.addView( card, 0 );
			return card;
		}

		@Override
		public CharSequence getPageTitle( int position ) {
			// For example, position 2 of 5 records gives "3 of 5".
			return ( position + 1 ) + " of " + getCount();
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object ) {
			container.removeView( (View) object );
			((View) object).setOnClickListener(null);
		}
	}
}
