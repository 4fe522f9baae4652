/*
 * Stores bitmap thumbnails as PNG blobs in the storedImages table, with the image url as the Name,
 * and reads them back as Image objects. setImage checks for a row with that name first; if one
 * exists, it deletes it and calls itself again so the insert path runs once the name is free. Each
 * public operation calls open() itself to get the writable database from the helper, and close()
 * shuts that database through the helper. The helper runs CREATE TABLE IF NOT EXISTS on every
 * open, so the table exists even when the shared MAMATIDATABASE file was first created by another
 * helper with the same name and version.
 */
package uk.co.dalrolia.mamati.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import uk.co.dalrolia.mamati.variables.Image;

public class ImagesDatabase {

	public static final String DATABASE_NAME = "MAMATIDATABASE";
	public static final int DATABASE_VERSION = 3;


	/**
	 * Name has no uniqueness constraint, so setImage keeps one row per name by deleting any
	 * existing row before it inserts.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS storedImages (Name TEXT, Image BLOB)";
	
	private SQLiteDatabase db;
	private final Context context;
	
	private DatabaseHelper DBHelper;
	
    public ImagesDatabase(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
	

	public void setImage(Image image) {
		// When a row exists, it is deleted and setImage runs again, and that call then takes the
		// insert path; if the delete removes no row, the image is not stored.
		if (!ifExistinDatabase(image.url)) {
			byte[] b = getBytesFromBitmap(image.thumb);
			// b is null only when compress threw an IOException; nothing is inserted then, but
			// close() still runs.
			if (b != null) {
				try {
					open();
					ContentValues data = new ContentValues();
					data.put("Name", image.url);
					data.put("Image", b);
					// insertOrThrow throws on a failed insert instead of returning -1, so a
					// failure is caught below and logged with the url.
					db.insertOrThrow("storedImages", null, data);
				} catch (Exception e) {
					Log.e("url", image.url);
				}
			}
			close();
		} else {
			if (deleteImage(image.url)) {
				setImage(image);
			}
		}

	}

	private byte[] getBytesFromBitmap(Bitmap bm) {
		byte[] b = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 is ignored and the stored bytes decode
			// back to the same pixels.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			b = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	private Bitmap getBitmapFromBytes(byte[] b) {
		Bitmap mBitmap = null;
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(b);

			// decodeStream returns null for bytes it cannot decode, so a caller can receive an
			// Image whose thumb is null.
			mBitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			Log.e("Images Saving", "Error occured while converting");
		}
		return mBitmap;

	}

	public boolean ifExistinDatabase(String url) {
		boolean exist;
		String where = "Name = ?";

		open();
		Cursor cursor = db.query("storedImages", null, where, new String[] { String.valueOf(url) }, null, null,
				null);
		
		// Any number of matching rows, duplicates included, gives true.
		if (cursor.getCount() > 0) {
			exist = true;
		} else {
			exist = false;
		}
		cursor.close();
		return exist;
	}

	public boolean deleteImage(String url) {
		int status = 0;
		try {
			open();
			String where = "Name = ?";
			status = db.delete("storedImages", where, new String[] { String.valueOf(url) });

		}
		catch (Exception e) {
			Log.e("failed to delete", url);
		}
		// status is the number of rows deleted, so one or more gives true; it stays 0, giving
		// false, when the delete threw.
		return status == 0 ? false : true;
	}

	public Image getImage(String url) {
		Image getData = null;
		String where = "Name = ?";
		try {
			open();
			Cursor cursor = db.query("storedImages", null, where, new String[] { String.valueOf(url) }, null,
					null, null);

			// getData stays null when no row matches or the query throws, so callers cannot tell a
			// missing image from an error.
			if (cursor.getCount() > 0) {
				getData = new Image();
				// If several rows share the name, the last row read overwrites the earlier ones.
				while (cursor.moveToNext()) {
					getData.url = cursor.getString(cursor
							.getColumnIndex("Name"));

					getData.thumb = (getBitmapFromBytes(cursor.getBlob(cursor
							.getColumnIndex("Image"))));
				}
			}
			cursor.close();
			close();
		} catch (Exception e) {
			Log.e("Image database ", url + " not found");
		}
		return getData;
	}
	
	public void deleteAll(String Tablename)
    {
    	open();
    	try{
     		 // Tablename goes straight into the delete, so a missing table throws, and that is
     		 // logged at info level.
     		 db.delete(Tablename, null, null);
			} catch(Exception e){
				Log.i("delete all", Tablename + " doest not exist");
		}
    }
	/**
	 *  Opens the Database.
	 * 
	*/
	
	public ImagesDatabase open() throws SQLException {
		// getWritableDatabase creates or upgrades the database when needed and then calls onOpen,
		// so storedImages exists before any query here.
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
			// An empty selection and order string select every row in no set order; the result is
			// only counted.
			Cursor cursor = db.query(TableName, null, queryString, null, null, null, "");
			
			if (cursor.getCount() > 0) {
				state = true;
			} else {
				state = false;
			}			
		} catch(Exception e){
			Log.e("Sqlite Error", "Table " + TableName + " does not exist.");
		}
		
		return state;		
	}
    
	public int noOfElements(String TableName) {
		// -1 tells the caller the query threw, for example on a missing table.
		int count = -1;
		try{
			open();
			
			String queryString = "";
			Cursor cursor = db.query(TableName, null, queryString, null, null, null, "");
			count = cursor.getCount();
		}
		catch(Exception e){
			Log.e("Sqlite Error", "Table " + TableName + " does not exist.");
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
			// onCreate is skipped when the file already exists at this version, so rerunning it
			// here creates storedImages in a database the shopping cart helper made first.
			onCreate(db);
		 }
		
		@Override
		 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Creates storedImages on every upgrade unless it is already there.
			db.execSQL(CREATE_TABLE);
		}
	}
}
