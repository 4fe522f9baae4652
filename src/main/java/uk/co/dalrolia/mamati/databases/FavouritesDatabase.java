/*
 * Keeps favourite products in FAVOURITES, with one COLORS row per available colour sharing the
 * favourite's ID, inside the MAMATIDATABASE file also used by CategoryDatabase. Both setFavourites
 * variants first call ifExistinDatabase and, when the ID is already stored, show an "Already
 * exist" toast instead of inserting. getFavourites rebuilds each Favourite by querying COLORS for
 * its ID. Every public method opens the helper and closes it before returning.
 */
package uk.co.dalrolia.mamati.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.variables.ColorSet;
import uk.co.dalrolia.mamati.variables.Favourite;

public class FavouritesDatabase{
	/**
	 * ID has no unique constraint; ifExistinDatabase is the only guard against duplicates.
	 */
	private static final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + "FAVOURITES" + " (ID  INTEGER , Name TEXT,Description TEXT, Price FLOAT,IMAGE TEXT , COLOR TEXT, SIZE INTEGER" +");";
	private static final String CREATE_TABLE2 =
			"CREATE TABLE IF NOT EXISTS " + "COLORS" + " (ID  INTEGER , COLOR TEXT,COLORCODE INTEGER" +");";
	/**
	 * Both values must stay equal to CategoryDatabase's, because SQLiteOpenHelper by default fails
	 * to open a file whose version is higher than its own.
	 */
	public static final String DATABASE_NAME = "MAMATIDATABASE";
	public static final int DATABASE_VERSION = 3;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	/**
	 * Shares the file and version with CategoryDatabase; FAVOURITES and COLORS are created on
	 * every open when missing, whichever helper created the file.
	 */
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
			db.execSQL(CREATE_TABLE2);
		}
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			onCreate(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion)
		{		
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_TABLE2);
		}
	}
	public FavouritesDatabase(Context ctx) 
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	/**
	 * ifExistinDatabase opens and closes the database itself, so it runs before open() here. The
	 * toast needs a thread with a Looper, normally the UI thread.
	 */
	public void setFavourites(Favourite favourite)
	{
		if(!ifExistinDatabase(favourite.id))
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
		else
			Toast.makeText(context, "Already exist", Toast.LENGTH_SHORT).show();
	}	
	/**
	 * Opens and closes on its own, so it must not be called while another method holds the
	 * database open and expects it to stay open.
	 */
	public boolean ifExistinDatabase(int id)
	{
		boolean exist;
		open();
		Cursor c = db.query("FAVOURITES", null, "ID = "+id, null, null, null, "ID");
		if(c.getCount()>0)
		{
			exist=true;
		}
		else
		{
			exist=false;
		}
		c.close();
		close();
		return exist;
	}
	/**
	 * Deletes the favourite and all of its colour rows; the return value is false in every case.
	 */
	public boolean deleteFavourite(int id)
	{
		open();
		db.delete("FAVOURITES", "ID ="+id, null);
		db.delete("COLORS", "ID ="+id, null);
		close();
		return false;
	}
	/**
	 * The only insert path that fills COLOR and SIZE; Description takes details.
	 */
	public void setFavourites(int id,String url,String name,String Color,int size,String details,Float price,ArrayList<ColorSet> colors)
	{
		if(!ifExistinDatabase(id))
		{
			open();
			ContentValues data = new ContentValues();
			data.put("ID", id);
			data.put("Name", name);
			data.put("Description", details);
			data.put("Price", price);
			data.put("IMAGE", url);
			data.put("COLOR", Color);
			data.put("SIZE", size);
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
		else
		{
			Toast.makeText(context, "Already exist", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Example: favourite 5 with colours Red and Blue yields one Favourite whose colour list has
	 * two entries. Rows are ordered by ID, and an empty table gives an empty list.
	 */
	public  ArrayList<Favourite> getFavourites()
	{
		ArrayList<Favourite> fav_list = new ArrayList<Favourite>();
		open();
		Cursor c = db.query("FAVOURITES", null, null, null, null,null, "ID");
		if(c.getCount()>0){
			fav_list = new ArrayList<Favourite>();
			while(c.moveToNext()){
				ArrayList<uk.co.dalrolia.mamati.variables.Color> colors_list = new ArrayList<uk.co.dalrolia.mamati.variables.Color>();
				String whereclasuse="ID = "+c.getInt(c.getColumnIndex("ID"));
				Cursor colorscursor = db.query("COLORS", null, whereclasuse, null, null,null, "ID");
				if(colorscursor.getCount()>0){		
					while(colorscursor.moveToNext()){

						colors_list.add(new uk.co.dalrolia.mamati.variables.Color(colorscursor.getString(colorscursor.getColumnIndex("COLOR")),colorscursor.getInt(colorscursor.getColumnIndex("COLORCODE"))));               
					}
				}
				colorscursor.close();
				fav_list.add(new Favourite(c.getString(c.getColumnIndex("Name")), c.getString(c.getColumnIndex("Description")), c.getInt(c.getColumnIndex("ID")), c.getFloat(c.getColumnIndex("Price")), c.getString(c.getColumnIndex("IMAGE")),colors_list,c.getString(c.getColumnIndex("COLOR")),c.getInt(c.getColumnIndex("SIZE"))));
			}
		}
		c.close();
		close();
		return fav_list;
	}
	/**
	 * Returns the IDs in ascending order, with the array length equal to the FAVOURITES row count;
	 * it returns null, not an empty array, when there are none.
	 */
	public  int[] getFavouritesIds()
	{
		int [] idsarray = null;
		int i=0;
		open();
		Cursor c = db.query("FAVOURITES", null, null, null, null,null, "ID");
		if(c.getCount()>0){
			idsarray = new int[c.getCount()];
			while(c.moveToNext()){
				ArrayList<uk.co.dalrolia.mamati.variables.Color> colors_list = new ArrayList<uk.co.dalrolia.mamati.variables.Color>();
				String whereclasuse="ID = "+c.getInt(c.getColumnIndex("ID"));
				Cursor colorscursor = db.query("COLORS", null, whereclasuse, null, null,null, "ID");
				if(colorscursor.getCount()>0){		
					while(colorscursor.moveToNext()){
						colors_list.add(new uk.co.dalrolia.mamati.variables.Color(colorscursor.getString(colorscursor.getColumnIndex("COLOR")),colorscursor.getInt(colorscursor.getColumnIndex("COLORCODE"))));               
					}
				}
				colorscursor.close();
				idsarray[i]=c.getInt(c.getColumnIndex("ID"));
				i++;
			}
		}
		c.close();
		close();
		return idsarray;
	}

	/**
	 * Unlike CategoryDatabase.deleteAll, a failure such as a missing table is caught and logged.
	 */
	public void deleteAll(String Tablename)
	{
		open();
		try
		{
			db.delete(Tablename,null,null);
		}
		catch(Exception er){
			Log.i("delete all",Tablename+" doest not exist");
		}
		close();
	}
	public FavouritesDatabase open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}
	public void close() 
	{
		DBHelper.close();
	}
	/**
	 * False both for a missing table and for an existing table with no rows.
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
	 * Returns 0 for an empty table and -1 when the query throws.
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
