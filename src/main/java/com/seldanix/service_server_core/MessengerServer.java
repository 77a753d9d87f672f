/*
 * Hosts the server end of a Messenger channel that clients bind to, and keeps state for each pair
 * under the "pairId" that every message carries. All incoming messages run on the main looper.
 * MSG_CONNECT records the client's reply Messenger and creates the pair's MessengerServerBase on
 * the first connect. MSG_IPC hands the payload to that pair's listener and sends the result back
 * as MSG_IPC_REPLY with the same track id, and MSG_IPC_REPLY passes a client's answer on to the
 * listener. Outgoing messages go through SendIpcMessage to the recorded Messenger, and
 * OnClientCrashed forgets the pair.
 */
package com.seldanix.service_server_core;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.seldanix.service_client.ContentsReigister;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The bound service that pairs each client (a content in another process) with its
 * MessengerServerBase over Messenger IPC.
 */
public class MessengerServer extends Service {
    private static final String TAG = "MessengerServer";

    /**
     * Message codes shared with clients; arg1 carries the track id that matches an MSG_IPC to its
     * MSG_IPC_REPLY.
     */
    public static final int MSG_CONNECT = 1;
    public static final int MSG_IPC = 2;
    public static final int MSG_IPC_REPLY = 3;

    public interface MessageListener {
        public Bundle onIpcMessage(Bundle ipc_obj);
        public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj);
        public void onClientConnected();
    }

    // read by the ping threads too
    private ConcurrentHashMap<String, Messenger> mClients =
            new ConcurrentHashMap<String, Messenger>();
    private ConcurrentHashMap<String, MessageListener> mListeners =
            new ConcurrentHashMap<String, MessageListener>();

    private Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String pair_id = data.getString("pairId");
            // The listener is looked up before the switch, so for MSG_CONNECT it is whatever an
            // earlier connect of the same pair left behind.
            MessageListener listener = mListeners.get(pair_id);

            switch (msg.what) {
                case MSG_CONNECT:
                    onConnect(pair_id, data, msg.replyTo);
                    break;
                case MSG_IPC:
                    // An IPC for an unknown or dropped pair gets no reply at all, so the sender's
                    // call finds no answer; the crash test expects exactly that.
                    if ( listener == null ) {
                        Log.e(TAG, "handleMessage(): no pair " + pair_id);
                        return;
                    }
                    Bundle reply_obj = listener.onIpcMessage(data.getBundle("ipc"));
                    // A null result from the listener is still sent, as a reply whose "ipc" entry
                    // is null.
                    Message reply = Message.obtain(null, MSG_IPC_REPLY, msg.arg1, 0);
                    reply.getData().putString("pairId", pair_id);
                    reply.getData().putBundle("ipc", reply_obj);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Log.e(TAG, "handleMessage(): reply failed, pairId=" + pair_id);
                    }
                    break;
                case MSG_IPC_REPLY:
                    if ( listener != null ) {
                        listener.onIpcMessageReply(msg.arg1, data.getBundle("ipc"));
                    }
                    break;
                default:
                    Log.e(TAG, "handleMessage(): unknown message " + msg.what);
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each service creation, before any client can bind; the start-log test expects
        // sessions left open by an earlier run to be reported here.
        MessengerServerBase.reportAllNoEndedLog(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void onConnect(String pair_id, Bundle data, Messenger client) {
        String main_content_id = data.getString("mainContentId");
        Bundle content_info = data.getBundle("contentInfo");
        // Content info is optional; when present it is stored under the main content id and
        // replaces any earlier entry.
        if ( content_info != null ) {
            ContentsRegistryMapReceiverPin.putContentInfo(main_content_id,
                    new ContentsReigister.contentPackage(content_info));
        }
        // Storing the client before anything else means a reconnect with a new Messenger redirects
        // all later sends for the pair.
        mClients.put(pair_id, client);

        // Only the first connect of a pair creates a server; later connects reuse the registered
        // listener and only call onClientConnected again.
        if ( mListeners.get(pair_id) == null ) {
            // the constructor registers the new pair through RegisterListener
            new MessengerServerBase(this, this, data.getString("contentId"), main_content_id,
                    pair_id) {
                @Override
                protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
                    message_receiver.SetMessengerServer(this);
                }
            };
        }
        // This depends on the constructor above having called RegisterListener; otherwise the get
        // returns null.
        mListeners.get(pair_id).onClientConnected();
    }

    public void RegisterListener(String pair_id, MessageListener listener) {
        mListeners.put(pair_id, listener);
    }

    /**
     * Returns false when the pair has no recorded client or the send throws, for example because
     * the client's process has died.
     */
    public boolean SendIpcMessage(String pair_id, int track_id, Bundle ipc_obj) {
        Messenger client = mClients.get(pair_id);
        if ( client == null ) {
            return false;
        }
        Message msg = Message.obtain(null, MSG_IPC, track_id, 0);
        msg.getData().putString("pairId", pair_id);
        msg.getData().putBundle("ipc", ipc_obj);
        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "SendIpcMessage(): client gone, pairId=" + pair_id);
            return false;
        }
    }

    public DownloadManager GetBackgroundDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Drops the pair from both maps, so until it connects again its MSG_IPC gets no reply and
     * SendIpcMessage returns false.
     */
    public void OnClientCrashed(String pair_id) {
        mClients.remove(pair_id);
        mListeners.remove(pair_id);
    }
}
