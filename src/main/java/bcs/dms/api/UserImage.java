package bcs.dms.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bcs.dms.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A User's picture, downloaded on demand and cached locally as an internal image.
 */
public class UserImage 
{
    /**
     * Sizes that can be requested for a picture
     */
	public static final int //sizes
    	X            = 1,
        TINY         = 2,
        SMALL        = 3,
        LARGE        = 4;
    /**
     * The path within the storage where the images are to be stored.
     */
	private static final String FILEPATH = "/userpics";
	/**
	 * The ApplicationContext - used for IO activities
	 */
	private static Context context = null;
	/**
	 * The path of the application within the file structure
	 */
	private static String CONTEXTPATH = "";
	/**
	 * The owning User
	 */
	private User user = null;
	public UserImage(int useless){}
	public UserImage(User user)
	{
		this.user = user;
	}
	/**
	 * Gets the image, from the local cache if stored, otherwise from the server
	 * @param c the Context used for IO
	 * @param size the size of the image -- use the static size constants
	 * @return the image, or null if it could not be loaded
	 */
	public Bitmap getBitmap(Context c, int size)
	{
		// The Context and files path are held statically only for this call, so getFilename, getDb
		// and deleteImage can reach them; they are cleared again before returning.
		context = c;
		// Without a files directory CONTEXTPATH keeps its previous value, which starts as "", so
		// paths fall back to "/userpics" plus the name.
		if (context != null && context.getFilesDir() != null)
		{
		    CONTEXTPATH = c.getFilesDir().getAbsolutePath();
		}
		Bitmap img;
		String name = user.getPicture(sizeToString(size));
		// The picture name doubles as the cache file name and the database key, so the same user
		// and size always map to the same file.
		if ((img = loadSaved(name)) != null)
		{
			context = null;
			return img;
		} else
		{
			img = fromUrl(user.getPicture(sizeToString(size)));
			// The image is cached only when a files directory exists; otherwise it is returned but
			// never stored.
			if(img != null && context != null && context.getFilesDir() != null)
			{
				save(img, name);
			}
			context = null;
			return img;
		}
	}
	/**
	 * @param size an integer that means the size -- use the static size constants
	 * @return a String representation pulled from the API spec.
	 */
	public static String sizeToString(int size)
	{
		switch (size)
		{
			case X: return "x";
			case TINY: return "tiny";
			case SMALL: return "small";
			// Any unknown size, including LARGE, falls through to "large".
			default: return "large";
		}
	}
	/**
	 * Gets the location that the file should be saved at
	 * @param c the application Context for IO stuff
	 * @param path the string of the file
	 * @return a String of the full path to be passed to a File Object
	 */
	private static String getFilename(Context c, String path) {
	    // The name is appended directly, so it is expected to begin with a separator, e.g.
	    // "/a.jpg" gives "<files>/userpics/a.jpg".
	    return CONTEXTPATH + FILEPATH + path;
	}
	private static UserImageDbHelper getDb()
	{
		// A fresh helper is built for each use; each caller closes the database it opens.
		return new UserImageDbHelper(context);
	}
	/**
	 * Deletes a cached image file if it exists
	 * @param filename the file to be deleted
	 */
	protected static void deleteImage(String filename)
	{
		File f = new File(getFilename(context,filename));
	    if(f.exists()){
	    	f.delete();
	    }
	}
	/**
	 * Creates a file from Bitmap and stores it to the internal memory
	 * @param bmp -- the bitmap representation
	 * @param name the name of the file
	 * @return a File object pointing to the File that was created
	 */
	protected static File createImage(Bitmap bmp, String name)
	{
	    File f = new File(getFilename(context, name));
	    // Creates the userpics directory on first save so the stream can be opened.
	    f.getParentFile().mkdirs();
	    try
	    {
		    FileOutputStream out = new FileOutputStream(f);
		    Log.v("Found File", out.getFD().valid()?"yup":"invalid descriptor");
		    // Stored as JPEG at quality 100 whatever the source format; a failure is only printed,
		    // and the File is still returned, so its length may be 0.
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    out.close();
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return f;
	}
	/**
	 * Downloads the whole image into memory before decoding it
	 * @param _file the path of the image relative to the image server
	 * @return a bitmap load from a URL
	 */
	protected static Bitmap fromUrl(String _file)
	{
		Bitmap bitMap = null; 
	  InputStream in = null; 
	  BufferedOutputStream out = null; 
	  String file = Globals.getImageUrl();
	  file += _file;  
	    
	  try 
	  { 
	    in = new BufferedInputStream(new URL(file).openStream()); 
	    // The whole response is buffered in memory before decoding, so decodeByteArray sees a
	    // complete image.
	    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream(); 
	    out = new BufferedOutputStream(dataStream); 
	    byte[] data; 
	    byte[] buffer = new byte[1024]; 
	    int len; 
	    while ((len = in.read(buffer)) != -1) 
	    { 
	      out.write(buffer, 0, len); 
	    } 
	    out.flush(); 
	    data = dataStream.toByteArray(); 

	    BitmapFactory.Options options = new BitmapFactory.Options(); 
	    // decodeByteArray returns null for data it cannot decode, which the caller treats as a
	    // failed load.
	    bitMap = BitmapFactory.decodeByteArray(data, 0, data.length,options); 
	  } 
	  catch (IOException ioe) 
	  { 
	    Log.e("TAG", "Could not load Bitmap from: " + file); 
	  } 
	  // Streams are closed outside the try so they are released whether or not reading failed.
	  if (in != null) { 
	    try { 
	      in.close(); 
	    } catch (final IOException ioe) {} 
	  } 


	  if (out != null) { 
	    try { 
	      out.close(); 
	    } catch (final IOException ioe) {} 
	  } 
	    return bitMap; 
	}
	/**
	 * Tries to load a image from storage -- returns null if no file stored locally
	 * @param name the name of the file
	 * @return the stored image, or null
	 */
	private Bitmap loadSaved(String name)
	{
		Bitmap bmp;
		File f = new File(getFilename(context, name));
		Log.v("File name...", getFilename(context, name));
		Log.v("File Exists?!", f.exists()?"true":"false");
		if (!f.exists())
		{
			bmp = null;
		}else
		{
			// Each cache hit refreshes the access time, which keeps recently viewed images out of
			// eviction.
			getDb().accessedImage(name, f.length());
			bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		return bmp;
	}
	/**
	 * Saves an image to the local cache
	 * @param bmp the image
	 * @param name the name of the file
	 */
	private void save(Bitmap bmp, String name)
	{
		File f = createImage(bmp, name);
		getDb().accessedImage(name, f.length());
	}
	/**
	 * DB helper to maintain the size of the Image Cache.  Least recently accessed
	 * images are deleted once the cache grows too large.
	 */
	public static class UserImageDbHelper extends SQLiteOpenHelper
	{
		public static final int DATABASE_VERSION = 1;
	    public static final String DATABASE_NAME = "FeedReader.db";
	    /**
	     * Sizes are compared in bytes as floats; 100000000 bytes is about 100 MB.
	     */
	    private static final float MAX_SIZE = 100000000;//100mb
	    private static final String TABLE_NAME = "UserImageCache";
	    private static final String _ID      = "id",
	    		FILENAME = "filename",
	    		FILESIZE = "size",
	    		ACCESSED = "last_accessed";
	    
	    private static final String SQL_CREATE_ENTRIES = 
	    	    "CREATE TABLE " + TABLE_NAME + " (" +
	    	    _ID + " INTEGER PRIMARY KEY," + FILENAME + " TEXT," +
	    			FILESIZE + " REAL," + ACCESSED + " DATE )";

	    private static final String SQL_DELETE_ENTRIES =
	    		    "DROP TABLE IF EXISTS " + TABLE_NAME;
	    private static final String SEARCH_TERMS = FILENAME+"=?";
	    private static final String SEARCH_SORT = ACCESSED + " ASC";
	    private static final String[] SEARCH_RESULTS = {FILENAME,FILESIZE};
	    public UserImageDbHelper(Context context) 
	    {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    @Override
	    public void onCreate(SQLiteDatabase db) 
	    {
	        db.execSQL(SQL_CREATE_ENTRIES);
	    }
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	        // This database is only a cache for online data, so its upgrade policy is
	        // to simply to discard the data and start over
	        db.execSQL(SQL_DELETE_ENTRIES);
	        onCreate(db);
	    }
	    @Override
	    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        onUpgrade(db, oldVersion, newVersion);
	    }
	    /**
	     * Saves an accessed image
	     * @param filename the name of the file
	     * @param filesize the size of the file
	     */
	    public void accessedImage(String filename, float filesize)
	    {
	    	if (filename == null)
	    	{
	    		return;
	    	}
	    	// Room is made before the new size is recorded, so the file being recorded can itself
	    	// be evicted if it is the oldest entry.
	    	maintainSize(filesize);
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	String[] where = {filename};
	    	Cursor c = db.query(
				TABLE_NAME,  // The table to query
				SEARCH_RESULTS,                               // The columns to return
				SEARCH_TERMS,                                 // The columns for the WHERE clause
				where                            ,                             // The values for the WHERE clause
				null,                               // don't group the rows
				null,                               // don't filter by row groups
				SEARCH_SORT                                 // The sort order
			  );
	    	ContentValues values = new ContentValues();
	    	values.put(FILENAME, filename);
	    	values.put(FILESIZE, filesize);
	    	values.put(ACCESSED, System.currentTimeMillis()/1000);
	    	// One row per file name: an existing row is updated, otherwise a new one is inserted.
	    	if (c.getCount() == 0)
	    	{
	    		db.insert(TABLE_NAME, null, values);
	    	}else
	    	{
	    		db.update(TABLE_NAME, values, SEARCH_TERMS, where);
	    	}
	    	c.close();
	    	db.close();
	    }
	    /**
	     * This maintains the maximum size of the Cache (100Mb)
	     * @param increase the size about to be added
	     */
	    private void maintainSize(float increase)
	    {
	    	SQLiteDatabase db;
	    	Cursor cursor;
	    	try{
	    		db = this.getWritableDatabase();
	    		if (db == null)
	    		{
	    			return;
	    		}
	    		cursor = db.rawQuery("SELECT SUM("+FILESIZE+") FROM "+TABLE_NAME, null);
	    	} catch (Exception e)
	    	{
	    		return;
	    	}
	    	if (!cursor.moveToFirst())
	        {
	    		cursor.close();
	    		db.close();
	        }else
	        {
	        	// SUM over an empty table is NULL, which getFloat reads as 0.
	        	float beginningSize = cursor.getFloat(0);
	        	cursor.close();
	        	Cursor c = db.query(
	    				TABLE_NAME,  // The table to query
	    				SEARCH_RESULTS,                               // The columns to return
	    				null,                                 // The columns for the WHERE clause
	    				null                             ,                             // The values for the WHERE clause
	    				null,                               // don't group the rows
	    				null,                               // don't filter by row groups
	    				SEARCH_SORT                                 // The sort order
	    			  );
	        	if (c.moveToFirst())
	        	{
		        	// Rows are evicted oldest first until the total plus the incoming size fits,
		        	// e.g. 99 MB stored plus 2 MB incoming removes entries until at most 98 MB
		        	// remains; the loop stops if the rows run out.
		        	while ((beginningSize + increase) > MAX_SIZE)
		        	{
		        		beginningSize -= c.getFloat(1);
		        		String[] del = {c.getString(0)}; 
		        		// The file and its row are removed together so the tracked total matches
		        		// the files on disk.
		        		UserImage.deleteImage(c.getString(0));
		        		db.delete(TABLE_NAME, FILENAME+"=?", del);
		        		if (!c.moveToNext())
		        		{
		        			break;
		        		}
		        	}
		        	c.close();
		        	db.close();
	        	}else
	        	{
	        		c.close();
	        		db.close();
	        	}
	        }
	    }
	}
}
