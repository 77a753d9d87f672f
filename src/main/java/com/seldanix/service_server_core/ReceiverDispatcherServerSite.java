package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;

/**
 * Receiver of class 72: passes each line of the cast senders to the client, under "data", and
 * writes the client's class-72 "data" to the senders.
 */
public class ReceiverDispatcherServerSite implements MessengerServerBase.AsyncIpcMessageReceiver,
        CastLinkerSocketReceiver.SenderLineListener {

    private CastLinkerSocketReceiver mSocketReceiver;
    /**
     * Volatile because onSenderLine reads it on sender threads while SetMessengerServer runs on
     * the main thread.
     */
    private volatile MessengerServerBase mMessengerServer = null;

    public ReceiverDispatcherServerSite(Context ctx, CastLinkerSocketReceiver socket_receiver) {
        mSocketReceiver = socket_receiver;
    }

    /**
     * Listens to the senders while it holds a server; null stops that.
     */
    @Override
    public void SetMessengerServer(MessengerServerBase messenger_server) {
        // The server is set before the listener is added, so a line arriving right after
        // addListener already finds it.
        mMessengerServer = messenger_server;
        if ( messenger_server != null ) {
            mSocketReceiver.addListener(this);
        } else {
            mSocketReceiver.removeListener(this);
        }
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        // The client's text goes to every connected sender. The null reply means the client gets
        // no reply bundle.
        mSocketReceiver.writeLine(ipc_obj.getBundle("params").getString("data"));
        return null;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }

    @Override
    public void onSenderLine(String line) {
        // read on a sender's thread, while SetMessengerServer may run on the main thread
        MessengerServerBase messenger_server = mMessengerServer;
        if ( messenger_server != null ) {
            Bundle params = new Bundle();
            params.putString("data", line);
            // Pushed as class 72 with no command id. Lines arriving while no server is held are
            // dropped.
            messenger_server.SendIpcMessage(MessengerServerBase.buildIpcBundle(
                    72, MessengerServerBase.CMD_ID_invalid, params));
        }
    }
}
