/*
 * Keeps the shopping cart in the SHOPPINGCART table with one row per unit added, and gets each
 * quantity by counting rows. The add methods give each row an ID one above the current maximum
 * through newId(). getItemsfromShoppingCart returns rows oldest first, and
 * getItemsfromShoppingCartwithQuantity and getSummary group rows and count them. The per-product
 * delete removes one unit at a time. Each public method opens the database through the helper
 * before its work. This class shares the database name and version with ImagesDatabase; the helper
 * reruns CREATE TABLE IF NOT EXISTS on every open, so SHOPPINGCART exists whichever helper created
 * the file.
 */
package uk.co.dalrolia.mamati.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.variables.ShoppingCartItem;
import uk.co.dalrolia.mamati.variables.SummaryProductItem;

public class ShoppingCartDatabase {
	private SQLiteDatabase db;
    private final Context context;
	
	private DatabaseHelper DBHelper;
	
	public static final String DATABASE_NAME = "MAMATIDATABASE";
	public static final int DATABASE_VERSION = 3;

	/**
	 * The ID column is not a key; addItemtoShoppingCart fills it with one more than the highest
	 * ID in use.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS SHOPPINGCART (" +
			"ID  INTEGER ," +
			"PRODUCT_ID INTEGER, " +
			"PRODUCT_NAME TEXT," +
			"DESCRIPTION TEXT, " +
			"Price FLOAT, " +
			"WEIGHT FLOAT, " +
			"QUANTITY INTEGER," +
			"IMAGE TEXT, " +
			"COLOR TEXT," +
			"SIZE INTEGER, " +
			"COMBINATION_ID INTEGER" +
			");";
	
    public ShoppingCartDatabase(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
    
	/**
	 * Add new row of data into sqlite database
	 * */
	public void addItemtoShoppingCart(ShoppingCartItem shoppingcartitem) {
		open();
		ContentValues data = new ContentValues();
		// The new ID is one no row has, so deleteItemfromShoppingCart(int) removes this row alone.
		data.put("ID", newId());
		data.put("PRODUCT_ID", shoppingcartitem.id);
		data.put("PRODUCT_NAME", shoppingcartitem.Name);
		data.put("DESCRIPTION", shoppingcartitem.Description);
		data.put("Price", shoppingcartitem.price);
		data.put("IMAGE", shoppingcartitem.imgUrl);
		data.put("COLOR", shoppingcartitem.color);
		data.put("SIZE", shoppingcartitem.size);
		data.put("COMBINATION_ID", shoppingcartitem.combination_id);
		data.put("WEIGHT", shoppingcartitem.weight);

		// QUANTITY is left unset because each call adds a single unit; the grouping queries count
		// the rows instead.
		db.insertOrThrow("SHOPPINGCART", null, data);
		close();
	}
	
	private long newId() {
		// IFNULL turns an empty table's NULL maximum into -1, so the first ID is 0; with IDs 0, 1
		// and 4 present the next is 5. It reads db, so open() must already have run.
		return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ID), -1) + 1 FROM SHOPPINGCART", null);
	}

	public boolean deleteItemfromShoppingCart(int id){
		open();
		// This removes only the row with that cart ID. It returns true whether or not a row
		// matched.
		db.delete("SHOPPINGCART", "ID = " + id, null);
		close();
		return true;
	}
	
	/**
	 * This overload stores the same columns as the ShoppingCartItem version, taken from separate
	 * arguments.
	 */
	public void addItemtoShoppingCart(int product_id, String product_name, String product_description,
			float product_price, String img_url,  String color, int size, int combination_id, float weight) {
		open();
		ContentValues data = new ContentValues();
		data.put("ID", newId());
		data.put("PRODUCT_ID", product_id);
		data.put("PRODUCT_NAME", product_name);
		data.put("DESCRIPTION", product_description);
		data.put("Price", product_price);
		data.put("IMAGE", img_url);
		data.put("COLOR", color);
		data.put("SIZE", size);
		data.put("COMBINATION_ID", combination_id);
		data.put("WEIGHT", weight);

		db.insertOrThrow("SHOPPINGCART", null, data);
		close();
	}
	
	public ArrayList<ShoppingCartItem> getItemsfromShoppingCart() {
		ArrayList<ShoppingCartItem> getData = new ArrayList<ShoppingCartItem>();
		open();
		Cursor cursor = db.query("SHOPPINGCART", null,
				null , null, null, null, "ID");
		
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				getData.add(new ShoppingCartItem(cursor.getInt(cursor
						.getColumnIndex("PRODUCT_ID")), cursor.getString(cursor
						.getColumnIndex("PRODUCT_NAME")),cursor.getFloat(cursor
								.getColumnIndex("Price")),cursor.getString(cursor
						.getColumnIndex("DESCRIPTION")), cursor.getString(cursor
						.getColumnIndex("IMAGE")), cursor.getString(cursor
						.getColumnIndex("COLOR")), cursor.getInt(cursor
						.getColumnIndex("SIZE")), cursor.getInt(cursor
						.getColumnIndex("COMBINATION_ID")), cursor.getFloat(cursor
						.getColumnIndex("WEIGHT")), cursor.getInt(cursor.getColumnIndex("ID"))));
		}
		}
		cursor.close();
		close();
		return getData;
	}
	
	public ArrayList<ShoppingCartItem> getItemsfromShoppingCartwithQuantity() {
		ArrayList<ShoppingCartItem> getData = new ArrayList<ShoppingCartItem>();
		open();
		
		// Rows are grouped per product and combination. SUM adds the Price and WEIGHT columns, and
		// COUNT() adds QUANTITY; for example, three rows priced 2.5 give 7.5 and a quantity of 3.
		// ID and the other plain columns come from one row of each group.
		String qurey = "SELECT *, SUM(Price) AS Price, SUM(WEIGHT) AS WEIGHT, COUNT() AS QUANTITY FROM SHOPPINGCART GROUP BY PRODUCT_ID, COMBINATION_ID";
		
		Cursor cursor = db.rawQuery(qurey, null);
		
		// The count logged is the number of groups, not the number of units.
		Log.i("count", cursor.getCount()+ "");
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				getData.add(new ShoppingCartItem(cursor.getInt(cursor
						.getColumnIndex("PRODUCT_ID")), cursor.getString(cursor
						.getColumnIndex("PRODUCT_NAME")),cursor.getFloat(cursor
								.getColumnIndex("Price")),cursor.getString(cursor
						.getColumnIndex("DESCRIPTION")), cursor.getString(cursor
						.getColumnIndex("IMAGE")), cursor.getString(cursor
						.getColumnIndex("COLOR")), cursor.getInt(cursor
						.getColumnIndex("SIZE")), cursor.getInt(cursor
						.getColumnIndex("COMBINATION_ID")), cursor.getFloat(cursor
								.getColumnIndex("WEIGHT")), cursor.getInt(cursor.getColumnIndex("ID")), cursor.getInt(cursor
										.getColumnIndex("QUANTITY"))));
		}
		}
		cursor.close();
		close();
		return getData;
	}
	
	public void deleteAll(String Tablename)
    {
		open();
			try{
			     db.delete(Tablename, null, null);
				} catch(Exception e){
					Log.i("delete all", Tablename + " doest not exist");
			}
			close();
    }
	/**
	 *  Opens the Database.
	 *
	*/
	public ShoppingCartDatabase open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
    }

    /**
     * Closes the Database.
    */
    public void close() {
    	DBHelper.close();
    	
    }

    public boolean isExist(String TableName) {
		boolean state = false;
		try{
			open();
			
			String queryString = "";
			Cursor cursor = db.query(TableName, null, queryString, null, null, null, "");
			
			if (cursor.getCount() > 0) {
				state = true;
			} else {
				state = false;
			}
			// close() is reached only when the query succeeds; an exception skips it.
			close();			
			
		} catch(Exception e){
			Log.e("Sqlite Error", "Table " + TableName + " does not exist.");
		}
		
		return state;
	}

	public int noOfElements(String TableName) {
		// This starts at 0, so a failed query reports an empty table.
		int count = 0;
		try{
			open();
			
			String queryString = "";
			Cursor cursor = db.query(TableName, null, queryString, null,
					null, null, "");
			count = cursor.getCount();
			cursor.close();
		}
		catch(Exception e){
			Log.e("Sqlite Error", "Table " + TableName + " does not exist.");
		}
		return count;
	}
	
	public int getcount(int id, int combination_id) {
		int count = 0;
		try{
			open();
			
			// Both ints are written straight into the SQL text, so no selection arguments are
			// needed.
			String queryString = "PRODUCT_ID = " + id + " AND COMBINATION_ID = " + combination_id;
			Cursor cursor = db.query("SHOPPINGCART", null, queryString, null,
					null, null, null);
			// The row count is the number of units of this product and combination in the cart.
			count = cursor.getCount();
			cursor.close();
			close();
		}
		catch(Exception e){
			Log.e("Sqlite Error", "Table SHOPPINGCART does not exist.");
		}
		return count;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		 public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		 }
			
		@Override
		 public void onOpen(SQLiteDatabase db) {
			// This reruns CREATE TABLE IF NOT EXISTS on each open, because onCreate does not run
			// when ImagesDatabase created the database file at this version.
			onCreate(db);
		 }
		
		@Override
		 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Like the images helper, this creates the table on upgrade unless SHOPPINGCART is
			// already there.
			db.execSQL(CREATE_TABLE);
		}
	}

	public ArrayList<SummaryProductItem> getSummary() {
		// The method returns null, not an empty list, when the cart has no rows.
		ArrayList<SummaryProductItem> summaryList = null;
		open();
		// Grouping here is by name, color, size and unit price rather than by combination, and
		// QUANTITY counts the units in each group.
		String qurey = "SELECT PRODUCT_ID, COLOR, SIZE, PRODUCT_NAME,COUNT(PRODUCT_ID) AS QUANTITY, Price " +
				"FROM SHOPPINGCART GROUP BY PRODUCT_ID, COLOR, SIZE, PRODUCT_NAME, Price ORDER BY PRODUCT_NAME";		
		Cursor cursor = db.rawQuery(qurey, null);
		if (cursor.getCount() > 0) {
			summaryList = new ArrayList<SummaryProductItem>();
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("PRODUCT_NAME")); 				
				int size = cursor.getInt(cursor.getColumnIndex("SIZE"));			
				String color = cursor.getString(cursor.getColumnIndex("COLOR"));
				int quantity = cursor.getInt(cursor.getColumnIndex("QUANTITY")); 
				// The line price is quantity times unit price; for example, 3 units at 2.5 give
				// 7.5.
				float price = quantity * cursor.getFloat(cursor.getColumnIndex("Price"));				
				// Color red with size 42 gives "red/42", while a size of 0 or less gives just
				// "red".
				String color_size = color + (size>0?"/"+size:"");

				summaryList.add(new SummaryProductItem(name, color_size, quantity, price));
			}
		}
		cursor.close();
		close();
		
		
		return summaryList;
	}

	public void deleteItemfromShoppingCart(int combination_id, int id) {
		open();
		// This removes a single unit, the lowest-ID and so oldest matching row. When nothing
		// matches, MIN is NULL and no row is deleted. Note that combination_id is the first
		// parameter and the product id the second.
		String deletequery = "DELETE FROM SHOPPINGCART WHERE ID = " +
				"(SELECT MIN(ID) FROM SHOPPINGCART WHERE PRODUCT_ID = " + id + " AND COMBINATION_ID = " + combination_id + ");";
		Log.i("query",deletequery);
		db.execSQL(deletequery);
		
		close();
	}

}
