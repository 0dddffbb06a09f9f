package com.zenrimex.zmf;

import org.json.JSONObject;

/**
 * Receives the JSON notifications that Zmf.sendMessage posts; name is one of the Zmf event codes.
 */
public interface ZmfObserver {
    public void handleNotification(int name, JSONObject object);
}
