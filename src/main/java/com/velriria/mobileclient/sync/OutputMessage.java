/*
 * An AbstractMessage for outgoing messages; it only forwards the type.
 */
package com.velriria.mobileclient.sync;

public class OutputMessage extends AbstractMessage {
      
	public OutputMessage(String messageType) {
		super(messageType);		
		
	}
    
}
