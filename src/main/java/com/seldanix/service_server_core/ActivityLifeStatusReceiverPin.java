package com.seldanix.service_server_core;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Keeps each content's class-63 receiver, so any client can read the life status of a content:
 * its last rough activity state and whether its activity crashed.
 */
public class ActivityLifeStatusReceiverPin {
    /**
     * Created lazily on the first getInstance() call and never replaced afterwards.
     */
    private static ActivityLifeStatusReceiverPin sInstance = null;

    // used on the main thread only
    private HashMap<String, LifeStatusReceiver> mReceivers =
            new HashMap<String, LifeStatusReceiver>();

    /**
     * Synchronized so that two threads calling this first still get one shared instance.
     */
    public static synchronized ActivityLifeStatusReceiverPin getInstance() {
        if ( sInstance == null ) {
            sInstance = new ActivityLifeStatusReceiverPin();
        }
        return sInstance;
    }

    /**
     * A later call for the same content id replaces the earlier receiver, so status reads go to
     * the newest one.
     */
    public MessengerServerBase.AsyncIpcMessageReceiver createReceiver(String content_id,
            MessengerServerBase messenger_server) {
        LifeStatusReceiver receiver = new LifeStatusReceiver(messenger_server);
        mReceivers.put(content_id, receiver);
        return receiver;
    }

    private class LifeStatusReceiver implements MessengerServerBase.AsyncIpcMessageReceiver {
        private MessengerServerBase mMessengerServer;
        /**
         * A content whose activity has reported nothing yet reads as destroyed.
         */
        private int mRoughStatus = MessengerServerBase.ACTIVITY_destroyed;

        LifeStatusReceiver(MessengerServerBase messenger_server) {
            mMessengerServer = messenger_server;
        }

        @Override
        public void SetMessengerServer(MessengerServerBase messenger_server) {
        }

        /**
         * Answers "status" and "crashed" of the content in "contentId"; a content never seen is
         * destroyed and not crashed.
         */
        @Override
        public Bundle OnControlMessage(Bundle ipc_obj) {
            // The lookup goes through the shared map rather than this receiver, so any client can
            // ask about any content id.
            LifeStatusReceiver receiver =
                    mReceivers.get(ipc_obj.getBundle("params").getString("contentId"));

            Bundle reply = new Bundle();
            if ( receiver != null ) {
                reply.putInt("status", receiver.mRoughStatus);
                // The crash flag comes from the server of the content being asked about, not from
                // the asking client's server.
                reply.putBoolean("crashed", receiver.mMessengerServer.isLinkedActivityCrashed());
            } else {
                reply.putInt("status", MessengerServerBase.ACTIVITY_destroyed);
                reply.putBoolean("crashed", false);
            }
            return reply;
        }

        @Override
        public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
            mRoughStatus = new_rough_status;
        }
    }
}
