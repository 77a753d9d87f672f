/*
 * Writes one user-log record at info level under USER_LOG_TAG, as a JSON object with the keys
 * Action, Value, Ver, Content, MainContent and Immediate. On a JSON error the record is skipped,
 * and an error goes to the class's own tag instead.
 */
package com.seldanix.service_server_core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes user-log records, one JSON object each, to the Android log under the tag "UserLog",
 * where they are read.
 */
public class UserLogProxy {
    private static final String TAG = "UserLogProxy";
    public static final String USER_LOG_TAG = "UserLog";

    public static void packUserLogMessage(int action, long value, String version,
            String content_id, String main_content_id, boolean immediate) {
        try {
            JSONObject record = new JSONObject();
            record.put("Action", action);
            record.put("Value", value);
            record.put("Ver", version);
            record.put("Content", content_id);
            record.put("MainContent", main_content_id);
            record.put("Immediate", immediate);
            Log.i(USER_LOG_TAG, record.toString());
        } catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): JSON error");
        }
    }
}
