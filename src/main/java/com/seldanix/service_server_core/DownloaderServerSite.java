/*
 * Turns class-82 control messages for one content into DownloadManager calls. OnControlMessage
 * reads the command from "cmd" and its arguments from the "params" bundle. A download enqueues the
 * URL into the app's external Downloads directory, under a folder named for the content id, and
 * answers the id that DownloadManager returned. A query looks that id up and answers its status
 * column. The other callbacks do nothing.
 */
package com.seldanix.service_server_core;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

/**
 * Receiver of class 82: background downloads through Android's DownloadManager, saved in the
 * app's external Downloads folder under a folder named for the content.
 */
public class DownloaderServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private static final String TAG = "DownloaderServerSite";

    public static final int CMD_download = 1;
    public static final int CMD_query = 2;

    private Context mContext;
    private String mContentId;
    private DownloadManager mDownloadManager;

    public DownloaderServerSite(Context ctx, String content_id, DownloadManager download_manager) {
        mContext = ctx;
        mContentId = content_id;
        mDownloadManager = download_manager;
    }

    @Override
    public void SetMessengerServer(MessengerServerBase messenger_server) {
    }

    /**
     * CMD_download answers "downloadId"; CMD_query answers the download's "status", absent for an
     * unknown id.
     */
    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        Bundle reply = new Bundle();

        switch (ipc_obj.getInt("cmd")) {
            case CMD_download:
                Uri uri = Uri.parse(params.getString("url"));
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS,
                        mContentId + "/" + uri.getLastPathSegment());
                reply.putLong("downloadId", mDownloadManager.enqueue(request));
                break;
            case CMD_query:
                Cursor cursor = mDownloadManager.query(
                        new DownloadManager.Query().setFilterById(params.getLong("downloadId")));
                // An id that DownloadManager doesn't know gives no first row, so the reply carries
                // no "status" key rather than a default value.
                if ( cursor.moveToFirst() ) {
                    reply.putInt("status", cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                }
                cursor.close();
                break;
            default:
                // An unknown command is only logged, and the caller still gets an empty bundle
                // rather than null.
                Log.e(TAG, "OnControlMessage(): unknown cmd=" + ipc_obj.getInt("cmd"));
                break;
        }
        return reply;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }
}
