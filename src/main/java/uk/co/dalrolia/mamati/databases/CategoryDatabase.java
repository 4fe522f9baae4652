/*
 * Stores a two-level category tree in CATEGORIES as one parent-to-child row per link, and also
 * writes favourites with their colours into the same MAMATIDATABASE file. The helper runs all five
 * CREATE TABLE IF NOT EXISTS statements on create, on every open and on upgrade. Most public
 * methods open the helper, do their work and close it. getSubcategoryNamesforId and
 * getSubcategoryIdsforId instead use the db that getCategoryforId has already opened.
 * getCategoryforId turns each child of a parent into a Category carrying that child's own child
 * names and ids.
 */
package uk.co.dalrolia.mamati.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.variables.Category;
import uk.co.dalrolia.mamati.variables.ColorSet;
import uk.co.dalrolia.mamati.variables.DataBase_Category;
import uk.co.dalrolia.mamati.variables.Favourite;

public class CategoryDatabase{
	/**
	 * No key or unique constraint: a parent with three children is three rows, and inserting the
	 * same link twice stores it twice.
	 */
	private static final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + "CATEGORIES" + " (CATEGORY_ID  INTEGER , CATEGORY_CHILD_NAME TEXT, CATEGORY_CHILD_ID INTEGER" +");";
	/**
	 * Same columns as FavouritesDatabase's FAVOURITES; COLOR and SIZE are left null by this
	 * class's setFavourites methods.
	 */
	private static final String CREATE_TABLE1 =
			"CREATE TABLE IF NOT EXISTS " + "FAVOURITES" + " (ID  INTEGER , Name TEXT,Description TEXT, Price FLOAT,IMAGE TEXT, COLOR TEXT, SIZE INTEGER" +");";
	private static final String CREATE_TABLE2 =
			"CREATE TABLE IF NOT EXISTS " + "COLORS" + " (ID  INTEGER , COLOR TEXT,COLORCODE INTEGER" +");";
	private static final String CREATE_TABLE3 =
			"CREATE TABLE IF NOT EXISTS " + "SHOPPINGCART" + " (ID  INTEGER ,PRODUCT_ID INTEGER, PRODUCT_NAME TEXT,DESCRIPTION TEXT, Price FLOAT,WEIGHT INTEGER, QUANTITY INTEGER,IMAGE TEXT, COLOR TEXT, SIZE INTEGER, COMBINATION_ID INTEGER" +");";
	private static final String CREATE_TABLE4 =
			"CREATE TABLE IF NOT EXISTS " + "storedImages" + " (Name TEXT, Image BLOB" +")";
	/**
	 * Shares name and version with FavouritesDatabase; each helper creates its missing tables on
	 * every open, whichever helper created the file.
	 */
	public static final String DATABASE_NAME = "MAMATIDATABASE";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files.
	 */
	public static final int DATABASE_VERSION = 3;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_TABLE1);
			db.execSQL(CREATE_TABLE2);
			db.execSQL(CREATE_TABLE3);
			db.execSQL(CREATE_TABLE4);
		}
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			// IF NOT EXISTS makes each statement a no-op for tables already present, so rows
			// survive every open.
			onCreate(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion)
		{		
			// Runs the same CREATE statements as onCreate without dropping anything first; tables
			// already there are kept.
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_TABLE1);
			db.execSQL(CREATE_TABLE2);
			db.execSQL(CREATE_TABLE3);
			db.execSQL(CREATE_TABLE4);
		}
	}
	public CategoryDatabase(Context ctx) 
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	/**
	 * Appends one row per entry with no de-duplication or transaction; insertOrThrow throws
	 * SQLException on a failed insert, leaving earlier rows stored.
	 */
	public void setCategories(ArrayList<DataBase_Category> db_categories_list)
	{
		open();
		for(int i=0;i<db_categories_list.size();i++)
		{

			ContentValues data = new ContentValues();
			data.put("CATEGORY_ID", db_categories_list.get(i).cat_id);
			data.put("CATEGORY_CHILD_NAME", db_categories_list.get(i).cat_name);
			data.put("CATEGORY_CHILD_ID", db_categories_list.get(i).subcat_id);
			db.insertOrThrow("CATEGORIES", null, data);
		}
		close();
	}
	/**
	 * Example: with rows (2,"Tops",10) and (10,"Shirts",11), getCategoryforId(2) gives Category
	 * "Tops", 10, ["Shirts"], [11], plus the fixed Accessories entry. A parent with no rows yields
	 * an empty list, except for id 2.
	 */
	public  ArrayList<Category> getCategoryforId(int id)
	{
		Log.i("id",""+id);
		ArrayList<Category> category_list = new ArrayList<Category>();
		open();
		String []SELECT={"CATEGORY_CHILD_ID","CATEGORY_CHILD_NAME"};
		String whereclasuse="CATEGORY_ID = "+id;
		Cursor c = db.query("CATEGORIES",SELECT , whereclasuse, null, null,null, "CATEGORY_CHILD_ID");
		Log.i("Notification : Notificaiton Retrived",String.valueOf(c.getCount()));
		if(c.getCount()>0){
			category_list = new ArrayList<Category>();
			while(c.moveToNext()){
				// Each child costs two more queries on the still-open db, so close must not happen
				// until the loop ends.
				category_list.add(new Category(c.getString(c.getColumnIndex("CATEGORY_CHILD_NAME")),c.getInt(c.getColumnIndex("CATEGORY_CHILD_ID")), getSubcategoryNamesforId(c.getInt(c.getColumnIndex("CATEGORY_CHILD_ID"))),getSubcategoryIdsforId(c.getInt(c.getColumnIndex("CATEGORY_CHILD_ID")))));
			}
		}
		c.close();
		close();
		// category 2 always gets a fixed "Accessories" entry (id 38) without subcategories
		if(id==2)
		{
			ArrayList<String> subList = new ArrayList<String>();
			ArrayList<Integer> key = new ArrayList<Integer>();
			category_list.add(new Category("Accessories",38, subList, key));
		}
		return category_list;

	}
	/**
	 * Precondition: db must already be open; the method neither opens nor closes it. Both
	 * subcategory helpers sort by CATEGORY_CHILD_ID, so index i in the names list and in the ids
	 * list describe the same child when child ids are distinct.
	 */
	public  ArrayList<String> getSubcategoryNamesforId(int id)
	{

		ArrayList<String> category_list = new ArrayList<String>();
		String []SELECT={"CATEGORY_CHILD_NAME"};
		String whereclasuse="CATEGORY_ID = "+id;
		Cursor c = db.query("CATEGORIES",SELECT , whereclasuse, null, null,null, "CATEGORY_CHILD_ID");
		if(c.getCount()>0){		
			while(c.moveToNext()){
				category_list.add(c.getString(c.getColumnIndex("CATEGORY_CHILD_NAME")));
			}
		}
		c.close();
		return category_list;

	}
	public  ArrayList<Integer> getSubcategoryIdsforId(int id)
	{

		ArrayList<Integer> category_list = new ArrayList<Integer>();
		String []SELECT={"CATEGORY_CHILD_ID"};
		String whereclasuse="CATEGORY_ID = "+id;
		Cursor c = db.query("CATEGORIES",SELECT , whereclasuse, null, null,null, "CATEGORY_CHILD_ID");
		if(c.getCount()>0){		
			while(c.moveToNext()){
				category_list.add(c.getInt(c.getColumnIndex("CATEGORY_CHILD_ID")));
			}
		}
		c.close();
		return category_list;

	}
	/**
	 * The table name is concatenated directly; an unknown table makes delete throw, since nothing
	 * here catches it.
	 */
	public void deleteAll(String Tablename)
	{
		open();
		db.delete(Tablename,null,null);
		close();
	}
	/**
	 * Replaces db with the helper's writable database and returns this, so calls can be chained.
	 */
	public CategoryDatabase open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}
	/**
	 * Closes the helper's database; the db field still references it, so it must be reopened
	 * before use.
	 */
	public void close() 
	{
		DBHelper.close();
	}
	/**
	 * Unlike FavouritesDatabase, there is no existence check: each call adds a FAVOURITES row plus
	 * one COLORS row per ColorSet, all sharing the same ID.
	 */
	public void setFavourites(Favourite favourite)
	{
		open();
		ContentValues data = new ContentValues();
		data.put("ID", favourite.id);
		data.put("Name", favourite.name);
		data.put("Description", favourite.description);
		data.put("Price", favourite.price);
		data.put("IMAGE", favourite.imgUrl);
		db.insertOrThrow("FAVOURITES", null, data);
		for(int i=0;i<favourite.colors.size();i++)
		{
			ContentValues data1 = new ContentValues();
			data1.put("ID", favourite.id);
			data1.put("COLOR",favourite.colors.get(i).name);
			data1.put("COLORCODE",favourite.colors.get(i).value);
			db.insertOrThrow("COLORS", null, data1);
		}
		close();
	}
	/**
	 * Description receives the name value, and price may be null because it is a boxed Float.
	 */
	public void setFavourites(int id,String url,String name,Float price,ArrayList<ColorSet> colors)
	{
		open();
		ContentValues data = new ContentValues();
		data.put("ID", id);
		data.put("Name", name);
		data.put("Description", name);
		data.put("Price", price);
		data.put("IMAGE", url);
		db.insertOrThrow("FAVOURITES", null, data);
		for(int i=0;i<colors.size();i++)
		{
			ContentValues data1 = new ContentValues();
			data1.put("ID", id);
			data1.put("COLOR",colors.get(i).name);
			data1.put("COLORCODE",colors.get(i).value);
			db.insertOrThrow("COLORS", null, data1);
		}
		close();
	}
	/**
	 * True only when the table exists and holds at least one row; an existing empty table also
	 * gives false. A failed query, such as one on a missing table, is logged and returns false.
	 */
	public boolean isExist(String TableName)
	{
		boolean state;
		try
		{	
			open();
			Cursor c = db.query(TableName, null, null, null, null, null,"");
			if(c.getCount()>0)
				state=true;
			else
				state=false;
			close();
		}
		catch(Exception er)
		{
			Log.e("Sqlite Error","Table "+TableName+" does not exist.");
			state=false;
		}
		return state;
	}
	/**
	 * Returns the row count (0 for an empty table) or -1 when the query fails.
	 */
	public int noOfElements(String TableName)
	{
		int num;
		try
		{	
			open();
			Cursor c = db.query(TableName, null, null, null, null, null,"");
			num =c.getCount();
			close();
		}
		catch(Exception er)
		{
			Log.e("Sqlite Error","Table "+TableName+" does not exist.");
			num=-1;
		}
		return num;
	}
}
