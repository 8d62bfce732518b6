/*
 * Keeps a persistent on-disk queue of JSON file descriptions and uploads them to a server one at a
 * time from an Android service. Bound clients add entries through FileServiceBinder. A main-thread
 * timer periodically posts a message to a handler on a background thread. That handler peeks at
 * the queue head, passes the queue to JavaWebAPIHelper for the upload, and reports each file's
 * status to a main-looper handler that turns it into a local broadcast. onCreate must load
 * settings before it creates the web helper and opens the queue, because both use the loaded
 * server, timeout and queue path.
 */
package com.velriria.mobileclient.filesync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.tape.QueueFile;
import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.FileServiceBinderBase;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;
import com.velriria.mobileclient.clientcommunication.JavaWebAPIHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileService extends Service
{	
	private final String TAG = "FileService";

	/**
	 * Handler on the main looper that turns upload status messages into local broadcasts; the
	 * background handler holds a reference to it.
	 */
	private FileServiceHandler _fileServiceHandler;
	/**
	 * Handler bound to the background upload thread; it stays null until onCreate creates it,
	 * which is why synchronizeFileNow checks for null.
	 */
	private FileServiceThreadHandler _fileServiceThreadHandler;	
	private LocalBroadcastManager _localBroadcastManager;
	
	// locally queued file path to upload
	private QueueFile _fileSendQueue;
	
	/**
	 * One binder instance, returned by every onBind call, so all clients share the same service.
	 */
	private final IBinder _binder = new FileServiceBinder();
	/**
	 * Created in onCreate and re-initialized at the start of every upload round with the latest
	 * server and timeout.
	 */
	private JavaWebAPIHelper _javaWebAPIHelper;
	
	// run a timer to trigger 
	private final Handler _fileSyncHandler = new Handler();
	
	// settings/properties
	private int _interval = 0;
	/**
	 * Timeout in milliseconds; the 30 second default is replaced by the commtimeout setting
	 * (seconds times 1000).
	 */
	private int _timeout = 30 * 1000;
	private String _server;
	private String _commQueuePath;
	/**
	 * Passed unchanged to every upload call.
	 */
	private String _userId = "";
	
	// show debug data
	private boolean _logMessagesToSD = false;
	
	/**
	 * Binder handed to clients; both of its calls forward directly to the enclosing service.
	 */
	public class FileServiceBinder extends FileServiceBinderBase
	{
		@Override
		public void sendFile(JSONObject fileInfo)
		{
			enqueueSendFile(fileInfo);
		}
		
		public void stopForegroundService()
		{
			FileService.this.stopForegroundService();
		}
	}
	
	/**
	 * Appends the JSON, as bytes, to the tail of the persistent queue without starting an upload;
	 * the entry waits for the next timer tick. Every error is logged and swallowed, so the caller
	 * cannot tell whether the entry was stored. If opening the queue failed, the resulting null
	 * dereference also ends up in the generic catch.
	 */
	public void enqueueSendFile(JSONObject fileInfo)
	{
		Log.d(TAG, "enqueueSendFile called.");
		if (_logMessagesToSD)
		{
			logMessageToSD(fileInfo);
		}
		
        try
        {
            // Encoded with the platform default charset; GetFileIdFromQueue decodes with new
            // String(buffer), which uses the same charset, so the two must stay matched.
            byte[] bytes = fileInfo.toString().getBytes();
            _fileSendQueue.add(bytes);
            Log.d(TAG, "enqueueSendFile: fileInfo successfully added to queue.");
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error enqueuing message in local file queue. " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error enqueuing message in local file queue." + e.getMessage());
        }
        
        Log.d(TAG, "enqueueSendFile finished.");
	}

	protected void logMessageToSD(JSONObject fileObject)
	{
	}

	/**
	 * Only posts a message and returns; the upload itself runs later on the background thread.
	 * Several quick calls queue several messages, which run SendFiles one after another, and each
	 * later one finds the queue empty or runs another round.
	 */
	protected void synchronizeFileNow()
	{
		Log.d(TAG, "synchronizeFileNow called.");
		
		try
		{
			if (_fileServiceThreadHandler != null)
			{
				Message msg = _fileServiceThreadHandler.obtainMessage();
				// arg1 is not read by FileServiceThreadHandler.handleMessage; any message starts a
				// round.
				msg.arg1 = 0;
				_fileServiceThreadHandler.sendMessage(msg);
				Log.d(TAG, "synchronizeFileNow: message sent to FileServiceThreadHandler.");
			}
			else
			{
				Log.w(TAG, "synchronizeFileNow failed, _fileServiceThreadHandler was null");
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "synchronizeFileNow Exception " + ex.getMessage());
		}
		
		Log.d(TAG, "synchronizeFileNow finished.");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
	    return _binder;
	}
	
	@Override
	public void onCreate() 
	{
		Log.d(TAG, "FileService onCreate start.");
		
		Intent notificationIntent = new Intent(this, ActivityLogin.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
		Notification notification = new NotificationCompat.Builder(this, "FMP360 Background Services")
        		.setSmallIcon(R.drawable.fmp360_notification_icon)
				.setContentTitle(getString(R.string.notification_background_services_title))
				.setVisibility(Notification.VISIBILITY_SECRET)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setContentText(getString(R.string.notification_background_services_file))
				.setGroup(getString(R.string.notification_background_services_title))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setContentIntent(pendingIntent)
				.build();
        
        Log.i(TAG, "Calling startForeground for FileService");
        
        // Before Android O the service is not moved to the foreground at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    	{
        	startForeground(3, notification);
    	}
        
		Log.d(TAG, "FileService onCreate create LocalBroadcastManager.");
		
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		Log.d(TAG, "FileService onCreate create and start thread.");
		
		// All uploads run one at a time on this single thread.
		HandlerThread thread = new HandlerThread("FileServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		// Status broadcasts are built and sent on the main thread, not on the upload thread.
		_fileServiceHandler = new FileServiceHandler(this.getMainLooper());
		
		Log.d(TAG, "FileService onCreate create FileServiceThreadHandler.");
		_fileServiceThreadHandler = new FileServiceThreadHandler(thread.getLooper(), _fileServiceHandler);
		
		Log.d(TAG, "FileService onCreate load settings.");
		
		// Must run before the web helper and the queue are set up, since those read _server,
		// _timeout and _commQueuePath.
		loadSettings();
		// Clears the shared flag at startup, because SendFiles skips its whole round while the
		// flag is true.
		VelririaApplication.setSetting("isFileSyncRunning", false);
		
		Log.d(TAG, "FileService onCreate create connection JavaWebAPIHelper.");
		
		_javaWebAPIHelper = new JavaWebAPIHelper();
		_javaWebAPIHelper.initialize(_server, _timeout);
		
		Log.d(TAG, "FileService onCreate initialize queues.");
		
		initQueues();
		
		Log.d(TAG, "FileService onCreate initialize and start timer.");
		
		initializeFileSyncTimer();
		
		Log.d(TAG, "FileService onCreate finished.");
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "FileService onDestroy called.");
		Log.d(TAG, "FileService onDestroy: close FileServiceThreadHandler.");
		
		if (_fileServiceThreadHandler != null)
		{
			// Drops queued sync requests, then quitSafely lets only an upload already in progress
			// finish before the thread's looper stops.
			_fileServiceThreadHandler.removeCallbacksAndMessages(null);
			_fileServiceThreadHandler.getLooper().quitSafely();
		}
		// Stops the periodic timer, which onCreate starts again for a new service.
		_fileSyncHandler.removeCallbacks(_syncRunnable);
		
		Log.d(TAG, "FileService onDestroy: close file queue.");
		
		if (_fileSendQueue != null)
		{
			try
			{
				_fileSendQueue.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error closing internal file queue!");
			}
		}
		
		stopForegroundService();
		
		Log.i(TAG, "FileService destroyed");
	}
	
	public void stopForegroundService()
	{
		Log.d(TAG, "Stopping Foreground Service");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// We want FileService to be sticky, so that it restarts explicitly
		// Therefore we ignore when onStartCommand might be called by the OS,
		// in which we drop the call and just continue running until explicitly stopped
		Log.d(TAG, "FileService onStartCommand called by OS.");
		// START_STICKY asks the system to recreate the service after it kills the process.
		return START_STICKY;
	}
	
	/**
	 * Reads each setting only if it exists and overwrites a field only when the value differs.
	 * Interval and timeout are given in seconds and stored in milliseconds; for example,
	 * syncinterval "300" becomes 300000. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException out of this method.
	 */
	protected void loadSettings()
	{
		if (VelririaApplication.hasSetting("userid"))
		{
			String newUserId = VelririaApplication.getSetting("userid");
			// != compares references, so an equal string held in a different object also counts as
			// a change; the only effect is an extra log line.
			if (_userId != newUserId)
			{
				_userId = newUserId;
				Log.i(TAG, "Runtime setting user id = " + _userId);
			}
		}
		
		if (VelririaApplication.hasSetting("syncinterval"))
		{
			String syncIntervalStr = VelririaApplication.getSetting("syncinterval");
			if (syncIntervalStr != null)
			{
				int newInterval = Integer.parseInt(syncIntervalStr) * 1000;
				if (_interval != newInterval)
				{
					_interval = newInterval;
					Log.i(TAG, "Comm setting syncinterval = " + _interval +  " ms");
				}
			}
		}
		
        if (VelririaApplication.hasSetting("commserver"))
        {
        	String newServer = VelririaApplication.getSetting("commserver");
        	if (_server != newServer)
        	{
        		_server = newServer;
            	Log.i(TAG, "Comm setting commserver = " + _server);
        	}
        }
        else
        	Log.e(TAG, "Settings is missing commserver!");
        
        if (VelririaApplication.hasSetting("commtimeout"))
        {
        	String commTimeOutStr = VelririaApplication.getSetting("commtimeout");
        	if (commTimeOutStr != null)
        	{
				int newTimeOut = Integer.parseInt(commTimeOutStr) * 1000;
				if (_timeout != newTimeOut)
				{
					_timeout = newTimeOut;
					Log.i(TAG, "Comm setting commtimeout = " + _timeout +  " ms");
				}
        	}
        }
        else
        	Log.e(TAG, "Settings is missing commtimeout!");
		
		if (VelririaApplication.hasSetting("commqueuelocation"))
		{
			String commQueueLoc = VelririaApplication.getSetting("commqueuelocation");
			// Defaults to the app's internal files directory; only the value "external" (in any
			// letter case) switches to the Utils SD-card folder.
			String newCommQueuePath = this.getFilesDir().getAbsolutePath();
			
			if (commQueueLoc != null && commQueueLoc.equalsIgnoreCase("external"))
			{
				newCommQueuePath = Utils.getSDCardVelririaFolder(getBaseContext());
			}
			
			if (_commQueuePath != newCommQueuePath)
			{
				_commQueuePath = newCommQueuePath;
				Log.i(TAG, "Comm setting commqueuelocation = " + _commQueuePath);
			}			
		}
		
		if (VelririaApplication.hasSetting("logMessagesToSD"))
		{
			boolean newLogMessagesToSDSetting = VelririaApplication.optSettingBoolean("logMessagesToSD", false);
			if (_logMessagesToSD != newLogMessagesToSDSetting)
			{
				_logMessagesToSD = newLogMessagesToSDSetting;
				Log.i(TAG, "DEBUG log messages to SD = " + _logMessagesToSD);
			}
		}
	}
	
	/**
	 * Called only from onCreate, so a later change of commqueuelocation does not move the open
	 * queue. If opening fails, _fileSendQueue stays null: enqueueSendFile then logs an error and
	 * SendFiles returns at once.
	 */
	protected void initQueues()
	{	
		// Make sure the queue directory exists
		File testDirectory = new File(_commQueuePath);
		testDirectory.mkdirs();
		
        // Each location holds a single queue file named file_queue.
        String queueFileName = _commQueuePath + "/file_queue";
		
        try 
        {
            _fileSendQueue = new QueueFile(new File(queueFileName));
            Log.i(TAG, "Local file queue opened at " + queueFileName);
        }
        catch( IOException e)
        { 
            Log.e(TAG, "Error opening local out-queue at " + queueFileName); 
        }
	}
	
	/**
	 * The first run comes 100 ms after this call; after that the runnable reschedules itself on
	 * the main thread. With sync enabled and syncinterval 300 it posts a sync request every 300000
	 * ms. When sync is disabled or the interval is 0, it only checks again each minute without
	 * syncing.
	 */
	protected void initializeFileSyncTimer()
	{
		// Periodically run the sync (send) of queued files to the server
		if (_syncRunnable == null)
		{
			_syncRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// One-minute fallback delay, used whenever no sync request is posted.
					int sleepInterval = 1 * 60 * 1000;
					
					if (VelririaApplication.getSettingBoolean("isSyncEnabled")
					&& _interval > 0)
					{
						sleepInterval = _interval;
						synchronizeFileNow();
					}
					
					_fileSyncHandler.postDelayed(this, sleepInterval);
				}			
			};
		}
		
		_fileSyncHandler.postDelayed(_syncRunnable, 100);	
	}

	/**
	 * Null until initializeFileSyncTimer first creates it; onDestroy removes it from the timer
	 * handler.
	 */
	private Runnable _syncRunnable = null;
	
	/**
	 * Runs on the single background thread, so rounds never overlap within one service instance.
	 */
	private final class FileServiceThreadHandler extends Handler
	{	
	    private FileServiceHandler _fileServiceHandler;
	    
	    public FileServiceThreadHandler(Looper looper, FileServiceHandler fileServiceHandler)
	    {
	        super(looper);
	        
	        _fileServiceHandler = fileServiceHandler;
	        
	        Log.i(TAG, "FileServiceThreadHandler for FileService created.");
	    }
	 
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	Log.d(TAG, "FileServiceThreadHandler::handleMessage called.");
	    	
	    	SendFiles();
	    	
	    	Log.d(TAG, "FileServiceThreadHandler::handleMessage finished.");
	    }   
	    
	    /**
	     * Exits early when there is nothing queued or the shared running flag is set. Otherwise it
	     * marks the round as running, reloads settings, re-initializes the web helper and uploads
	     * queue entries until one fails or no file id comes back.
	     */
	    private void SendFiles()
	    {
	    	Log.d(TAG, "FileServiceThreadHandler::SendFiles called.");
	    	
	    	if (_fileSendQueue == null || _fileSendQueue.isEmpty() == true)
	    	{
	    		Log.i(TAG, "FileServiceThreadHandler::SendFiles: File queue is empty, no files to upload.");
	    		return;
	    	}
	    	else if (VelririaApplication.getSettingBoolean("isFileSyncRunning"))
			{
	    		Log.i(TAG, "FileServiceThreadHandler::SendFiles: File sync still running, skipping interval");
				return;
			}
	
    		// Set before any work and cleared after the loop, so a sync request that arrives
    		// during a round is skipped.
    		VelririaApplication.setSetting("isFileSyncRunning", true);
	    	
    		Log.d(TAG, "FileServiceThreadHandler SendFiles: load settings.");
    		
    		// Load settings, in case of custom changes to other parts, while service is running
    		loadSettings();
    		
    		Log.d(TAG, "FileServiceThreadHandler SendFiles: initialize connection.");
    		
    		// in case the server address has changed
    		_javaWebAPIHelper.initialize(_server, _timeout);
	    	
    		String fileId = GetFileIdFromQueue(_fileSendQueue);
	    	
	    	int fileCount = 0;
	    	
	    	// GetFileIdFromQueue only peeks, so this loop moves on only when the sendFile call has
	    	// changed the head of the queue. The loop ends on the first null, which also comes
	    	// from a missing-file removal or a parse error, or on the first failed upload, so
	    	// later entries wait for the next round.
	    	while (fileId != null)
	    	{
	    		fileCount++;
	    		
	    		Log.d(TAG, "FileServiceThreadHandler SendFiles: send file number " + fileCount + " with id <<" + fileId + ">>.");
	    		
	    		if (SendFile(fileId) == false)	    		
	    		{
	    			Log.d(TAG, "FileServiceThreadHandler SendFiles: file with id <<" + fileId + ">> NOT sent.");
	    			break;
	    		}	    		
	    		else
	    		{
	    			Log.d(TAG, "FileServiceThreadHandler SendFiles: file with id <<" + fileId + ">> sent.");
	    		}
	    		
	    		fileId = GetFileIdFromQueue(_fileSendQueue);
	    	}
	    	
	    	VelririaApplication.setSetting("isFileSyncRunning", false);
	    	
	    	Log.d(TAG, "FileServiceThreadHandler::SendFiles finished. " + fileCount + " files sent.");
	    	
	    	stopForegroundService();
	    }
	    
	    
	    /**
	     * Reports Uploading, performs one upload and then reports Uploaded; any exception reports
	     * UploadFailed and returns false. The helper receives the whole queue and the user id, not
	     * the file id; the id only labels the status broadcasts.
	     */
	    private boolean SendFile(String fileId)
	    {
	    	Log.d(TAG, "FileServiceThreadHandler::SendFile called.");
	    	
	    	boolean success = true;
	    	
	    	try
	    	{
	    		SendStatus(fileId, FileSyncStatus.Uploading.toInt());
				
	    		Log.d(TAG, "FileServiceThreadHandler SendFile: send one file from queue.");
				_javaWebAPIHelper.sendFile(_userId, _fileSendQueue);
				SendStatus(fileId, FileSyncStatus.Uploaded.toInt());
			}
	    	catch (Exception e)
			{
	    		Log.e(TAG, "FileServiceThreadHandler SendFile went wrong", e);
				SendStatus(fileId, FileSyncStatus.UploadFailed.toInt());
				success = false;
			}
	    	
	    	Log.d(TAG, "FileServiceThreadHandler::SendFile finished.");
	    	
	    	return success;
	    }
	    
	    /**
	     * Peeks at the head entry without removing it, parses its fileId and sourceFilePath, and
	     * maps the path onto the current root with toggleRootPath. An entry whose file no longer
	     * exists, or whose JSON is malformed, is removed and null is returned. Any other exception
	     * leaves the head in place, so it is tried again in the next round.
	     */
	    private String GetFileIdFromQueue (QueueFile queue)
	    {
	    	Log.d(TAG, "FileServiceThreadHandler::GetFileIdFromQueue called.");
	    	
	    	if (queue == null || queue.isEmpty() == true)
	    	{
	    		Log.w(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: Queue is null or empty. No FileId available.");
	    		return null;
	    	}
	    	
	    	java.lang.String fileId = null;
	        
	    	try
	    	{	
	    		byte[] buffer = queue.peek();
	    		
	    		// "QueueFile"-implementation will return null when the queue
	    		// is empty.
	    		if (buffer == null)
	    		{
	    			Log.w(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: No bytes in queue.");
	    			
	    			return fileId;
	    		}
	    		
	    		String fileInfos = new String(buffer);

	    		JSONObject fileObject = new JSONObject(fileInfos);
	    		
				// getString throws JSONException when a key is missing, so an entry without fileId
				// or sourceFilePath is handled as malformed and dropped.
				fileId = fileObject.getString("fileId");
				String filePath = fileObject.getString("sourceFilePath");
				
				boolean usePublicFolders = false;
				// map the stored path onto the current root folder
				filePath = Utils.toggleRootPath(filePath, usePublicFolders);

				File file = new File(filePath);
				
	    		if (file.exists() == false)
	    		{
	    			Log.d(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: File with FileId : <<" + fileId + ">>, is missing on filesystem, path: <<" + filePath + ">>. File was removed from Queue!");
	    			
	    			// Remove the non-existing file from queue
					queue.remove();
					
					// Returns null even though more entries may remain, which ends the current
					// round; the next entry waits for the next sync request.
					return null;
				}
	    		
	    		Log.d(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: FileId found: <<" + fileId + ">>.");	    		
	    		return fileId;
			}
	    	
	    	catch (JSONException ex)
			{
	    		Log.e(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: malformed entry removed from queue: ", ex);
	    		try
	    		{
	    			// A malformed head would otherwise block every later entry.
	    			queue.remove();
	    		}
	    		catch (IOException e)
	    		{
	    			Log.e(TAG, "FileServiceThreadHandler::GetFileIdFromQueue: could not remove malformed entry: ", e);
	    		}
			}
	    	catch (Exception ex)
			{
	    		// Errors such as an IOException from peek land here and leave the queue unchanged.
	    		Log.e(TAG, "FileServiceThreadHandler::GetFileIdFromQueue throwed an exception: ", ex);
			}
	    	
	    	Log.d(TAG, "FileServiceThreadHandler::GetFileIdFromQueue finished with NULL.");

			return null;
	    }
	    
	    
	    /**
	     * Packs the id into obj and the status code into arg1 for FileServiceHandler, which runs
	     * on the main looper; messages therefore arrive in the order they were sent, after this
	     * call returns.
	     */
	    private void SendStatus(String fileId, int statusId)
		{
	    	Log.d(TAG, "FileServiceThreadHandler::SendStatus called. FileId = <<" + fileId + ">> and status = <<" + statusId + ">>.");
	    	
			Message message = _fileServiceHandler.obtainMessage();

			message.obj = fileId;
			message.arg1 = statusId;

			_fileServiceHandler.sendMessage(message);
			
			Log.d(TAG, "FileServiceThreadHandler::SendStatus finished.");
		}
	}
	
	/**
	 * Converts each status message into a "FileSyncServiceStatus" local broadcast that carries the
	 * file id and the integer status code.
	 */
	private final class FileServiceHandler extends Handler
	{
	    public FileServiceHandler(Looper looper)
	    {
	        super(looper);
	    }
	 
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	Log.d(TAG, "FileServiceHandler::handleMessage called.");
	    	
	    	// A message without an id is broadcast with an empty string instead of null.
	    	String fileId = msg.obj == null ? "" : (String)msg.obj;
	    	int fileStatus = msg.arg1;

	    	Log.i(TAG, "FileServiceHandler::handleMessage: fileId = <<" + fileId + ">> and fileStatus = <<" + fileStatus + ">>");
	    	
	    	Intent intent = new Intent("FileSyncServiceStatus");
			intent.putExtra("FileSyncServiceArgFileId", fileId);			
			intent.putExtra("FileSyncServiceArgFileStatus", fileStatus);
			
			_localBroadcastManager.sendBroadcast(intent);
						
			Log.d(TAG, "FileServiceHandler::handleMessage finished.");
			
			stopForegroundService();
	    }
	}
	
	
	/**
	 * Integer codes sent in the status broadcast, so receivers compare against these numbers and
	 * changing a code changes the broadcast contents. Only Uploading, Uploaded and UploadFailed
	 * are sent here.
	 */
	private enum FileSyncStatus
	{
		Idle(1),
		
		Uploading(2),
		Uploaded(3),
		
		Downloading(4),
		Downloaded(5),
		
		UploadFailed(6),
		DownloadFailed(7);
		
		private int _code;
		private FileSyncStatus(int code)
		{
			_code = code;
		}
		public int toInt()
		{
			return _code;
		}
	}

}
