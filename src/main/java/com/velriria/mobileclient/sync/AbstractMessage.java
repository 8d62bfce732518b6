/*
 * Base for sync messages: holds one type string, set at construction and changeable by subclasses.
 */
package com.velriria.mobileclient.sync;

public class AbstractMessage {
	
	protected String _messageType;
	 
	public AbstractMessage(String messageType){
		this.setMessageType(messageType);		
	}	
	
	protected void setMessageType(String messageType) {
		_messageType = messageType;
	}
	public String getMessageType() {
		return _messageType;
	}
}
