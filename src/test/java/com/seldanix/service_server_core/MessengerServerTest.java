/*
 * Exercises MessengerServer through TestClient under Robolectric: routing by class id, the
 * activity-state protocol sent as internal command strings, crash detection, and the start-time
 * usage log kept in a prefs file. Each test starts a fresh service. Most tests finish with end(),
 * which reports the activity destroyed so the pings stop. Assertions read user-log records back
 * from the Android log and read the start log straight from SharedPreferences.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

import org.chromium.userlog.UserLog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessengerServerTest {

    /** Asks receiver 63 for the content's life status. */
    private static Bundle lifeStatus(TestClient client, String content_id) {
        Bundle params = new Bundle();
        params.putString("contentId", content_id);
        return client.call(63, MessengerServerBase.CMD_ID_invalid, params);
    }

    /**
     * Opens the prefs file in which the server keeps its start-time log, so tests can seed it or
     * inspect it.
     */
    private static SharedPreferences startLog() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "seldanix_service_sdk_start_log", Context.MODE_PRIVATE);
    }

    @Test
    public void startPairsClientAndHandsEachReceiverTheServer() throws Exception {
        TestClient client = TestClient.connected(TestClient.startService(), "start");

        // Fails on any MessengerServerBase log entry containing "need to be override", then
        // expects getActState as the first internal command the client received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessengerServerBase")) {
            assertFalse(item.msg, item.msg.contains("need to be override"));
        }
        assertEquals("getActState", client.commands().get(0));
        client.end();
    }

    @Test
    public void routesByClassIdAndLogsClientReplies() throws Exception {
        TestClient client = TestClient.connected(TestClient.startService(), "route");

        Bundle status = lifeStatus(client, "content-route");
        // A content that class 63 has never seen reads as destroyed, and the call to class 5 is
        // expected to come back with no reply bundle.
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, status.getInt("status"));
        assertNull(client.call(5, MessengerServerBase.CMD_ID_invalid, new Bundle()));

        Bundle answer = new Bundle();
        answer.putString("ok", "yes");
        // The client's answer to track id 7 is expected to be logged with the bundle in its
        // toString form.
        client.reply(7, answer);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessengerServerBase")) {
            logged |= item.msg.equals(" Get track_id=7 msg={ok=yes}");
        }
        assertTrue(logged);
        client.end();
    }

    @Test
    public void activityStateMovesRoughStateAndTellsReceivers() throws Exception {
        TestClient client = TestClient.connected(TestClient.startService(), "state");
        // Waits until at least one ping has arrived, with the clock moving forward in 500 ms
        // steps.
        TestClient.waitFor(() -> client.pings > 0);

        // Through receiver 63, curState 2 is expected to read as ACTIVITY_active and newState 4 as
        // ACTIVITY_paused.
        client.tell("getActStateResult{\"curState\":2}");
        Bundle status = lifeStatus(client, "content-state");
        assertEquals(MessengerServerBase.ACTIVITY_active, status.getInt("status"));

        client.tell("reportActState{\"newState\":4}");
        // A truncated JSON body and a result without an object come next; the status must stay
        // paused, so malformed commands are expected to change nothing.
        client.tell("reportActState{newState:");
        client.tell("getActStateResult[]");
        status = lifeStatus(client, "content-state");
        assertEquals(MessengerServerBase.ACTIVITY_paused, status.getInt("status"));

        // destroyed after a pause is no crash
        client.end();
        status = lifeStatus(client, "content-state");
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, status.getInt("status"));
        assertFalse(status.getBoolean("crashed"));
    }

    @Test
    public void clientGoneWhileActiveIsLoggedAsCrashAndDropsThePair() throws Exception {
        MessengerServer service = TestClient.startService();
        TestClient client = TestClient.connected(service, "crash");
        client.tell("getActStateResult{\"curState\":1}");

        // Once gone is set, every later delivery to the client throws DeadObjectException, as
        // after its process dies; the server is expected to notice and write a crash user log.
        client.gone = true;
        TestClient.waitFor(() -> !ShadowLog.getLogsForTag(UserLogProxy.USER_LOG_TAG).isEmpty());
        // Without content info, the version in the crash record is expected to be "0.0.0".
        JSONObject crash = TestClient.userLogs(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH).get(0);
        assertEquals("0.0.0", crash.getString("Ver"));
        assertEquals("content-crash", crash.getString("Content"));
        assertEquals("main-crash", crash.getString("MainContent"));

        // the pair's id reaches no receiver any more; its life status stays readable
        assertNull(lifeStatus(new TestClient(service, "pair-crash"), "content-crash"));
        TestClient other = TestClient.connected(service, "other");
        Bundle status = lifeStatus(other, "content-crash");
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, status.getInt("status"));
        assertTrue(status.getBoolean("crashed"));
        other.end();
    }

    @Test
    public void quickShutdownMakesTheNextDestroyANormalEnd() throws Exception {
        MessengerServer service = TestClient.startService();
        TestClient client = TestClient.connected(service, "quick");
        client.tell("getActStateResult{\"curState\":1}");
        // After setQuickShutdown, losing the client while it is active must end in destroyed with
        // no crash record.
        client.tell("setQuickShutdown");

        client.gone = true;
        TestClient other = TestClient.connected(service, "watch");
        TestClient.waitFor(() -> lifeStatus(other, "content-quick")
                .getInt("status") == MessengerServerBase.ACTIVITY_destroyed);
        assertTrue(TestClient.userLogs(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH).isEmpty());
        other.end();
    }

    @Test
    public void usageLogRecordsStartLivingTimeAndEnd() throws Exception {
        TestClient client = new TestClient(TestClient.startService(), "pair-usage");
        Bundle content_info = new Bundle();
        content_info.putString("TvRevision", "3.2.1");
        // The "TvRevision" entry of the content info becomes the version in the records and the
        // last part of the start-log key.
        client.connect("content-usage", "main-usage", content_info);

        client.tell("getActStateResult{\"curState\":1}");
        assertTrue(client.commands().contains("getStartTimeLogStatus"));
        long start_time = SystemClock.elapsedRealtime();
        String report = "reportStartTimeLogStatus{\"startTime\":" + start_time + ",\"isLogged\":";
        // The report with isLogged false is expected to produce exactly one start record and a
        // notifyStartTimeBeLogged command; the repeat with true must add no second record.
        client.tell(report + "false}");
        client.tell(report + "true}");

        List<JSONObject> starts = TestClient.userLogs(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START);
        assertEquals(1, starts.size());
        assertEquals("3.2.1", starts.get(0).getString("Ver"));
        assertTrue(client.commands().contains("notifyStartTimeBeLogged"));
        // Start-log keys join the main content id, the content id and the version with "||", after
        // a Start or LastAlived prefix.
        String key = "||main-usage||content-usage||3.2.1";
        assertTrue(startLog().contains("Start" + key));

        long before_pause = SystemClock.elapsedRealtime();
        client.tell("reportActState{\"newState\":4}");
        // Pausing is expected to store the time elapsed since start as LastAlived, so it can be no
        // less than the time that had passed before the pause.
        assertTrue(startLog().getLong("LastAlived" + key, 0) >= before_pause - start_time);

        long before_end = SystemClock.elapsedRealtime();
        client.end();
        long after_end = SystemClock.elapsedRealtime();
        // The end record's Value is whole seconds since start, bounded by the clock read just
        // before and just after end().
        long seconds = TestClient.userLogs(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END).get(0)
                .getLong("Value");
        assertTrue(seconds >= (before_end - start_time) / 1000);
        assertTrue(seconds <= (after_end - start_time) / 1000);
        assertTrue(startLog().getAll().isEmpty());
    }

    @Test
    public void unendedSessionsAreReportedAtTheNextStart() throws Exception {
        // Seeds three sessions: one with a start and a last-alive time, one with only a start, and
        // one whose key lacks the main, content and version parts.
        startLog().edit()
                .putLong("Start||main-old||content-old||1.4", 1)
                .putLong("LastAlived||main-old||content-old||1.4", 65900)
                .putLong("Start||main-new||content-new||1.4", 1)
                .putLong("Start||broken", 1)
                .putLong("LastAlived||broken", 5000)
                .commit();

        TestClient.startService();

        List<JSONObject> ends = TestClient.userLogs(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
        assertEquals(1, ends.size());
        // A last-alive time of 65900 ms minus the start of 1 ms is 65899 ms, reported as 65 whole
        // seconds; the entry with only a start is expected to give no end record.
        assertEquals(65, ends.get(0).getLong("Value"));
        assertEquals("1.4", ends.get(0).getString("Ver"));
        assertEquals("content-old", ends.get(0).getString("Content"));
        assertEquals("main-old", ends.get(0).getString("MainContent"));
        boolean mismatch = false;
        for (JSONObject info : TestClient.userLogs(UserLog.USER_ACTION_DEBUG_INFO)) {
            // The malformed key is expected to produce a debug-info record whose MainContent text
            // mentions a parts mismatch, and every entry must be cleared afterwards.
            mismatch |= info.getString("MainContent").contains("parts mismatch");
        }
        assertTrue(mismatch);
        assertTrue(startLog().getAll().isEmpty());
    }
}
