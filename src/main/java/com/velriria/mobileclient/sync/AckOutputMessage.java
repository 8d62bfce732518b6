/*
 * An acknowledgement reply for one processed incoming message, recording that message's type and
 * id, and switching between ACK and NACK through setErrorMessage.
 */
package com.velriria.mobileclient.sync;

public class AckOutputMessage extends OutputMessage {

	private String _errorMessage;
	private String _processedMessageType;
	private String _processedMessageId;
	
	public AckOutputMessage() {
		//empty ACK message. Later message type is reset to MSG_NACK in case error occured.
		super(MSG_TYPE.ACK);
	}
	
	public AckOutputMessage(String incomingRequestType, String incomingRequestId) {	
		super(MSG_TYPE.ACK);		
		setProcessedMessageType(incomingRequestType);
		setProcessedMessageId(incomingRequestId);
	}
	
	public String getProcessedMessageType() {
		return _processedMessageType;
	}
	private void setProcessedMessageType(String messageType) {
		_processedMessageType = messageType;
	}
	
	public String getProcessedMessageId() {
		return _processedMessageId;
	}
	private void setProcessedMessageId(String messageId) {
		_processedMessageId = messageId;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}
	/**
	 * A non-null error makes this a NACK and null makes it an ACK again, so the type always
	 * follows the latest call.
	 */
	public void setErrorMessage(String errorMessage) {
		_errorMessage = errorMessage;
		if (errorMessage == null)
			this.setMessageType(MSG_TYPE.ACK);
		else
			this.setMessageType(MSG_TYPE.NACK);
	}
	
	
}
