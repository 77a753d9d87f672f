package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Receiver of class 92: the service's settings, shared by all contents in one prefs file.
 */
public class SettingsServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    public static final int CMD_get = 1;
    public static final int CMD_set = 2;

    /**
     * One file for all contents, so a key set by one content is read by every other.
     */
    private static String PREFS_FILE = "seldanix_service_sdk_settings";

    private SharedPreferences mSettings;

    public SettingsServerSite(Context ctx) {
        mSettings = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public void SetMessengerServer(MessengerServerBase messenger_server) {
    }

    /**
     * CMD_set stores "value" under "key"; both commands answer the stored "value", absent if none.
     */
    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        String key = params.getString("key");

        // Any cmd other than CMD_set acts as a get.
        if ( ipc_obj.getInt("cmd") == CMD_set ) {
            // commit() writes before returning, so the read below sees the new value. A set
            // without "value" puts null, which removes the key.
            mSettings.edit().putString(key, params.getString("value")).commit();
        }

        Bundle reply = new Bundle();
        if ( mSettings.contains(key) ) {
            // Every stored value is a String, so the null default is never used after contains().
            reply.putString("value", mSettings.getString(key, null));
        }
        return reply;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }
}
