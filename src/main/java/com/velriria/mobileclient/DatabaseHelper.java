package com.velriria.mobileclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Singleton around the local database file. initInstance must run first, because it sets the
 * static name and path that every other method uses.
 */
public class DatabaseHelper {

    private final String TAG = "DatabaseHelper";

    ////////////////////////////////////////////////////////////////////////////////////////
    // region Properties
    //private global and static properties

    private final Context _context;                    //The Android Context to the running application
    private static DatabaseHelper _instance;            //Self-reference (singleton design pattern)
    /**
     * Stays empty until initInstance runs. renameDatabaseFile does nothing until the path has been
     * set.
     */
    private static String DB_NAME = "";               //Database file name including extension
    private static String DB_EXTENSION = "db";
    public static String DB_EXTENSION_OLD = "old";
    public static String DB_EXTENSION_CORRUPT = "corrupt";
    private static String DB_PATHNAME = "";

    private boolean _exportDb = false;

    private StringBuilder _dbk;

    private VelririaDatabase _database;

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////
    // region Initialization

    public static void initInstance(Context context){

        //most common design pattern for singletons
        if (_instance == null){

            //The static name and path are set here, before the instance is created
            DB_NAME = VelririaApplication.getSetting("databasename") + "." + DB_EXTENSION;
            // For example, databasename "main" gives <app data>/app_database/main.db, because
            // getDir prefixes the folder name with "app_".
            DB_PATHNAME = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath() + "/" + DB_NAME;

            // Only the first call creates the instance. The context passed in later calls is
            // ignored.
            _instance = new DatabaseHelper(context);
        }
    }

    public static DatabaseHelper getInstance(){
        return _instance;
    }

    private DatabaseHelper(Context context){
        _context = context;
        _dbk = new StringBuilder("<database-key>");
        _exportDb = (VelririaApplication.getSetting("exportlocaldatabase").equalsIgnoreCase("true")==true? true:false);

        //For testing only: Delete the local database so that it start with a blank, non-synched local database
        if (VelririaApplication.getSetting("deletelocaldatabase").equalsIgnoreCase("true")==true) {
            // Runs before createDatabase, so a fresh copy from the assets replaces the deleted
            // file.
            deleteDatabase(); }

        //The key is modified before it is used
        _dbk.setCharAt(0,'3');
        // Errors are only logged, and the open below is still attempted.
        try { createDatabase(); }
        catch (Exception e) { Log.e(TAG,"Error during createDatabase()", e); }

        //The config setting allows disabling encryption on local databases.
            if (VelririaApplication.getSetting("databaseencrypted").equalsIgnoreCase("true") == true) {
                this._database = VelririaDatabase.openDatabase(context, DB_PATHNAME, _dbk.toString(), null, 0);
            } else this._database = VelririaDatabase.openDatabase(context, DB_PATHNAME, null, 0);
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////
    // region Getters

    public VelririaDatabase getDatabase() {
        return this._database;
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////
    // region Utils

    //Database
    //Renames a potentially corrupt local database file so that it can be sent via the logging mechanism on next startup
    public static void renameDatabaseFile(String extension) {
        // An existing target with the same extension is deleted first, so only one file per
        // extension is kept. For example, main.db becomes main.db.corrupt.
        if (!DB_PATHNAME.isEmpty()) {
            File dbFileFrom = new File(DB_PATHNAME);
            if (dbFileFrom.exists()) {
                //Rename any existing file
                File dbFileTo = new File(DB_PATHNAME + "." + extension);
                if (dbFileTo.exists()) {
                    dbFileTo.delete();
                }
                dbFileFrom.renameTo(dbFileTo);
            }
        }
    }

    /**
     * Moves main.db.corrupt to main.db.old, replacing any older .old file. Returns true only when
     * a .corrupt file was found.
     */
    public static boolean checkCorruptDb() {
        //Checks the path for existing corrupt db file and renames, returns success status
        boolean result = false;
        File dbFileFrom = new File(DB_PATHNAME + "." + DB_EXTENSION_CORRUPT);
        if (dbFileFrom.exists()) {
            File dbFileTo = new File(DB_PATHNAME + "." + DB_EXTENSION_OLD);
            if (dbFileTo.exists()) dbFileTo.delete();
            dbFileFrom.renameTo(dbFileTo);
            result = true;
        }
        return result;
    }

    public void deleteDatabase() {
        // Delete the local database file.
        File oFile = new File(DB_PATHNAME);
        // A missing file is not treated as an error. The toast appears only after a successful
        // delete.
        if (oFile.exists()) {
            if (oFile.delete()) {
                Toast.makeText(_context,"Local database deleted!",Toast.LENGTH_SHORT).show();
                Log.d(TAG,"Deleted local database " + DB_PATHNAME);
            } else {
                Log.e(TAG,"Error deleting local database " + DB_PATHNAME);
            }
        }
    }

    /**
     * Copies from the assets only when the file is missing or unreadable. If the copy fails, the
     * method returns early and the export is skipped.
     */
    private void createDatabase() throws Exception
    {
        boolean needsCopy = true;
        File oFile = new File(DB_PATHNAME);
        if (oFile.exists()) {
            if (oFile.canRead()) {
                needsCopy = false;
            }
        }

        //Check if we can access the local version of the database.
        if (needsCopy == true)
        {
            try{
                this.copyDatabase();
            } catch (IOException e) {
                Log.e(TAG,"Error during copyDatabase", e);
                return;
            }
        }

        if (_exportDb) {
            exportDatabase();
        }

    }

    private void copyDatabase() throws IOException {

        //Open your local db as the input stream
        InputStream sourceDB = _context.getAssets().open("database/" + DB_NAME);
        //Open the empty db as the output stream
        OutputStream targetDB = new FileOutputStream(DB_PATHNAME);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = sourceDB.read(buffer))>0){
            targetDB.write(buffer, 0, length);
        }

        //Close the streams
        targetDB.flush();
        targetDB.close();
        sourceDB.close();
        Log.i(TAG,"Database copied from APK Assets"+DB_PATHNAME);
    }

    //Copies the database file to the app's SD card folder.
    public void exportDatabase() {
        // Failures are only logged and are not reported to the caller.
        try {
            //Open your local db as the input stream
            InputStream sourceDB = new FileInputStream(DB_PATHNAME);
            //Open the target file as the output stream
            String sdCardVelririaFolder = Utils.getSDCardVelririaFolder(_context);
            OutputStream targetDB = new FileOutputStream(sdCardVelririaFolder + "/" + DB_NAME);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = sourceDB.read(buffer))>0){
                targetDB.write(buffer, 0, length);
            }
            //Close the streams
            targetDB.flush();
            targetDB.close();
            sourceDB.close();
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
        }
    }

    public static String getSQLiteVersion() {
        String result = "";
        // An in-memory database is used, so no file is created or touched.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);
        while (cursor.moveToNext()) {
            result += cursor.getString(0);
        }
        cursor.close();
        if (db != null) { db.close(); }
        return result;
    }

    public void wipeDevice() {
        //NOTE! This is a very dirty wipe. To be used for demo/test purposes only.
        try {
            deleteDatabase();
            createDatabase();
            // Opened as at the start: with the key only when the database is encrypted.
            if (VelririaApplication.getSetting("databaseencrypted").equalsIgnoreCase("true")) {
                _database = VelririaDatabase.openDatabase(_context, DB_PATHNAME, _dbk.toString(), null,
                        0);
            } else _database = VelririaDatabase.openDatabase(_context, DB_PATHNAME, null, 0);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    public String getDatabaseAsBase64() {
        String result = "";
        try
        {
            // The whole file is read into memory. Returns "" if reading fails.
            result = Base64.encodeToString(Files.readAllBytes(Paths.get(DB_PATHNAME)), Base64.DEFAULT);
        }
        catch (IOException e)
        {
            Log.e(TAG,e.getMessage());
        }
        return result;
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////

}
