package com.velriria.mobileclient;

import android.util.Log;

/* CLASS PURPOSE: Listens for uncaught exceptions, logs them and marks a broken local database as corrupt
    before passing the exception on to the default handler.
*/
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CustomExceptionHandler";
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        // Captures whatever default handler exists at construction. Build this object before
        // installing it, so defaultUEH is the handler it replaces.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "UNCAUGHT EXCEPTION!", e);
        String message = e.getMessage();
        // Only these two SQLite messages count as corruption. After the rename, the next start
        // finds no database file, so createDatabase copies a fresh one from the assets.
        if (message != null && (message.contains("file is encrypted or is not a database")
                || message.contains("database disk image is malformed"))
        ) {
            Log.i(TAG, "Fatal database exception occurred, restoring to initial empty db on next run!");
            DatabaseHelper.renameDatabaseFile(DatabaseHelper.DB_EXTENSION_CORRUPT);
        }

        //re-throw critical exception further to the os (important)
        defaultUEH.uncaughtException(thread, e);
    }


}
