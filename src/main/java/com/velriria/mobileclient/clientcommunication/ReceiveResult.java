/*
 * Holds the outcome of one receive call: a success flag, the server's message counts and the
 * received array.
 */
package com.velriria.mobileclient.clientcommunication;

import org.json.JSONArray;

public class ReceiveResult {
    public boolean Success;
    public int MessagesRetrieved;
    public int MessagesAvailableOnServer;
    public JSONArray Data;
}
