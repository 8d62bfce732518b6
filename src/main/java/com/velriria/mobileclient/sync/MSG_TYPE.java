/*
 * String constants naming sync message types; ContentParser compares incoming "type" values
 * against them ignoring case, and AckOutputMessage uses ACK and NACK as its own type.
 */
package com.velriria.mobileclient.sync;

public class MSG_TYPE {

    
    public static final String ACK = "MSG_ACK";
    public static final String NACK = "MSG_NACK";
    public static final String WO = "MSG_WO";
    /**
     * For this type ContentParser both stores the objects as rows and collects file details from
     * them.
     */
    public static final String WOATTACHMENT = "MSG_FilesToClient";
    public static final String MASTERDATA = "MSG_MasterData";
    public static final String SCHEMAUPDATE = "MSG_SchemaUpdate";
    public static final String LOGON = "MSG_LogOn";
    public static final String MESSAGE = "MSG_Message";
    public static final String BLACKLIST = "MSG_Blacklist";
    public static final String DIAGNOSTICS = "MSG_Diagnostics";
    public static final String FILEINQUEUEACK = "MSG_FileInQueueAck";
    public static final String FILEINQUEUENACK = "MSG_FileInQueueNack"; 

}
