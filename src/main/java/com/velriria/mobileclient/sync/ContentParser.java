/*
 * Turns an incoming JSON array of sync messages into database writes and one ACK or NACK reply per
 * message. processDataArray hands each element to processMessage. processMessage records a
 * statistics entry and returns early for schema-update and blacklist messages, which the is/get
 * helpers find separately. Otherwise it writes each inner object's "data" as a table row inside
 * one transaction, and for file messages it also gathers file details into a FileStat. An
 * exception inside a message becomes a NACK, and the statistics map is shared by every call on the
 * same parser, growing with each message.
 */
package com.velriria.mobileclient.sync;

import android.content.ContentValues;
import android.util.Log;

import com.google.common.base.Strings;
import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.FileStat;
import com.velriria.mobileclient.SyncStatItem;
import com.velriria.mobileclient.VelririaDatabase;
import com.velriria.mobileclient.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentParser {
	private final String TAG = "ContentParser";
	
	protected VelririaDatabase _db;	
	
	public ContentParser() {
		// The database comes from the DatabaseHelper singleton at construction, so every write
		// from this parser goes to that instance.
		_db = DatabaseHelper.getInstance().getDatabase();		
		
		_processStats = new HashMap<String, ArrayList<SyncStatItem>>();
	}
	
	/**
	 * ACKs come back in input order, but an element whose object can't be read, or whose id or
	 * type read throws JSONException, is only logged and gets no reply, so the list can be shorter
	 * than the array; other failures inside a message become NACKs instead.
	 */
	public ArrayList<AckOutputMessage> processDataArray(JSONArray data) {
		ArrayList<AckOutputMessage> ackMessages = new ArrayList<AckOutputMessage>();
		
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject dataObject = data.getJSONObject(i);					 
				AckOutputMessage ack = processMessage(dataObject);				
				
				ackMessages.add(ack);
				
			} catch (JSONException e) {				
				Log.w(TAG,"Not able to get object from recieved message");
			}			
		}
		return ackMessages;
	}
	
	/**
	 * True as soon as any element's "type" equals MSG_TYPE.SCHEMAUPDATE ignoring case; unreadable
	 * elements are skipped.
	 */
	public boolean isSchemaUpdateMessage(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject dataObject = data.getJSONObject(i);	
								
				String messageType = null;
				if(dataObject.has("type"))
					messageType = dataObject.getString("type");
				if(messageType != null && messageType.equalsIgnoreCase(MSG_TYPE.SCHEMAUPDATE))
					return true;
									
			} catch (JSONException e) {				
				Log.w(TAG,"Not able to get object from recieved message");
			}			
		}	
		return false;
	}
	
	/**
	 * Unlike isSchemaUpdateMessage this also needs a non-null "schema" key, so it can return null
	 * while that returns true; only the first match is returned.
	 */
	public JSONObject getSchemaUpdateMessage(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject dataObject = data.getJSONObject(i);	
								
				String messageType = null;
				if(dataObject.has("type"))
					messageType = dataObject.getString("type");
				if(messageType != null && messageType.equalsIgnoreCase(MSG_TYPE.SCHEMAUPDATE)
						&& dataObject.has("schema") && !dataObject.isNull("schema") )
					return dataObject;
									
			} catch (JSONException e) {				
				Log.w(TAG,"Not able to get object from recieved message");
			}			
		}	
		return null;
	}
	
	public boolean isBlacklistMessage(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject dataObject = data.getJSONObject(i);	
								
				String messageType = null;
				if(dataObject.has("type"))
					messageType = dataObject.getString("type");
				if(messageType != null && messageType.equalsIgnoreCase(MSG_TYPE.BLACKLIST))
					return true;
									
			} catch (JSONException e) {				
				Log.w(TAG,"Not able to get object from recieved message");
			}			
		}	
		return false;
	}
	
	/**
	 * Returns the first element typed MSG_TYPE.BLACKLIST with no check of its other keys, so it
	 * agrees with isBlacklistMessage.
	 */
	public JSONObject getBlacklistMessage(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject dataObject = data.getJSONObject(i);	
								
				String messageType = null;
				if(dataObject.has("type"))
					messageType = dataObject.getString("type");
				if(messageType != null && messageType.equalsIgnoreCase(MSG_TYPE.BLACKLIST))
					return dataObject;
									
			} catch (JSONException e) {				
				Log.w(TAG,"Not able to get object from recieved message");
			}			
		}	
		return null;
	}
	
	/**
	 * The reply is built before any processing so every outcome, including a caught exception,
	 * returns the same AckOutputMessage carrying the incoming type and id.
	 */
	private AckOutputMessage processMessage(JSONObject msg)	throws JSONException {
		
		String msgId = null;
		String messageType = null;		
		
		if(msg.has("id")) msgId = msg.getString("id");
		if(msg.has("type")) messageType = msg.getString("type");
					
		Log.i(TAG, "Process message: Type: '" + messageType + "' Id: '" + msgId + "'");
		
		//create an ACK message based on delivered or created message id
		AckOutputMessage confirmation = new AckOutputMessage(messageType, msgId);
		
		
		// The statistics entry is added first, so schema-update and blacklist messages, which
		// return an ACK here without touching the database, are still counted.
		try {
			
			//start tracking of processing statistics  
			SyncStatItem processStats = AddProcessStats(messageType);
			
			//After ACK we do not go further to schema update procedure				
			if(messageType.equalsIgnoreCase(MSG_TYPE.SCHEMAUPDATE))
			{
				return confirmation;
			}
			
			// Blacklist message will be process by sync engine and from ACK perspective we only need to send to backend
			// Return to sync engine ack response
			if(messageType.equalsIgnoreCase(MSG_TYPE.BLACKLIST))
			{
				return confirmation;
			}
				
			JSONArray objectsArray = null;
			// A missing or JSON-null "messages" key is handled exactly like an empty array.
			if(msg.has("messages") && !msg.isNull("messages"))
				objectsArray = msg.getJSONArray("messages");
			
			// An empty MASTERDATA message is acknowledged; any other type without content becomes
			// a NACK through the exception thrown here.
			if(objectsArray == null || objectsArray.length() == 0) {
				//messages without any content may be confirmation of the message transmission, but later we response with ACK anyways
				if(messageType.equalsIgnoreCase(MSG_TYPE.MASTERDATA))
					return confirmation;
				else					
					throw new Exception("ContentParser: No content to process. MessageType was: " + messageType);
			}
			
			
			//File related message
			if(messageType.equalsIgnoreCase(MSG_TYPE.WOATTACHMENT)) {
			
				//messages contain content of the file to be stored on the device
				//data object has o take also into account activity to which it belongs	
				
				processTableMessages(objectsArray, processStats);
				
				// The same objects are first written as table rows and then reread for file
				// details; if the table write throws, no FileStat is added for this message.
				processMessagesForFile(objectsArray, processStats);		
			
			}
			//Table related message
			else {			
			
				processTableMessages(objectsArray, processStats);
						
			}
		
		} catch (Exception e) {
			Log.e(TAG, "Unable to process content. NACK will be send as result. Error: " + e.getMessage());
			// The exception text becomes the error, and setErrorMessage turns the reply into a
			// NACK whenever that text is non-null.
			confirmation.setErrorMessage(e.getMessage());		
		}
		return confirmation;
	}
	
	//Process array of messages related to database table
	private void processTableMessages(JSONArray objectsArray, SyncStatItem processStats) throws Exception {
				
		try {
					
			// All objects of one message share one transaction.
			_db.beginTransaction();
							
			for (int d = 0; d < objectsArray.length(); d++) {
				
				JSONObject messageObject = objectsArray.getJSONObject(d);
				if(messageObject == null) {
					Log.w(TAG,"Empty data object detected and ignored");
					continue;
				}	
												
				processTable(messageObject, processStats);
			}

			
			// Reached only when every object was processed; an exception from processTable skips
			// it, so the finally block ends the transaction without marking it successful.
			_db.setTransactionSuccessful();
		
		}
		
		finally{
			// Be sure to end the transaction
			if(_db.inTransaction())
				_db.endTransaction();			
		}
	}
	
	
	//Process array of messages related to file
	private void processMessagesForFile(JSONArray objectsArray, SyncStatItem processStats) throws Exception
	{
		// One FileStat covers the whole message: each object's present keys overwrite the same
		// fields, so when several objects set a key the last one wins.
		FileStat fileStat = new FileStat();
											
		for (int d = 0; d < objectsArray.length(); d++) {
			
			JSONObject messageObject = objectsArray.getJSONObject(d);
			if(messageObject == null) {
				Log.w(TAG,"Empty data object detected and ignored");
				continue;
			}	
												
			processFileRelatedMessageObject(messageObject, fileStat);
		}
		
		
		Log.d(TAG, "Adding filestat to be processed. " +
				"Filename = " + fileStat.getFileName() + 
				"; path = " + fileStat.getRelativePath() +
				"; activity_id = " + fileStat.getActivityId());
		
		// The single FileStat is attached to this message's statistics entry.
		processStats.addFileStats(fileStat);
		
	}
	
	/**
	 * Copies the id fields present in "data" into fileStat, plus path and name for "Files"
	 * objects; absent keys leave the matching fileStat field untouched.
	 */
	private void processFileRelatedMessageObject(JSONObject messageObject, FileStat fileStat) throws Exception
	{
		JSONObject dataObject = null;
		if(messageObject.has("data"))
			dataObject = messageObject.getJSONObject("data");
		String fileType = null;
		if(messageObject.has("type"))
			fileType = messageObject.getString("type");			
		
		// Both a "data" object and a non-empty "type" are required; otherwise the exception fails
		// the whole message as a NACK.
		if(dataObject == null || Strings.isNullOrEmpty(fileType)) {
			
			String err = "File content not available for message and cannot be processed" + messageObject.toString();
			Log.w(TAG,err);
			throw new Exception("ContentParser: " + err);
		}			
		
		if(dataObject.has("Activity_Id")) {
			String activityId = dataObject.getString("Activity_Id");
			if (activityId == null) {
				throw new Exception("ContentParser: Activity_Id is NULL");
			}
			fileStat.setActivityId(activityId);
		}
		
		if(dataObject.has("Customer_Id")) {
			String customerId = dataObject.getString("Customer_Id");
			if (customerId == null) {
				throw new Exception("ContentParser: Customer_Id is NULL");
			}
			fileStat.setCustomerId(customerId);
		}


		if (dataObject.has("Asset_Id")) {
			String assetId = dataObject.getString("Asset_Id");
			if (assetId == null) {
				throw new Exception("ContentParser: Asset_Id is NULL");
			}
			fileStat.setAssetId(assetId);
		}
		
		if(dataObject.has("HistoryItem_Id")) {
			String historyItemId = dataObject.getString("HistoryItem_Id");
			if (historyItemId == null) {
				throw new Exception("ContentParser: HistoryItem_Id is NULL");
			}
			fileStat.setHistoryItemId(historyItemId);
		}	
		
		if(dataObject.has("WorkOrder_Id")) {
			String workOrderId = dataObject.getString("WorkOrder_Id");
			if (workOrderId == null) {
				throw new Exception("ContentParser: WorkOrder_Id is NULL");
			}
			fileStat.setWorkOrderId(workOrderId);
		}	
		if(dataObject.has("Answer_Id")) {
			String answerId = dataObject.getString("Answer_Id");
			if (answerId == null) {
				throw new Exception("ContentParser: Answer_Id is NULL");
			}
			fileStat.setAnswerId(answerId);
		}	
		if(dataObject.has("Quote_Id")) {
			String quoteId = dataObject.getString("Quote_Id");
			if (quoteId == null) {
				throw new Exception("ContentParser: Quote_Id is NULL");
			}
			fileStat.setQuoteId(quoteId);
		}	
		
		if(dataObject.has("Question_Id")) {
			String questionId = dataObject.getString("Question_Id");
			if (questionId == null) {
				throw new Exception("ContentParser: Question_Id is NULL");
			}
			fileStat.setQuestionId(questionId);
		}
		
		// Path and Name are read only for objects typed "Files" in any case, so other object types
		// in the message contribute ids only.
		if(fileType.equalsIgnoreCase("Files")) {
			if(dataObject.has("Path")) {
				String filePath = dataObject.getString("Path");
				if (filePath == null) {
					throw new Exception("ContentParser: Path is NULL");
				}
				fileStat.setRelativePath(filePath);
			}
			
			if(dataObject.has("Name")) {
				String fileName  = dataObject.getString("Name");
				if (fileName == null) {
					throw new Exception("ContentParser: Name is NULL");
				}
				fileStat.setFileName(fileName);
			}
		}
		
	
	}
	
	/**
	 * Writes one row: "type" names the table and each key of "data" becomes a column of that name.
	 */
	private void processTable(JSONObject messageObject, SyncStatItem processStats) throws Exception {
		
		String tableName = "";		
		
		if(messageObject.has("type"))
			tableName = messageObject.getString("type"); //table name
		
		JSONObject tableObject = null;
		if(messageObject.has("data"))
			tableObject = messageObject.getJSONObject("data");
		
		// Create new record with values obtained from JSON parsing 
		if(tableName.isEmpty() || tableObject == null) {
			// A missing type or data throws, which ends the enclosing transaction unsuccessful and
			// NACKs the message.
			String err = "Table '" + tableName + "' Has invalid content data and cannot be acknowledged";
			Log.w(TAG, err);
			throw new Exception("ContentParser: "+ err);					
		}
					
		ContentValues _recordValues = new ContentValues();				

		//Read all JSON fields and their values and add them into record 
		String columnName = "";
		String columnValue = "";
		for (Iterator<?> iterator = tableObject.keys(); iterator.hasNext();) {
			columnName = (String) iterator.next();
			// JSON null is stored as SQL NULL rather than the text "null"; other values are read
			// as strings and then XML-unescaped.
			columnValue = tableObject.isNull(columnName) ? null : tableObject.getString(columnName);
			
			Log.d(TAG, "table: " + tableName + " column: " + columnName + " columnValue: " + columnValue);					
			
			if (columnValue != null)
				columnValue = Utils.unescapeXmlFast(columnValue);
			
			// An id column, matched in any case, is lowercased before storing and also recorded in
			// the statistics: data {"Id":"AB12","Name":"x"} for table Customer records
			// ("Customer", "ab12") and writes Id=ab12.
			if(columnName.equalsIgnoreCase("id")){
				if(columnValue!=null) 	columnValue = columnValue.toLowerCase();
				processStats.addTable(tableName, columnValue);
			}					
			
			_recordValues.put(columnName, columnValue );
		} 
			
		long rowID = 0;
		rowID = _db.replaceOrThrow(tableName, null, _recordValues);
		
		// A -1 row id is treated as failure and thrown like the other errors, so the message is
		// NACKed.
		if(rowID == -1 ) {
			Log.e(TAG, "Error during database insert/update. Table name = "+ tableName + ", values = "+_recordValues);
			throw new Exception("ContentParser: " + "Error during database insert/update. Table name = "+ tableName + ", values = "+_recordValues);
		}		
	}
	
	
	/**
	 * The property holds the processing statistics Key  - holds message type which has been processed
	 * Value - holds statistics of processed record in form of SyncStatItem
	 */
	private HashMap<String, ArrayList<SyncStatItem>> _processStats; 	
	/**
	 * Returns the live map, not a copy: keys are lowercased message types and each list holds one
	 * SyncStatItem per processed message, in arrival order.
	 */
	public HashMap<String, ArrayList<SyncStatItem>> getProcessStats(){	
		return _processStats;
	}
	/**
	 * Creates the statistics entry for one message and appends it under the lowercased type, so
	 * "MSG_WO" and "msg_wo" share a list while MessageType keeps the original spelling.
	 */
	private SyncStatItem AddProcessStats(String messageType){	
		SyncStatItem processStats = new SyncStatItem();		
		
		processStats.MessageType = messageType; 
		
		ArrayList<SyncStatItem> _statsforMessageType = _processStats.get(messageType.toLowerCase());
		//No message type stats has been tracked, create new tracking entry
		if (_statsforMessageType == null){
			_statsforMessageType = new ArrayList<SyncStatItem>();	
			_processStats.put(messageType.toLowerCase(), _statsforMessageType);
		}		
		//add newly tracked item to the statistics
		_statsforMessageType.add(processStats);
		
		return processStats;
	}

}
