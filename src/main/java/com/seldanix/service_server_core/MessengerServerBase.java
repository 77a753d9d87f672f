/*
 * Serves one IPC pair on the shared MessengerServer. Incoming Bundles are either internal
 * commands, which carry activity-state and start-time reports, or are routed by their "class" int
 * to registered AsyncIpcMessageReceiver objects. onClientConnected queries the client's activity
 * state and starts a once-a-second ping thread. checkActivityStatusChange turns raw client states
 * into rough active, paused or destroyed states, notifies receivers, detects crashes and drives
 * usage logging. Start and last-alive records are kept in SharedPreferences so that
 * reportAllNoEndedLog can later report sessions that never logged an end.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.seldanix.service_client.ContentsReigister;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for its own ipc pair id. setMessengerServerImpl is the hook
 * through which receivers are attached.
 */
public class MessengerServerBase implements MessengerServer.MessageListener {
    private static final String TAG = "MessengerServerBase";

    /**
     * Passing this as cmd_id to buildIpcBundle leaves the "cmd" key out of the bundle.
     */
    public static final int CMD_ID_invalid = -1;

    /**
     * Rough states use 10–12, so they stay apart from the raw client states that
     * checkActivityStatusChange maps into them.
     */
    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;


    /**
     * One file is shared by every instance and by reportAllNoEndedLog, which clears the whole
     * file.
     */
    private static String PREFS_FILE = "seldanix_service_sdk_start_log";

    private MessengerServer mMessengerServer;
    private String mIpcPairId;
    /**
     * Incremented before each send, so the first message gets track id 1. It is atomic because
     * both the monitor thread and the main thread send.
     */
    private final AtomicInteger mTrackId = new AtomicInteger(0);

    private String mContentId;
    private String mMainContentId;

    /**
     * Replaced receivers get SetMessengerServer(null). OnControlMessage's result is returned
     * directly from onIpcMessage. OnLinkedActivityStatusChange runs on the main thread, and only
     * when the rough state changes.
     */
    public interface AsyncIpcMessageReceiver
    {
        public void SetMessengerServer(MessengerServerBase messenger_server);
        public Bundle OnControlMessage(Bundle ipc_obj);
        public void OnLinkedActivityStatusChange(
                int old_rough_status, int new_rough_status);
    }

    /**
     * Holds at most one receiver per class id, keyed by the "class" int of incoming bundles.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers =
            new SparseArray<AsyncIpcMessageReceiver>();

    private ReceiverDispatcherServerSite mReceiverDispatcherServerSite = null;
    private DownloaderServerSite mDownloaderServerSite = null;
    private SettingsServerSite mSettingsServerSite = null;

    /**
     * State evaluation and living-time saves are posted here, so the state fields below are
     * changed on the main thread.
     */
    private Handler mMainThreadhandler = new Handler(Looper.getMainLooper());

    /**
     * Every start or stop increments this token. A monitor thread loops only while the token still
     * equals the value it captured, so any increment ends the old thread after its current sleep.
     */
    private volatile int mActivityMonitorToken = 0;
    public boolean mIsClientActivityCrashed = false;
    public boolean mUnderQuickShutdown = false;
    /**
     * Holds the last raw state. The initial 6 falls into the default branch of the state switch,
     * so it counts as destroyed.
     */
    public int mClientActiviyState = 6;
    public int mClientActivityRoughState = ACTIVITY_destroyed;

    /**
     * -1 means no start is known. Only positive values are used, and they are subtracted from
     * SystemClock.elapsedRealtime() to get a duration in milliseconds.
     */
    private long mContentStartTimeStamp = -1;

    private SharedPreferences mSaveLogPerfs;
    /**
     * The revision is appended at use. Example: main "M", content "C" and revision "1.2.3" give
     * "Start||M||C||1.2.3". Splitting on "||" then yields tag, main, content and revision, which
     * is what reportAllNoEndedLog relies on.
     */
    private String mLogStartTag;
    private String mLogLastPausedtTag;


    public MessengerServerBase(Context ctx, MessengerServer ms,
            String content_id, String main_content_id, String ipc_pair_id) {

        Log.i(TAG, "MessengerServerBase(): content_id=" + content_id +
                " ipc_pair_id=" + ipc_pair_id);

        mMessengerServer = ms;
        mIpcPairId = ipc_pair_id;
        mContentId = content_id;
        mMainContentId = main_content_id;

        // Registers with the server before the receivers below exist.
        mMessengerServer.RegisterListener(mIpcPairId, this);

        // prefs keeping the start and last alive records of the content
        mSaveLogPerfs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Only reports the failure to the user log and continues.
        if(mSaveLogPerfs == null) {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                    "{\"ERROR\":\"SaveLogPerfs is null\"}", true);
            Log.e(TAG, "MessengerServerBase(): load prefs file failed");
        }
        mLogStartTag = "Start||" + mMainContentId + "||" + mContentId + "||";
        mLogLastPausedtTag = "LastAlived||" + mMainContentId + "||" + mContentId + "||";

        // When the socket receiver singleton is absent, the field stays null. Registering id 72
        // with null then only clears that slot.
        if ( CastLinkerSocketReceiver.getInstance() != null ) {
            mReceiverDispatcherServerSite = new ReceiverDispatcherServerSite(ctx,
                    CastLinkerSocketReceiver.getInstance());
        } else {
            Log.e(TAG, "MessengerServerBase(): initial ReceiverDispatcherServerSite failed");
        }
        mDownloaderServerSite = new DownloaderServerSite(ctx, content_id,
                ms.GetBackgroundDownloadManager());
        mSettingsServerSite = new SettingsServerSite(ctx);

        // Each registration goes through RegisterMessageReceiver, so setMessengerServerImpl runs
        // once per non-null receiver.
        RegisterMessageReceiver(
                72,
                mReceiverDispatcherServerSite);
        RegisterMessageReceiver(
                63,
                ActivityLifeStatusReceiverPin.getInstance()
                        .createReceiver(mContentId, this));
        RegisterMessageReceiver(82,
                mDownloaderServerSite);
        RegisterMessageReceiver(
                92,
                mSettingsServerSite);
    }

    /**
     * Reports an unexpected END for each Start record that has a matching LastAlived record, using
     * the saved living time in seconds. Example: "LastAlived||M||C||1.2.3" holding 125000 gives an
     * END with 125. Start records without a LastAlived partner are dropped unreported when the
     * file is cleared.
     */
    public static void reportAllNoEndedLog(Context ctx) {
        SharedPreferences perfs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if( perfs != null ) {

            Map<String, ?> records = perfs.getAll();
            Set<String> keys = records.keySet();

            for (String records_name : keys) {
                // An indexOf result of 0 means the key starts with the prefix.
                if (records_name.indexOf("Start||") == 0) {

                    // Swaps the prefix to find this session's last-alive key.
                    String content_last_alive_token = "LastAlived||" +
                            records_name.substring("Start||".length());
                    if (records.containsKey(content_last_alive_token)) {

                        String[] log_name_parts = content_last_alive_token.split("\\|\\|");
                        // String.split drops trailing empty strings, so an empty revision yields
                        // three parts and falls into the mismatch branch.
                        if (log_name_parts.length == 4) {

                            String debug_info_string;
                            try {
                                JSONObject debug_info = new JSONObject();
                                debug_info.put("Action",
                                        UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
                                debug_info.put("unexpectedEnd", true);
                                debug_info.put("MainContent", log_name_parts[1]);
                                debug_info.put("Content",log_name_parts[2]);
                                debug_info.put("Ver", log_name_parts[3]);
                                debug_info.put("PID", android.os.Process.myPid());
                                debug_info_string = debug_info.toString();
                            } catch (JSONException e1) {
                                Log.e(TAG, "packDebugInfo(): JSON error");
                                debug_info_string = "{}";
                            }

                            Log.i(TAG, "reportAllNoEndedLog(): report mainContent=" +
                                    log_name_parts[1] + " time_elapsed(ms)=" + perfs.getLong(
                                    content_last_alive_token, 0));

                            // The arguments follow the order used by logContentEnd: revision,
                            // content, then main content.
                            UserLogProxy.packUserLogMessage(
                                    UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                                    perfs.getLong(content_last_alive_token, 0) / 1000,
                                    log_name_parts[3], log_name_parts[2],
                                    log_name_parts[1], true);

                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY",
                                    "EMPTY", debug_info_string, true);

                        } else {
                            Log.e(TAG, "reportAllNoEndedLog(): parts mismatch");
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY",
                                    "EMPTY", "{\"ERROR\":\"reportAllNoEndedLog(): parts mismatch\"}", true);
                        }
                    }
                }
            }
            // Runs after the loop and removes every key, including those that were not reported.
            // commit writes synchronously.
            perfs.edit().clear().commit();
        } else {
            Log.e(TAG, "reportAllNoEndedLog(): perfs is null, and failed to created");
        }
    }


    /**
     * Returns null for internal messages and for class ids with no receiver. Bundle.getInt gives 0
     * when "class" is missing, so such a message is looked up under id 0.
     */
    @Override
    public Bundle onIpcMessage(Bundle ipc_obj) {
        Bundle bundle = null;

        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        if ( is_internal ) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        } else {
            int class_id = ipc_obj.getInt("class");
            if ( mMessageReceivers.get(class_id) != null ) {
                bundle = mMessageReceivers.get(class_id).OnControlMessage(ipc_obj);
            }
        }

        return bundle;
    }

    /**
     * Replies to tracked messages are only logged, not routed to receivers.
     */
    @Override
    public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        Log.i(TAG, " Get track_id=" + async_msg_track_id +
                " msg=" + ConstGlobal.SimpleUnpackString(ipc_reply_obj));
    }

    @Override
    public void onClientConnected() {
        // The answer comes back as a "getActStateResult" internal message, which sets the initial
        // rough state.
        Bundle query_msg = BuildIpcInternalBundle("getActState");
        SendIpcMessage(query_msg);

        // Restarting invalidates any monitor thread left from an earlier connection.
        startActivityMonitor();
    }


    /**
     * Passing null only unregisters. An existing receiver is detached with
     * SetMessengerServer(null) before it is removed.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {

        // detach the receiver registered before for this class id
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if ( old_one != null ) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(class_id);
        }

        if ( message_receiver != null ) {
            setMessengerServerImpl(message_receiver);
            mMessageReceivers.put(class_id, message_receiver);
        }
    }

    public boolean SendIpcMessage(Bundle ipc_obj) {
        // The false result on failure is what the monitor thread treats as loss of the client.
        return mMessengerServer.SendIpcMessage(mIpcPairId, mTrackId.incrementAndGet(), ipc_obj);
    }

    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();

        ipc_obj.putBoolean("internalMsg", true);
        // onIpcMessage checks these two keys to route internal commands to handleInternalMessage.
        ipc_obj.putString("cmd_str", cmd_str);

        return ipc_obj;
    }

    /**
     * Omits "cmd" when cmd_id is CMD_ID_invalid, and omits "params" when params is null.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params)
    {
        Bundle ipc_obj = new Bundle();

        ipc_obj.putInt("class", target_class_id);
        if ( cmd_id != CMD_ID_invalid ) {
            ipc_obj.putInt("cmd", cmd_id);
        }
        if ( params != null ) {
            ipc_obj.putBundle("params", params);
        }
        return ipc_obj;
    }



    public String getIpcPairId() {
        return mIpcPairId;
    }

    /**
     * Called for each non-null receiver. This version only logs an error, so receivers are
     * attached only where a subclass overrides it.
     */
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }


    /**
     * Runs under the instance lock together with stopActivityMonitor, so token increments do not
     * interleave. Each new thread pings about once per second while its token is current.
     */
    private synchronized void startActivityMonitor() {
        mActivityMonitorToken++;
        final int current_token = mActivityMonitorToken;
        new Thread(new Runnable() {

            @Override
            public void run() {

                int sleep_cnt = 0;
                while ( current_token == mActivityMonitorToken ) {
                    Bundle ping_msg = BuildIpcInternalBundle("ping");

                    // sleep_cnt cycles 1, 2 … 19, 0, so the living time is saved on every 20th
                    // ping, roughly every 20 seconds.
                    sleep_cnt = (sleep_cnt + 1) % 20;
                    if ( sleep_cnt == 0 ) {

                        mMainThreadhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped until a start timestamp has been adopted from
                                // reportStartTimeLogStatus.
                                if ( mContentStartTimeStamp > 0 ) {
                                    long time_elapsed =
                                            SystemClock.elapsedRealtime() - mContentStartTimeStamp;

                                    updateContentLivingTime(time_elapsed);
                                }
                            }
                        });

                    }

                    if ( !SendIpcMessage(ping_msg) ) {
                        // Stopping first ends this loop after its sleep.
                        stopActivityMonitor();

                        // The token is captured after the stop. If the monitor is restarted within
                        // the 500 ms, the token differs and the forced destroyed report is
                        // skipped.
                        final int current_token1 = mActivityMonitorToken;
                        mMainThreadhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ( current_token1 == mActivityMonitorToken ) {
                                    // A raw state of 6 falls into the default branch of the
                                    // switch, which gives destroyed.
                                    checkActivityStatusChange(6);
                                }
                            }
                        }, 500);
                    }

                    SystemClock.sleep(1000);
                }
            }
        }).start();
    }

    private synchronized void stopActivityMonitor() {
        mActivityMonitorToken++;
    }

    /**
     * All evaluation is posted to the main thread, including calls arriving from the monitor
     * thread or from internal messages.
     */
    private void checkActivityStatusChange(int current_status ) {
        final int f_current_status = current_status;
        mMainThreadhandler.post(new Runnable() {
            @Override
            public void run() {

                int new_rough_state;
                // Example: raw states 1 to 3 give active, 4 gives paused, and any other value
                // gives destroyed.
                switch (f_current_status) {
                    case 1:
                    case 2:
                    case 3:
                        new_rough_state = ACTIVITY_active;
                        break;
                    case 4:
                        new_rough_state = ACTIVITY_paused;
                        break;
                    default:
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                }

                // Reaching destroyed while the previous raw state was below 4 counts as a crash.
                // Example: raw 3 followed by a ping failure becomes 6, and the crash flag is set.
                // Destroyed after raw 4 leaves the flag as it was.
                if ( new_rough_state != ACTIVITY_destroyed ) {
                    mIsClientActivityCrashed = false;
                } else if( mClientActiviyState < 4 ) {
                    // destroyed without having been paused first
                    mIsClientActivityCrashed = true;
                }

                // Stored after the crash check, because that check needs the previous raw state.
                mClientActiviyState = f_current_status;

                // Receivers and logging see only rough changes. A move from raw 1 to raw 2 stays
                // active and notifies no one.
                if (mClientActivityRoughState != new_rough_state) {

                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_state;

                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId +
                            " change to " + new_rough_state);

                    for ( int i = 0; i < mMessageReceivers.size(); ++i ) {
                        mMessageReceivers.valueAt(i).OnLinkedActivityStatusChange(
                                old_rough_status, mClientActivityRoughState);
                    }

                    // logging
                    logActivityStatus(old_rough_status, mClientActivityRoughState);
                }


                // A raw state below 4 means the client is running again, so any pending
                // quick-shutdown flag is dropped.
                if ( mClientActiviyState < 4 ) {
                    mUnderQuickShutdown = false;
                }

                if ( mClientActivityRoughState == ACTIVITY_destroyed ) {
                    // After destroyed, pings stop until onClientConnected starts a new monitor.
                    stopActivityMonitor();
                }

                if ( mClientActivityRoughState == ACTIVITY_destroyed  &&
                        mIsClientActivityCrashed ) {

                    // A set quick-shutdown flag suppresses one crash report and is consumed here
                    // instead.
                    if( !mUnderQuickShutdown ) {

                        Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId +
                                " Found crash");

                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH,
                                0, getApplicationRevision(mMainContentId), mContentId, mMainContentId, true);
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY",
                                "EMPTY", packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH), true);

                        mMessengerServer.OnClientCrashed(mIpcPairId);
                    } else {
                        mUnderQuickShutdown = false;
                    }
                }
            }
        });
    }

    /**
     * Commands are matched by prefix, and the remainder is parsed as JSON. Example:
     * "reportActState{\"newState\":4}" gives 4, which maps to paused. A JSON error drops the
     * message without changing any state.
     */
    private void handleInternalMessage(String internal_msg) {
        if ( internal_msg.indexOf("getActStateResult") == 0 ) {
            int current_activity_state;
            try {
                JSONObject json_result = new JSONObject(
                        internal_msg.substring("getActStateResult".length()));
                current_activity_state = json_result.getInt("curState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }
            checkActivityStatusChange(current_activity_state);
        } else if ( internal_msg.indexOf("reportActState") == 0 ) {
            int current_activity_state;
            try {
                JSONObject josn_result = new JSONObject(
                        internal_msg.substring("reportActState".length()));
                current_activity_state = josn_result.getInt("newState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }

            checkActivityStatusChange(current_activity_state);
        } else if( internal_msg.indexOf("setQuickShutdown") == 0 ){
            mUnderQuickShutdown = true;
        } else if ( internal_msg.indexOf("reportStartTimeLogStatus") == 0 ) {
            try {
                JSONObject json_result = new JSONObject(
                        internal_msg.substring( "reportStartTimeLogStatus".length() ) );
                long start_time = json_result.getLong("startTime");
                boolean is_logged = json_result.getBoolean("isLogged");

                // START is logged once per content and revision while its prefs record exists.
                if ( !isStartTimeLogExisted() ) {

                    Log.i(TAG, "handleInternalMessage(): log START tv_version=" +
                            getApplicationRevision(mMainContentId) +
                            " main_content_id=" + mMainContentId +
                            " content_id=" + mContentId);

                    // The client says it already logged the start, but no record exists, so the
                    // start is logged again.
                    if ( is_logged ) {
                        Log.w(TAG, "WARNING: relog the start time");
                    }

                    logContentStart(start_time);

                    // Tells the client that the start has now been recorded.
                    Bundle report_start_time_logged = BuildIpcInternalBundle("notifyStartTimeBeLogged");
                    SendIpcMessage(report_start_time_logged);
                }
                // Adopted even when START was not logged again, so durations and living-time saves
                // still work for a resumed session.
                mContentStartTimeStamp = start_time;

            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportStartTimeLogStatus JSON error");
            }
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }


    /**
     * A change from destroyed to active asks the client for its start-time status. The reply
     * arrives as "reportStartTimeLogStatus". A change from paused to active triggers nothing.
     */
    private void logActivityStatus(int old_rough_state, int new_rough_state) {

        // log START
        if ( new_rough_state == ACTIVITY_active  &&
                old_rough_state == ACTIVITY_destroyed ) {

            Bundle get_start_time = BuildIpcInternalBundle("getStartTimeLogStatus");
            SendIpcMessage(get_start_time);
        } else if( new_rough_state == ACTIVITY_destroyed &&
                mContentStartTimeStamp > 0 ) {
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;

            Log.i(TAG, "logActivityStatus(): log END tv_version=" +
                    getApplicationRevision(mMainContentId) +
                    " main_content_id=" + mMainContentId +
                    " content_id=" + mContentId +
                    " duration=" + time_elapsed);

            logContentEnd(time_elapsed);

            // Reset so a later destroyed change cannot log a second END for the same start.
            mContentStartTimeStamp = -1;

        } else if ( new_rough_state == ACTIVITY_paused &&
                mContentStartTimeStamp > 0 ) {
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
            // Pausing saves the living time, so an END can still be reported later by
            // reportAllNoEndedLog if no normal end follows.
            updateContentLivingTime(time_elapsed);
        }
    }

    private String getApplicationRevision( String content_id ) {
        ContentsReigister.contentPackage content_pacakge =
                ContentsRegistryMapReceiverPin.getContentInfo(content_id);
        if ( content_pacakge != null) {
            return content_pacakge.getStringValue("TvRevision");
        } else {
            // This fallback also becomes part of the prefs keys when the registry has no entry.
            return "0.0.0";
        }
    }

    private String packDebugInfo( int action ) {

        JSONObject debug_info = new JSONObject();
        try {
            debug_info.put("Action", action);
            debug_info.put("MainContent", mMainContentId);
            debug_info.put("Content", this.mContentId);
            debug_info.put("Ver", getApplicationRevision(mMainContentId));
            debug_info.put("PID", android.os.Process.myPid());
            return debug_info.toString();
        } catch (JSONException e1) {
            Log.e(TAG, "packDebugInfo(): JSON error");
            // The fallback keeps the debug-info log entry valid JSON.
            return "{\"ERROR\":true}";
        }
    }

    private boolean isStartTimeLogExisted() {
        // The key includes the revision, so a new revision of the same content logs a fresh START.
        return mSaveLogPerfs.contains(mLogStartTag + getApplicationRevision(mMainContentId));
    }

    private void logContentStart(long start_time) {
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START,
                0, getApplicationRevision(mMainContentId), mContentId, mMainContentId, true);

        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY",
                "EMPTY", packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START), true);

        mSaveLogPerfs.edit().putLong(
                mLogStartTag + getApplicationRevision(mMainContentId), start_time).commit();
    }

    private void updateContentLivingTime(long time_elapsed) {
        // Each save overwrites the previous value with the latest elapsed milliseconds.
        mSaveLogPerfs.edit().putLong(
                mLogLastPausedtTag + getApplicationRevision(mMainContentId), time_elapsed).commit();
    }

    private void logContentEnd(long time_elapsed) {

        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                time_elapsed / 1000, getApplicationRevision(mMainContentId), mContentId,
                mMainContentId, true);
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY",
                "EMPTY", packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END), true);

        SharedPreferences.Editor perfs_editor = mSaveLogPerfs.edit();
        // Removing both records keeps reportAllNoEndedLog from reporting this finished session
        // again.
        perfs_editor.remove(mLogStartTag + getApplicationRevision(mMainContentId));
        perfs_editor.remove(mLogLastPausedtTag + getApplicationRevision(mMainContentId));
        perfs_editor.commit();
    }
}
