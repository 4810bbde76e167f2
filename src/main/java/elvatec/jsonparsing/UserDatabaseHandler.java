package elvatec.jsonparsing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elvatec.android.parsingobjects.User;

import java.util.ArrayList;

public class UserDatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;
	final private static String TAG_STRING = UserDatabaseHandler.class.getName();
	// Database Name
	private static final String DATABASE_NAME = "UsersManager";
	// Users table name
	private static final String TABLE_USERS = "Users";
	// Users table column names
	private static final String KEY_ID = "id";
	private static final String KEY_UNAME = "name";
	private static final String KEY_FNAME = "firstname";
	private static final String KEY_LNAME = "email";
	private static final String KEY_TOKEN = "token";
	// Users read by Get_Users.
	private final ArrayList<User> User_list = new ArrayList<User>();
	// User read by Get_User.
	private User Userlogged = new User();

	public UserDatabaseHandler(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(final SQLiteDatabase db) {
		final String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS + "("
				+ KEY_ID + " INTEGER," + KEY_UNAME + " TEXT," + KEY_FNAME
				+ " TEXT," + KEY_LNAME + " TEXT," + KEY_TOKEN + " TEXT" + ");";
		db.execSQL(CREATE_USERS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Drop older table if existed
		Log.w(UserDatabaseHandler.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		// Create tables again
		onCreate(db);
	}

	/**
	 * All CRUD Operations
	 */

	// Adding new User info
	public void Add_User(final User user) {
		final SQLiteDatabase db = this.getWritableDatabase();

		final ContentValues values = new ContentValues();
		values.put(KEY_ID, user.getID()); // User ID
		values.put(KEY_UNAME, user.getUName()); // User Name
		values.put(KEY_FNAME, user.getFname()); // User firstname
		values.put(KEY_LNAME, user.getLname()); // User lastname
		values.put(KEY_TOKEN, user.getToken()); // User token
		// Inserting Row
		db.insert(TABLE_USERS, null, values);
		// closing database connection
		db.close();
	}

	// Getting single User
	public User Get_User_single(final String username) {
		final SQLiteDatabase db = this.getReadableDatabase();

		final Cursor cursor = db.query(TABLE_USERS, new String[] { KEY_ID,
				KEY_UNAME, KEY_FNAME, KEY_LNAME, KEY_TOKEN }, KEY_UNAME + "=?",
				new String[] { String.valueOf(username) }, null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		final User User1 = new User(Integer.parseInt(cursor.getString(0)),
				cursor.getString(1), cursor.getString(2), cursor.getString(3),
				cursor.getString(4));
		// return User
		cursor.close();
		db.close();
		return User1;
	}

	// Getting single User
	public User Get_User() {
		try {
			// Select All Query
			final String selectQuery = "SELECT  * FROM " + TABLE_USERS;

			final SQLiteDatabase db = this.getWritableDatabase();
			final Cursor cursor = db.rawQuery(selectQuery, null);

			// reading the first row
			if (cursor.moveToFirst()) {

				final User User1 = new User();
				User1.setID(Integer.parseInt(cursor.getString(0)));
				User1.setUName(cursor.getString(1));
				User1.setFname(cursor.getString(2));
				User1.setLname(cursor.getString(3));
				User1.setToken(cursor.getString(4));
				Userlogged = User1;
			}
			cursor.close();
			db.close();
		} catch (final Exception e) {
			Log.e(TAG_STRING, "" + e);
		}
		// return logged user
		return Userlogged;
	}

	// Getting All Users
	public ArrayList<User> Get_Users() {
		try {
			User_list.clear();
			// Select All Query
			final String selectQuery = "SELECT  * FROM " + TABLE_USERS;

			final SQLiteDatabase db = this.getWritableDatabase();
			final Cursor cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					final User User1 = new User();
					User1.setID(Integer.parseInt(cursor.getString(0)));
					User1.setUName(cursor.getString(1));
					User1.setFname(cursor.getString(2));
					User1.setLname(cursor.getString(3));
					// Adding user to list
					User_list.add(User1);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (final Exception e) {
			Log.e(TAG_STRING, "" + e);
		}
		// return User list
		return User_list;
	}

	// Updating single User
	public int Update_User(final User User1) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues values = new ContentValues();
		values.put(KEY_UNAME, User1.getUName());
		values.put(KEY_FNAME, User1.getFname());
		values.put(KEY_LNAME, User1.getLname());
		values.put(KEY_TOKEN, User1.getToken());

		// updating row
		return db.update(TABLE_USERS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(User1.getID()) });
	}

	// Deleting single User
	public void Delete_User(final int id) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_USERS, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
		db.close();
	}

}
