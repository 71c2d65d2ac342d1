/*
 * Keeps purchase rows in the SQLite table ProductPurchase inside MBill.db. Each row has an auto
 * id, gameCode, productId, authKey, orderId, uuId, a billFlag defaulting to 0, and a creation
 * timestamp. open must run before any other method, because it creates the helper and the writable
 * database that every query uses. Reads return rows as Object arrays in the column order id,
 * gameCode, productId, authKey, orderId, reg_date, uuId. Several methods take a where clause or
 * column name as SQL text and paste it into the statement.
 */
package com.yd.mbill.biz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ItemPurchaseDB  {
	/**
	 * Set by open and close only; the other methods never check it.
	 */
	public boolean isOpen = false;

	/**
	 * Raising this calls onUpgrade, whose body is empty, so the table keeps its old columns.
	 */
	public static final int DATABASE_VERSION 	= 1;
	private static final String DATABASE_NAME 	= "MBill.db";
	private static final String TABLE_NAME 		= "ProductPurchase";

	private Context 		mContext;
	private OpenHelper  mOpenHelper;
	private SQLiteDatabase mDB;


	public ItemPurchaseDB(Context context) {
		this.mContext = context;
	}

	public void open() {
		mOpenHelper = new OpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		// On first use this creates the database file and runs OpenHelper.onCreate.
		mDB = mOpenHelper.getWritableDatabase();
		isOpen = true;
	}

	/**
	 * Calling this before open throws NullPointerException, because mOpenHelper is still null.
	 */
	public void close() {
		mOpenHelper.close();
		isOpen = false;
	}

	/**
	 * product_data must hold five values, in the order gameCode, productId, authKey, orderId,
	 * uuId. billFlag, reg_date and id are filled by the table defaults.
	 */
	public void insertData(Object[] product_data) {
		String sql = "INSERT INTO " + TABLE_NAME + " ( gameCode, productId, authKey, orderId, uuId ) VALUES ( ?, ?, ?, ?, ? );";
		mDB.execSQL(sql,product_data);
	}

	public void updateData(int index, Object[] product_data) {
		// Needs four values in SET order; uuId keeps its stored value.
		String sql = "UPDATE " + TABLE_NAME + " SET gameCode=?, productId=?, authKey=?, orderId=? WHERE id=" + index + ";";
		mDB.execSQL(sql,product_data);
	}

	public void setBillFlag(String gameCode, String uuId, String productId, String authKey) {
		// A row is flagged only when all four values match exactly; if none match, nothing changes
		// and no error is raised.
		String sql = "UPDATE " + TABLE_NAME + " SET billFlag=1 WHERE gameCode=? AND uuId=? AND productId=? AND authKey=?;";
		mDB.execSQL(sql, new Object[]{ gameCode, uuId, productId, authKey });
	}

	public void removeData(int index) {
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE id=" + index + ";";
		mDB.execSQL(sql);
	}

	public void removeData(String orderId) {
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE orderId=?;";
		mDB.execSQL(sql, new Object[]{ orderId });
	}

	public void removeData(String gameCode, String where) {
		// gameCode is bound and where is pasted as SQL; for example, ("g1", "billFlag=1") deletes
		// flagged rows of game g1.
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE gameCode=? AND " + where + ";";
		mDB.execSQL(sql, new Object[]{ gameCode });
	}

	public void removeAll() {
		String sql = "DELETE FROM " + TABLE_NAME + ";";
		mDB.execSQL(sql);
	}

	public boolean checkData(String gameCode, String where) {
		boolean isResult = false;
		// Returns true when at least one row matches both gameCode and the where text.
		String sql = "SELECT count(*) as cnt FROM " + TABLE_NAME + " WHERE gameCode=? AND " + where + ";";
		Cursor result = mDB.rawQuery(sql, new String[] { String.valueOf(gameCode) });
		if (result.moveToFirst()) {
			int count = result.getInt(0);
			result.close();
			if (count > 0) {
				isResult = true;
			}
		}
		return isResult;
	}

	public Object[] selectData(String column, String value) { // value 값으로 검색후 하나의 오브젝트 값의 오브젝트 값을 리턴함
		// column is pasted and value is bound; for example, ("orderId", "A1") returns the first
		// row with that orderId, or null when none matches.
		String sql  = "SELECT id, gameCode, productId, authKey, orderId, reg_date, uuId FROM " + TABLE_NAME + " WHERE "+column+"=?" + ";";
		Cursor result = mDB.rawQuery(sql,new String[] { value });
		Object[] os = null;
		if (result.moveToFirst()) {
			os = new Object[]{
					result.getInt(0),
					result.getString(1),
					result.getString(2),
					result.getString(3),
					result.getString(4),
					result.getString(5),
					result.getString(6)
			};
			result.close();
			return os;
		}
		result.close();
		return null;
	}

	public Object[] selectData(String where) { // where 값으로 검색후 하나의 오브젝트 값을 리턴함
		String sql  = "SELECT id, gameCode, productId, authKey, orderId, reg_date, uuId FROM " + TABLE_NAME + " WHERE "+where+";";
		Cursor result = mDB.rawQuery(sql,null);
		Object[] os = null;
		if (result.moveToFirst()) {
			os = new Object[]{
					result.getInt(0),
					result.getString(1),
					result.getString(2),
					result.getString(3),
					result.getString(4),
					result.getString(5),
					result.getString(6)
			};
			result.close();
			return os;
		}
		result.close();
		return null;
	}

	public ArrayList<Object[]> selectAll() { // 테이블에 있는 모든 값을 리턴
		// Newest rows come first. An empty table returns null rather than an empty list, so
		// callers must check for null.
		String sql = "SELECT id, gameCode, productId, authKey, orderId, reg_date, uuId FROM " + TABLE_NAME + " ORDER BY id DESC;";
		Cursor result = mDB.rawQuery(sql,null);
		if (result.moveToFirst()) {
			ArrayList<Object[]> list = new ArrayList<Object[]>();
			while (!result.isAfterLast()) {
				Object[] data = new Object[]{
						result.getInt(0),
						result.getString(1),
						result.getString(2),
						result.getString(3),
						result.getString(4),
						result.getString(5),
						result.getString(6)
				};
				list.add(data);
				result.moveToNext();
			}
			result.close();
			return list;
		}
		result.close();
		return null;
	}

	private class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs only when the database has no schema version yet; IF NOT EXISTS keeps an
			// existing table untouched.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "gameCode TEXT, productId TEXT, authKey TEXT, orderId TEXT, uuId TEXT, billFlag INTEGER DEFAULT 0, reg_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			;
		}
	}
}
