package com.velriria.mobileclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One static dialog is shared by all activities, so starting a new spinner replaces any that is
 * showing.
 */
public class Spinner {

    //A reference to the spinner dialog
    protected static ProgressDialog _spinnerDialog;
    // Counts starts and stops: a posted start shows its dialog only if nothing came after it.
    private static final AtomicInteger _requests = new AtomicInteger();

    /*-------------------------------------------------------------------------------------------------------------------
    * Public API to start spinner
    * ------------------------------------------------------------------------------------------------------------------
     */

    //////////////////////////////////////////
    /////////////////// Start spinner with default label
    public static void start(Activity act) {
        start(act, null, act.getString(R.string.spinner_default));
    }

    /////////////////// Start spinner with message supplied
    public static void start(Activity act, String msg) {
        start(act, null, msg);
    }

    public static void start(Activity act, int msg) {
        start(act, null, act.getString(msg));
    }

    public static void start(Activity act, String title, int msg) {
        start(act, title, act.getString(msg));
    }

    public static void start(Activity act, int title, int msg) {
        start(act, act.getString(title), act.getString(msg));
    }

    /////////////////// Start spinner with title and message supplied
    public static void start(final Activity act, final String title, final String msg) {

        //Dismiss any spinner that is already showing
        if (_spinnerDialog!=null) {
            _spinnerDialog.dismiss();
        }

        // From here until the runnable below runs on the UI thread, _spinnerDialog is null.
        _spinnerDialog = null;
        final int request = _requests.incrementAndGet();

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (request != _requests.get()) {
                    return;
                }
                try {
                    // The dialog is indeterminate and cannot be cancelled by the user. If it is
                    // cancelled in code, the listener clears the reference.
                    _spinnerDialog = ProgressDialog.show(act, title, msg, true, false, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            _spinnerDialog = null;
                        }
                    });
                } catch(Exception e) {
                    // Failures are only logged, and _spinnerDialog then stays null.
                    Log.e("Spinner","Error : " + e.getMessage());
                }
            }
        });
    }
    //////////////////////////////////////////
    /////////////////// Stop spinner - Clean up as needed
    public static void stop() {
        Log.d("Spinner","_spinner stop");
        _requests.incrementAndGet();
        // Does nothing when no spinner is showing.
        if (_spinnerDialog!=null) {
            _spinnerDialog.dismiss();
            _spinnerDialog = null;
        }
    }

}
