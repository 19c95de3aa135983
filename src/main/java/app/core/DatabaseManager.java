/*
 * Mirrors cards and types between sorted in-memory lists and a SQLite database, with text columns
 * encrypted by cardCipher, which is keyed with the user's password. User-info columns use
 * defaultCipher, which has its own fixed key. Loading starts in loadInBackground: it reads user
 * info, keys cardCipher, builds the icon list, and can then start threads for types and cards, all
 * locked on loadLock. Add, delete and save calls write the row, update the matching list entry,
 * re-sort, and post a code to every Handler: 1 for types, 2 for cards, 3 for user info.
 * Multi-value fields are joined with "^#&#^" and split on load.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.gs.saveitplus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

//This class is used to load/save and modify data from/to database
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Opens the database "data_bank" at schema version 1 and gets (or creates) the app-private
	 * custom_icons directory. defaultCipher is keyed here, but cardCipher stays unkeyed until
	 * onCreate, loadInBackground or updateUserInfo calls init2 on it.
	 */
	public DatabaseManager(Context context)
	{
		super(context, "data_bank", null, 1);
		typesLoaded = Boolean.FALSE;
		cardsLoaded = Boolean.FALSE;
		userInfoLoaded = Boolean.FALSE;
		customIconsPath = context.getDir("custom_icons", Context.MODE_PRIVATE).getAbsolutePath();
		cardCipher = new Cryptor();
		defaultCipher = new Cryptor();
		defaultCipher.init2("PLACEHOLDER_KEY_0123456789ABCDEF");
	}

	/**
	 * Both lists are re-sorted with Collections.sort after each change, so their element types
	 * must be Comparable.
	 */
	private ArrayList<EntryItem> cards = new ArrayList<EntryItem>();
	private ArrayList<Category> types = new ArrayList<Category>();

	/**
	 * Built-in icons come first, with id equal to their index; custom icon files follow, carrying
	 * customIndex instead.
	 */
	public ArrayList<FieldEntry> icons = new ArrayList<FieldEntry>();
	/**
	 * Holds the one userinfo row in use; an id of 0 means no row is known yet, so updateBackupInfo
	 * and updateUserInfo insert rather than update.
	 */
	public FieldValue userInfo = new FieldValue();

	/**
	 * Handlers that receive the empty messages 1, 2 and 3 from the notify methods below.
	 */
	private ArrayList<Handler> listeners = new ArrayList<Handler>();

	public String customIconsPath = "";

	/**
	 * Encrypts and decrypts card and type text; it must hold the current password's key before any
	 * card or type is written.
	 */
	private Cryptor cardCipher;
	/**
	 * Used only for the username, password and hint columns of userinfo, so these can be read
	 * before the password is known.
	 */
	private Cryptor defaultCipher;

	private void notifyCardsChanged() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).sendEmptyMessage(2);
		}
	}

	private static void log(String message) {
		Log.d("DBManager", message);
	}
	
	private void notifyTypesChanged() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).sendEmptyMessage(1);
		}
	}
	
	private void notifyUserInfoChanged() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).sendEmptyMessage(3);
		}
	}
	
	/**
	 * Uses the length of Defaults.categoryNames as the row count, so every other Defaults category
	 * array must be at least as long. Rows are encrypted with cardCipher, which onCreate keys with
	 * the empty string first.
	 */
	private void insertDefaultTypes(SQLiteDatabase database) {
		for (int i = 0; i < Defaults.categoryNames.length; i++) {
			ContentValues row = new ContentValues();
			row.put("_id", Defaults.categoryIds[i]);
			row.put("name", cardCipher.encrypt(Defaults.categoryNames[i]));
			row.put("lastmodified", System.currentTimeMillis());
			row.put("fieldnames", cardCipher.encrypt(joinFieldNames(Defaults.categoryFields[i])));
			row.put("iconindex", Defaults.categoryIcons[i]);
			database.insert("types", null, row);
		}
	}
	
	/**
	 * Seeds Random with the current time and gives each default card a nextInt id, which may be
	 * negative. Unlike addCard, fieldmasking is stored as Defaults provides it, without
	 * joinFieldMasking.
	 */
	private void insertDefaultCards(SQLiteDatabase database) {
		Random idGenerator = new Random(System.currentTimeMillis());
		
		for (int i = 0; i < Defaults.accountNames.length; i++) {
			ContentValues row = new ContentValues();
			row.put("title", cardCipher.encrypt(Defaults.accountNames[i]));
			row.put("typeid", Defaults.accountCategoryIds[i]);
			row.put("fieldnames", cardCipher.encrypt(joinFieldNames(Defaults.accountFields[i])));
			row.put("fieldvalues", cardCipher.encrypt(joinFieldNames(Defaults.accountValues[i])));
			row.put("note", cardCipher.encrypt(Defaults.accountNotes[i]));
			row.put("iconindex", Defaults.accountIcons[i]);
			row.put("isfavorite", Defaults.accountStarred[i]);
			row.put("lastmodified", System.currentTimeMillis());
			row.put("fieldmasking", Defaults.accountFieldMasking[i]);
			row.put("_id", idGenerator.nextInt());
			database.insert("cards", null, row);
		}
		notifyCardsChanged();
	}

	/**
	 * Stores the app's versionCode as text, falling back to "android" when the package lookup
	 * fails. A null folder leaves backupimagefolder unchanged on update and unset on insert.
	 */
	public void updateBackupInfo(Context context, String folder) {
		String version = "android";
		try {
			version = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ContentValues row = new ContentValues();
		row.put("client", "android");
		row.put("client_version", version + "");
		row.put("model", Build.PRODUCT);
		if (folder != null)
			row.put("backupimagefolder", folder);
		row.put("lastbackup", System.currentTimeMillis());

		SQLiteDatabase database = getWritableDatabase();
		if (userInfo.id != 0)
			database.update("userinfo", row, "_id = " + userInfo.id, null);
		else
			userInfo.id = (int) database.insert("userinfo", null, row);
	}

	/**
	 * With id 0, SQLite's AUTOINCREMENT picks the row id; a nonzero id is kept.
	 * SQLiteDatabase.insert returns -1 on failure, and that value then becomes card.id, though the
	 * card is still added to the list.
	 */
	public void addCard(EntryItem card) {
		int cardId = 0;

		ContentValues row = new ContentValues();
		row.put("title", cardCipher.encrypt(card.title));
		row.put("typeid", card.type);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(card.fieldNames)));
		row.put("fieldvalues", cardCipher.encrypt(joinFieldNames(card.fieldValues)));
		row.put("fieldmasking", joinFieldMasking(card.fieldMasking));
		row.put("iconindex", card.iconIndex);
		row.put("note", cardCipher.encrypt(card.note));
		row.put("isfavorite", card.starred);
		row.put("lastmodified", System.currentTimeMillis());
		row.put("hascustomicon", card.hasCustomIcon);
		row.put("customiconfilename", card.iconFileName);

		if (card.id != 0)
			row.put("_id", card.id);
		cardId = (int) getWritableDatabase().insert("cards", null, row);
		card.id = cardId;
		cards.add(card);
		Collections.sort(cards);
		notifyCardsChanged();
	}

	/**
	 * Unlike addCard, lastmodified comes from type.timestamp rather than the current time.
	 */
	public void addType(Category type) {
		int typeId = 0;

		ContentValues row = new ContentValues();
		if (type.id != 0)
			row.put("_id", type.id);
		row.put("name", cardCipher.encrypt(type.name));
		row.put("iconindex", type.iconIndex);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(type.fieldNames)));
		row.put("lastmodified", type.timestamp);
		row.put("hascustomicon", type.hasCustomIcon);
		row.put("customiconfilename", type.iconPath);
		row.put("fieldmasking", joinFieldMasking(type.fieldMasking));
		typeId = (int) getWritableDatabase().insert("types", null, row);

		log("new row id of the type: " + typeId);

		type.id = typeId;
		types.add(type);
		Collections.sort(types);
		notifyTypesChanged();
	}

	/**
	 * Example: {"User","Pass"} gives "User^#&#^Pass"; null or an empty array gives "". A null
	 * element becomes the text "null" through string concatenation.
	 */
	public String joinFieldNames(String[] names) {
		String finalString = "";
		if (names != null) {
			if (names.length > 0) {
				finalString = names[0];
			}
			for (int i = 1; i < names.length; i++) {
				finalString += "^#&#^" + names[i];
			}
		}
		return finalString;
	}

	/**
	 * Example: {true,false} gives "true^#&#^false". This column is stored unencrypted.
	 */
	public String joinFieldMasking(boolean[] fieldMasking) {
		String finalString = "";
		if (fieldMasking != null) {
			if (fieldMasking.length > 0)
				finalString = String.valueOf(fieldMasking[0]);
			for (int i = 1; i < fieldMasking.length; i++) {
				finalString += "^#&#^" + fieldMasking[i];
			}
		}
		return finalString;
	}

	/**
	 * Returns the number of rows deleted (0 if no row matched); only the first list entry with
	 * that id is removed, and listeners are notified even when nothing matched.
	 */
	public int deleteCard(int id) {
		SQLiteDatabase database = getWritableDatabase();
		int count = database.delete("cards", "_id = " + id, null);
		int noOfCards = cards.size();
		for (int i = 0; i < noOfCards; i++) {
			if (cards.get(i).id == id) {
				cards.remove(i);
				break;
			}
		}
		Collections.sort(cards);
		notifyCardsChanged();
		return count;
	}

	/**
	 * Cards whose typeid equals this id are left as they are, in both the database and the list.
	 */
	public int deleteType(int typeId) {
		SQLiteDatabase database = getWritableDatabase();
		int count = database.delete("types", "_id = " + typeId, null);
		int noOfTypes = types.size();
		for (int i = 0; i < noOfTypes; i++) {
			if (types.get(i).id == typeId) {
				types.remove(i);
				break;
			}
		}
		Collections.sort(types);
		notifyTypesChanged();
		return count;
	}

	/**
	 * Rewrites every in-memory card and type with the current cardCipher; updateUserInfo relies on
	 * this to re-encrypt after a password change. Only rows present in the lists are rewritten.
	 */
	public void saveAll() {
		SQLiteDatabase database = getWritableDatabase();
		long stamp = System.currentTimeMillis(), stamp2 = 0;
		int noOfCards = cards.size();
		for (int i = 0; i < noOfCards; i++) {
			EntryItem card = cards.get(i);
			updateCardRow(database, card);
		}
		stamp2 = System.currentTimeMillis();
		Log.d("DBManager", " updated " + cards.size() + " in " + (stamp2 - stamp) + " milli seconds");
		int noOfTypes = types.size();
		// updateTypeRow removes, re-adds and re-sorts types on each call; the list size stays the
		// same, so the index bound remains valid.
		for (int i = 0; i < noOfTypes; i++)
			updateTypeRow(database, types.get(i));
		
		notifyTypesChanged();
	}

	/**
	 * Linear scan by id; returns null when no card matches.
	 */
	public EntryItem findCardById(int id) {
		int noOfCards = cards.size();
		for (int i = 0; i < noOfCards; i++) {
			if (cards.get(i).id == id)
				return cards.get(i);
		}
		return null;
	}

	/**
	 * Returns the live list, so a caller's changes alter the manager's state directly.
	 */
	public ArrayList<EntryItem> getCards() {
		return cards;
	}
	
	/**
	 * Shallow copy: a new list holding the same EntryItem objects.
	 */
	public ArrayList<EntryItem> getCardsCopy() {
		return (ArrayList<EntryItem>) cards.clone();
	}
	
	/**
	 * Builds an in-memory pseudo-type with id 0 that is never stored; without a context the name
	 * falls back to "All".
	 */
	public Category createAllType(Context context) {
		Category type = new Category();
		type.id = 0;
		type.name = (context != null) ? context.getString(R.string.dummy_type_all) : "All";
		
		return type;
	}
	
	/**
	 * In-memory pseudo-type with id -1 for starred cards; it is not stored in the database.
	 */
	public Category createStarredType(Context context) {
		Category type = new Category();
		type.id = -1;
		type.name = (context != null) ? context.getString(R.string.dummy_type_starred) : "Starred";
		
		return type;
	}

	public Category findTypeById(int id) {
		int count = types.size();
		for (int i = 0; i < count; i++) {
			if (types.get(i).id == id)
				return types.get(i);
		}
		
		return null;
	}

	public ArrayList<Category> getTypes() {
		return types;
	}
	
	public ArrayList<Category> getTypesCopy() {
		return (ArrayList<Category>) types.clone();
	}
	
	/**
	 * Each flag is false until its load completes, and flush resets all three; the comparisons
	 * with false unbox these Boolean objects.
	 */
	public Boolean typesLoaded;
	public Boolean cardsLoaded;
	public Boolean userInfoLoaded;
	/** The loader threads lock this, as the flags above are reassigned. */
	public final Object loadLock = new Object();
	
	/**
	 * Decrypts with a fresh Cryptor keyed from userInfo.password, so loadUserInfo (and the
	 * empty-password default in loadInBackground) must run first. The list is cleared before the
	 * query and stays partial until the loop ends.
	 */
	public void loadCards() {
		cardsLoaded = false;
		EntryItem card = null;
		cards.clear();
		long stamp = System.currentTimeMillis();
		String[] result = null;
		Cryptor cryptor = new Cryptor();
		cryptor.init2(userInfo.password);
		
		SQLiteDatabase database = getWritableDatabase();		
		Cursor cardCursor = database.query("cards", null, null, null, null, null, null);
		
		// getColumnIndexOrThrow throws IllegalArgumentException if the cards table lacks any of
		// these columns.
		int titleColumnIndex = cardCursor.getColumnIndexOrThrow("title");
		int idColumnIndex = cardCursor.getColumnIndexOrThrow("_id");
		int typeColumnIndex = cardCursor.getColumnIndexOrThrow("typeid");
		int iconsColumnIndex = cardCursor.getColumnIndexOrThrow("iconindex");
		int fieldNamesColumnIndex = cardCursor.getColumnIndexOrThrow("fieldnames");
		int fieldValuesColumnIndex = cardCursor.getColumnIndexOrThrow("fieldvalues");
		int dateColumnIndex = cardCursor.getColumnIndexOrThrow("lastmodified");
		int noteColumnIndex = cardCursor.getColumnIndexOrThrow("note");
		int fieldMaskingColumnIndex = cardCursor.getColumnIndexOrThrow("fieldmasking");
		int starredColumnIndex = cardCursor.getColumnIndexOrThrow("isfavorite");
		int hasCustomIconColumnIndex = cardCursor.getColumnIndexOrThrow("hascustomicon");
		int customIconColumnIndex = cardCursor.getColumnIndexOrThrow("customiconfilename");
		
		if (cardCursor.moveToFirst())
		{
			do {
				card = new EntryItem();
				card.id = cardCursor.getInt(idColumnIndex);
				card.title = cryptor.decrypt(cardCursor.getString(titleColumnIndex));
				card.type = cardCursor.getInt(typeColumnIndex);
				card.iconIndex = cardCursor.getInt(iconsColumnIndex);
				card.timestamp = cardCursor.getLong(dateColumnIndex);
				card.note = cryptor.decrypt(cardCursor.getString(noteColumnIndex));
				card.starred = cardCursor.getInt(starredColumnIndex);
				card.hasCustomIcon = cardCursor.getInt(hasCustomIconColumnIndex);
				card.iconFileName = cardCursor.getString(customIconColumnIndex);
				// For cards, the row stores only the file name, and the full path is built from
				// customIconsPath.
				card.iconPath = customIconsPath + "/" + card.iconFileName;
				
				// The -1 limit keeps trailing empty fields: "a^#&#^" splits to {"a",""}, and ""
				// splits to {""}, so a card always has at least one field name.
				result = cryptor.decrypt(cardCursor.getString(fieldNamesColumnIndex)).split("\\^\\#\\&\\#\\^", -1);
				card.fieldNames = result;
				
				result = cryptor.decrypt(cardCursor.getString(fieldValuesColumnIndex)).split("\\^\\#\\&\\#\\^", -1);
				card.fieldValues = result;

				// The mask array has twice as many slots as there are field names, and slots the
				// stored string doesn't reach stay false. Example: 3 names give 6 slots, and
				// "true^#&#^false" fills slots 0 and 1.
				boolean[] fieldMasking = new boolean[card.fieldNames.length * 2];
				parseFieldMasking(fieldMasking, cardCursor.getString(fieldMaskingColumnIndex));
				card.fieldMasking = fieldMasking;
				
				File file = null;
				// A missing icon file clears hasCustomIcon only in memory; the row keeps its value
				// until the card is saved again.
				if (card.hasCustomIcon == 1) {
					file = new File(card.iconPath);
					if (!file.exists())
						card.hasCustomIcon = 0;
				}
				
				cards.add(card);
			} while (cardCursor.moveToNext());
		}
		
		cardCursor.close();
		long stamp2 = System.currentTimeMillis();
		Log.d("DBManager", "loaded " + cards.size() + " cards in " + (stamp2 - stamp) + " milli seconds");
		Collections.sort(cards);
		cardsLoaded = true;
	}
	
	/**
	 * Both threads lock loadLock, so types and cards load one after the other, in no fixed order.
	 * Each thread skips its load if that load already finished.
	 */
	public void loadAllAsync()
	{
		Thread typesLoaderThread = new Thread()
		{
			public void run() 
			{
				synchronized(loadLock) {
					// When started from loadInBackground, this thread blocks until the user-info
					// thread releases loadLock.
					if (typesLoaded == false) {
						loadTypes();
						notifyTypesChanged();
					}
					super.run();
				}
			}
		};
		
		Thread cardsLoaderThread = new Thread()
		{
			public void run() 
			{
				synchronized(loadLock) {
					if (cardsLoaded == false) {
						loadCards();
						notifyCardsChanged();
					}
					super.run();
				}
			}
		};
		
		typesLoaderThread.start();
		cardsLoaderThread.start();
	}
	
	/**
	 * Rebuilds icons from scratch: built-in resource ids first, then one entry per file in the
	 * custom icons folder. If the folder is missing or empty, only the built-in icons remain.
	 * customIndex follows File.list order, which is not guaranteed.
	 */
	public void loadCustomIcons() {
		Log.d("DBManager", "custom icons path: " + customIconsPath);
		icons.clear();
		FieldEntry entry = null;
		for (int i = 0; i < Utils.iconResIds.length; i++) {
			entry = new FieldEntry();
			entry.id = i;
			entry.resId = Utils.iconResIds[i];
			icons.add(entry);
		}
		if (customIconsPath != null && !customIconsPath.equals("")) {
			File customIconsFolder = new File(customIconsPath);
			if (customIconsFolder.exists() && customIconsFolder.isDirectory()) {
				String[] iconFiles = customIconsFolder.list();
				File file = null;
				if (iconFiles != null) {
					for (int i = 0; i < iconFiles.length; i++) {
						entry = new FieldEntry();
						entry.customIndex = i;
						entry.fileName = iconFiles[i];
						file = new File(customIconsPath, iconFiles[i]);
						entry.path = file.getAbsolutePath();
						icons.add(entry);
					}
				}
			}
		}
	}
	
	/**
	 * Same steps as loadCards, but fieldmasking is found with getColumnIndex, which returns -1
	 * instead of throwing when the column is absent.
	 */
	public void loadTypes() {
		typesLoaded = false;
		Category type = null;
		String[] result = null;
		Cryptor cryptor = new Cryptor();
		cryptor.init2(userInfo.password);

		SQLiteDatabase database = getReadableDatabase();
		types.clear();

		Cursor typeCursor = database.query("types", null, null, null, null, null, null);

		int idColumnIndex = typeCursor.getColumnIndexOrThrow("_id");
		int nameColumnIndex = typeCursor.getColumnIndexOrThrow("name");
		int dateColumnIndex = typeCursor.getColumnIndexOrThrow("lastmodified");
		int fieldNamesColumnIndex = typeCursor.getColumnIndexOrThrow("fieldnames");
		int iconsColumnIndex = typeCursor.getColumnIndexOrThrow("iconindex");
		int hasCustomIconColumnIndex = typeCursor.getColumnIndexOrThrow("hascustomicon");
		int customIconColumnIndex = typeCursor.getColumnIndexOrThrow("customiconfilename");
		int fieldMaskingColumnIndex = typeCursor.getColumnIndex("fieldmasking");
		
		if (typeCursor.moveToFirst()) {
			do {
				type = new Category();
				type.id = typeCursor.getInt(idColumnIndex);
				type.name = cryptor.decrypt(typeCursor.getString(nameColumnIndex));
				type.timestamp = typeCursor.getLong(dateColumnIndex);
				type.iconIndex = typeCursor.getInt(iconsColumnIndex);
				type.hasCustomIcon = typeCursor.getInt(hasCustomIconColumnIndex);
				type.iconPath = typeCursor.getString(customIconColumnIndex);
				// For types the stored value is a full path, so the file name is derived from it;
				// for example, "/a/b/icon.png" gives "icon.png".
				type.iconFileName = type.iconPath == null ? null : new File(type.iconPath).getName();
				
				result = cryptor.decrypt(typeCursor.getString(fieldNamesColumnIndex)).split("\\^\\#\\&\\#\\^", -1);
				type.fieldNames = result;
				
				boolean[] fieldMasking = new boolean[type.fieldNames.length * 2];
				parseFieldMasking(fieldMasking, typeCursor.getString(fieldMaskingColumnIndex));
				type.fieldMasking = fieldMasking;
				
				types.add(type);
			} while (typeCursor.moveToNext());
		}
		
		typeCursor.close();
		Collections.sort(types);
		typesLoaded = true;
	}
	
	/**
	 * Reads only the first userinfo row. If there is none, the fields of userInfo are left as they
	 * were (id stays 0 on a new object), and message 3 is still posted.
	 */
	public void loadUserInfo() {
		userInfoLoaded = false;
		SQLiteDatabase database = getWritableDatabase();
		Cursor userInfoCursor = database.query("userinfo", null, null, null, null, null, null);

		int userIdColumnIndex = userInfoCursor.getColumnIndexOrThrow("_id");
		int usernameColumnIndex = userInfoCursor.getColumnIndexOrThrow("username");
		int passwordColumnIndex = userInfoCursor.getColumnIndexOrThrow("password");
		int hintColumnIndex = userInfoCursor.getColumnIndexOrThrow("hint");

		String message = " ------> ";
		if (userInfoCursor.moveToFirst()) {
			userInfo.id = userInfoCursor.getInt(userIdColumnIndex);
			userInfo.username = defaultCipher.decrypt(userInfoCursor.getString(usernameColumnIndex));
			userInfo.password = defaultCipher.decrypt(userInfoCursor.getString(passwordColumnIndex));
			userInfo.hint = defaultCipher.decrypt(userInfoCursor.getString(hintColumnIndex));
			message += "User info present";
		}
		else
			message += "no user info";
		Log.d("DBManager", message);
		// Set whether or not a row was found.
		userInfo.iconsPath = customIconsPath;
		userInfoCursor.close();
		
		userInfoLoaded = true;
		
		notifyUserInfoChanged();
	}

	/**
	 * Duplicates, judged by equals, are ignored.
	 */
	public void addListener(Handler listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Closes the database, which SQLiteOpenHelper reopens on the next getWritableDatabase. It then
	 * resets the flags and lists so that loadInBackground loads everything again; userInfo is kept
	 * and is overwritten by the next loadUserInfo.
	 */
	public void flush() {
		Log.d("DBManager", "---------> flush called");
		getWritableDatabase().close();
		cardsLoaded = false;
		typesLoaded = false;
		userInfoLoaded = false;
		cards.clear();
		types.clear();
		icons.clear();
	}

	/**
	 * A null data value leaves target untouched, and extra values beyond target's length are
	 * dropped. Boolean.valueOf is true only for "true", ignoring case. Example: a length-2 target
	 * with "true^#&#^false^#&#^true" becomes {true,false}.
	 */
	public void parseFieldMasking(boolean[] target, String data) {
		if (data != null) {
			String[] masks = data.split("\\^\\#\\&\\#\\^", -1);
			if (target.length < masks.length)
				masks = Arrays.copyOf(masks, target.length);
			for (int i = 0; i < masks.length; i++) {
				target[i] = Boolean.valueOf(masks[i]);
			}
		}
	}
	
	/**
	 * Runs on one thread under loadLock, and only if user info isn't loaded yet; in that case the
	 * icon and data loads are skipped too.
	 */
	public void loadInBackground(final Context context, final boolean loadData)
	{
		Log.d("DBManager", "---------------------Started loading");
		Thread userInfoLoaderThread = new Thread()
		{
			public void run() 
			{
				synchronized(loadLock) {
					if (userInfoLoaded == false) {
						loadUserInfo();
						// A database without a userinfo row leaves the password null; using ""
						// then matches the key onCreate used for the default rows.
						if (userInfo.password == null)
							userInfo.password = "";
						cardCipher.init2(userInfo.password);
						
						loadCustomIcons();
						
						if (loadData)
						{
							loadAllAsync();
						}
					}
					super.run();
				}
			}
		};
		userInfoLoaderThread.start();
	}
	
	/**
	 * Returns true only if the handler was registered.
	 */
	public boolean removeListener(Handler listener) {
		return listeners.remove(listener);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file doesn't exist yet. The default rows
	 * are encrypted under the empty password, and userinfo starts empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		cardCipher.init2("");
		database.execSQL("create table cards(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,typeid INTEGER,iconindex INTEGER,fieldnames TEXT,fieldvalues TEXT,note TEXT,fieldmasking TEXT,isfavorite INTEGER,lastmodified LONG,hascustomicon INTEGER,customiconfilename TEXT)");
		database.execSQL("create table types(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,fieldnames TEXT,fieldmasking TEXT,iconindex INTEGER,lastmodified LONG,hascustomicon INTEGER,customiconfilename TEXT)");
		database.execSQL("create table userinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,password TEXT,hint TEXT,lastbackup LONG,client TEXT,client_version TEXT,model TEXT,external_icons_path TEXT,backupimagefolder TEXT,lastmodified LONG)");
		insertDefaultTypes(database);
		insertDefaultCards(database);
	}
	
	/**
	 * Writes one card row by id without touching the list or notifying; lastmodified is set to now
	 * in the row, but card.timestamp is not changed.
	 */
	public void updateCardRow(SQLiteDatabase database, EntryItem card) {
		ContentValues row = new ContentValues();
		row.put("title", cardCipher.encrypt(card.title));
		row.put("typeid", card.type);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(card.fieldNames)));
		row.put("fieldvalues", cardCipher.encrypt(joinFieldNames(card.fieldValues)));
		row.put("fieldmasking", joinFieldMasking(card.fieldMasking));
		row.put("iconindex", card.iconIndex);
		row.put("note", cardCipher.encrypt(card.note));
		row.put("lastmodified", System.currentTimeMillis());
		row.put("isfavorite", card.starred);
		row.put("hascustomicon", card.hasCustomIcon);
		row.put("customiconfilename", card.iconFileName);
		if (card.id != 0)
			row.put("_id", card.id);
		database.update("cards", row, "_id = ?", new String[] { Integer.toString(card.id) });
	}
	
	/**
	 * The row is written whatever saveToDisk is; the flag only decides whether listeners get
	 * message 2. The list entry with the same id is replaced by this object; if no entry matches,
	 * the list is not changed.
	 */
	public void saveCard(EntryItem card, boolean saveToDisk) {
		ContentValues row = new ContentValues();
		row.put("title", cardCipher.encrypt(card.title));
		row.put("typeid", card.type);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(card.fieldNames)));
		row.put("fieldvalues", cardCipher.encrypt(joinFieldNames(card.fieldValues)));
		row.put("fieldmasking", joinFieldMasking(card.fieldMasking));
		row.put("iconindex", card.iconIndex);
		row.put("note", cardCipher.encrypt(card.note));
		row.put("lastmodified", System.currentTimeMillis());
		row.put("isfavorite", card.starred);
		row.put("hascustomicon", card.hasCustomIcon);
		row.put("customiconfilename", card.iconFileName);
		if (card.id != 0)
			row.put("_id", card.id);
		SQLiteDatabase database = getWritableDatabase();
		database.update("cards", row, "_id = ?", new String[] { Integer.toString(card.id) });
		int noOfCards = cards.size();
		for (int i = 0; i < noOfCards; i++) {
			if (cards.get(i).id == card.id) {
				cards.remove(i);
				cards.add(card);
				break;
			}
		}
		Collections.sort(cards);
		if (saveToDisk)
			notifyCardsChanged();
	}
	
	/**
	 * Same row update as saveType, but without notifying, for use inside saveAll's loop.
	 */
	public void updateTypeRow(SQLiteDatabase database, Category type) {
		ContentValues row = new ContentValues();
		if (type.id != 0)
			row.put("_id", type.id);
		row.put("name", cardCipher.encrypt(type.name));
		row.put("iconindex", type.iconIndex);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(type.fieldNames)));
		row.put("lastmodified", type.timestamp);
		row.put("hascustomicon", type.hasCustomIcon);
		row.put("customiconfilename", type.iconPath);
		row.put("fieldmasking", joinFieldMasking(type.fieldMasking));
		database.update("types", row, "_id = ?", new String[] { Integer.toString(type.id) });
		int noOfTypes = types.size();
		for (int i = 0; i < noOfTypes; i++) {
			if (types.get(i).id == type.id) {
				types.remove(i);
				types.add(type);
				break;
			}
		}
		Collections.sort(types);
	}
	
	/**
	 * Logs how many rows were updated; 0 means no row had this id, though the list entry is still
	 * replaced if one matches.
	 */
	public void saveType(Category type) {
		ContentValues row = new ContentValues();
		if (type.id != 0)
			row.put("_id", type.id);
		row.put("name", cardCipher.encrypt(type.name));
		row.put("iconindex", type.iconIndex);
		row.put("fieldnames", cardCipher.encrypt(joinFieldNames(type.fieldNames)));
		row.put("lastmodified", type.timestamp);
		row.put("hascustomicon", type.hasCustomIcon);
		row.put("customiconfilename", type.iconPath);
		row.put("fieldmasking", joinFieldMasking(type.fieldMasking));
		SQLiteDatabase database = getWritableDatabase();
		int count = 0;
		count = database.update("types", row, "_id = ?", new String[] { Integer.toString(type.id) });
		log("No of rows updated: " + count);
		int noOfTypes = types.size();
		for (int i = 0; i < noOfTypes; i++) {
			if (types.get(i).id == type.id) {
				types.remove(i);
				types.add(type);
				break;
			}
		}
		Collections.sort(types);
		notifyTypesChanged();
	}
	
	/**
	 * Null arguments are left out of the row and of userInfo. On insert, count takes the new row
	 * id, so on success it is nonzero: for example, the first row gets id 1 and count 1.
	 */
	public int updateUserInfo(String username, String password, String hint) {
		ContentValues row = new ContentValues();
		if (username != null)
			row.put("username", defaultCipher.encrypt(username));
		if (password != null)
			row.put("password", defaultCipher.encrypt(password));
		if (hint != null)
			row.put("hint", defaultCipher.encrypt(hint));
		row.put("lastmodified", System.currentTimeMillis());
		int count = 0;
		SQLiteDatabase database = getWritableDatabase();
		if (userInfo.id != 0)
			count = database.update("userinfo", row, "_id = " + userInfo.id, null);
		else
			count = (int) (userInfo.id = (int) database.insert("userinfo", null, row));
		// On a new password, cardCipher is re-keyed before saveAll, so every in-memory card and
		// type is re-encrypted under it. userInfo.password is updated afterwards.
		if (count != 0) {
			if (username != null)
				userInfo.username = username;
			if (password != null) {
				if (!password.equals(userInfo.password)) {
					cardCipher.init2(password);
					saveAll();
					userInfo.password = password;
				}
			}
			if (hint != null)
				userInfo.hint = hint;
		}
		Log.d("DBManager", "updating username: " + count);
		return count;
	}

	/**
	 * The constructor fixes the schema at version 1, and this method only logs, leaving the tables
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d("DBManager", "**********upgrading database from version: " + oldVersion + " to: " + newVersion);
	}
}
