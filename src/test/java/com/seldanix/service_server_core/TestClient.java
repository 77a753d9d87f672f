/*
 * Plays the client side of the Messenger protocol inside a test. It binds to the service, sends
 * MSG_CONNECT, MSG_IPC and MSG_IPC_REPLY tagged with its pair id, and collects what the server
 * sends back. Every send runs the main looper until it is idle, so the server's handling and any
 * reply are done before the send returns, which lets call read its reply at once. Replies are kept
 * by track id, pings are only counted, and other messages are kept in order. The gone flag sits in
 * a Binder in front of the real handler and turns each incoming delivery into a
 * DeadObjectException.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * A client of the bound MessengerServer, as a content in another process uses it; once gone,
 * every message to it fails as it does when that process has died.
 */
class TestClient {
    static MessengerServer startService() {
        // Builds the service through Robolectric and runs its onCreate, so start-up work such as
        // reporting unended sessions happens here.
        return Robolectric.buildService(MessengerServer.class).create().get();
    }

    final List<Bundle> messages = new ArrayList<Bundle>(); // from the server, pings left out
    int pings = 0;
    volatile boolean gone = false;

    private final String mPairId;
    private final Messenger mServer;
    private final Messenger mSelf;
    private final HashMap<Integer, Bundle> mReplies = new HashMap<Integer, Bundle>();
    private int mTrackId = 0;

    TestClient(MessengerServer service, String pair_id) {
        mPairId = pair_id;
        mServer = new Messenger(service.onBind(new Intent()));
        // Runs on the main looper: an MSG_IPC_REPLY is filed under its arg1 track id, and a "ping"
        // command only bumps the counter, so messages keeps only the other traffic.
        final Messenger live = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle ipc = msg.getData().getBundle("ipc");
                if ( msg.what == MessengerServer.MSG_IPC_REPLY ) {
                    mReplies.put(msg.arg1, ipc);
                } else if ( "ping".equals(ipc.getString("cmd_str")) ) {
                    pings++;
                } else {
                    messages.add(ipc);
                }
            }
        });
        // The server receives this wrapper as replyTo, never the live Messenger, so setting gone
        // makes every later send to this client fail.
        mSelf = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if ( gone ) {
                    throw new DeadObjectException();
                }
                return live.getBinder().transact(code, data, reply, flags);
            }
        });
    }

    /** A client of pair "pair-NAME" connected for content "content-NAME" of "main-NAME". */
    static TestClient connected(MessengerServer service, String name) {
        TestClient client = new TestClient(service, "pair-" + name);
        client.connect("content-" + name, "main-" + name, null);
        return client;
    }

    /** Reports the activity destroyed, which ends the pings. */
    void end() {
        tell("reportActState{\"newState\":6}");
    }

    /**
     * A null content info is sent as it is, and the server then stores nothing for the main
     * content.
     */
    void connect(String content_id, String main_content_id, Bundle content_info) {
        Message msg = Message.obtain(null, MessengerServer.MSG_CONNECT);
        msg.getData().putString("contentId", content_id);
        msg.getData().putString("mainContentId", main_content_id);
        msg.getData().putBundle("contentInfo", content_info);
        send(msg);
    }

    /** Sends an IPC message and answers the server's reply, null if it gave none. */
    Bundle call(Bundle ipc) {
        // Track ids start at 1 and grow with each call, so a reply left from an earlier call never
        // matches the current one.
        Message msg = Message.obtain(null, MessengerServer.MSG_IPC, ++mTrackId, 0);
        msg.getData().putBundle("ipc", ipc);
        send(msg);
        // Null when the server sent no reply for this track id during the looper run, for example
        // for an unknown pair.
        return mReplies.get(mTrackId);
    }

    Bundle call(int class_id, int cmd, Bundle params) {
        return call(MessengerServerBase.buildIpcBundle(class_id, cmd, params));
    }

    void tell(String cmd_str) {
        call(MessengerServerBase.BuildIpcInternalBundle(cmd_str));
    }

    void reply(int track_id, Bundle ipc) {
        Message msg = Message.obtain(null, MessengerServer.MSG_IPC_REPLY, track_id, 0);
        msg.getData().putBundle("ipc", ipc);
        send(msg);
    }

    /** The command strings of the internal messages received so far. */
    List<String> commands() {
        List<String> commands = new ArrayList<String>();
        for (Bundle ipc : messages) {
            commands.add(ipc.getString("cmd_str"));
        }
        return commands;
    }

    private void send(Message msg) {
        msg.getData().putString("pairId", mPairId);
        // replyTo is set on every message because the server records it at connect and answers
        // MSG_IPC through it.
        msg.replyTo = mSelf;
        try {
            mServer.send(msg);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // Draining the main looper makes the exchange synchronous: the server's handler and its
        // reply to this client both run before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the clock moving, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each moving the looper clock 500 ms and sleeping 10 ms of real time so
        // socket threads can progress; that is at most 250 s of looper time before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if ( condition.getAsBoolean() ) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The user-log records of the action written so far. */
    static List<JSONObject> userLogs(int action) throws Exception {
        List<JSONObject> records = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UserLogProxy.USER_LOG_TAG)) {
            // Every entry under the user-log tag is parsed as JSON, and records of other actions
            // are skipped.
            JSONObject record = new JSONObject(item.msg);
            if ( record.getInt("Action") == action ) {
                records.add(record);
            }
        }
        return records;
    }
}
