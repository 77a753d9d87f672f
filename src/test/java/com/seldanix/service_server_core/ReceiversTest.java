/*
 * Drives the settings and downloader receivers through connected clients. The settings test uses
 * two pairs to show that a value set through one is read through the other, since all contents
 * share one prefs file. The download test checks the enqueued destination and the status query
 * against Robolectric's DownloadManager shadow.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void settingSetByOneContentIsReadByAnother() throws Exception {
        MessengerServer service = TestClient.startService();
        TestClient writer = TestClient.connected(service, "writer");
        TestClient reader = TestClient.connected(service, "reader");

        Bundle params = new Bundle();
        params.putString("key", "volume");
        // Before any set, CMD_get answers a bundle without "value" rather than null; removing
        // "value" before the last read shows the reader's answer comes from storage, not from the
        // request.
        assertFalse(reader.call(92, SettingsServerSite.CMD_get, params).containsKey("value"));
        params.putString("value", "7");
        assertEquals("7", writer.call(92, SettingsServerSite.CMD_set, params).getString("value"));
        params.remove("value");
        assertEquals("7", reader.call(92, SettingsServerSite.CMD_get, params).getString("value"));

        writer.end();
        reader.end();
    }

    @Test
    public void downloadIsEnqueuedForTheContentAndItsStatusRead() throws Exception {
        MessengerServer service = TestClient.startService();
        TestClient client = TestClient.connected(service, "download");

        Bundle params = new Bundle();
        params.putString("url", "http://localhost/files/pack.zip");
        long id = client.call(82, DownloaderServerSite.CMD_download, params).getLong("downloadId");
        DownloadManager.Request request =
                shadowOf(service.GetBackgroundDownloadManager()).getRequest(id);
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith("/Download/content-download/pack.zip"));
        // The shadow's status is set directly and the query must read it back; id + 1 was never
        // enqueued, so its answer must carry no status.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);

        params.putLong("downloadId", id);
        assertEquals(DownloadManager.STATUS_RUNNING,
                client.call(82, DownloaderServerSite.CMD_query, params).getInt("status"));
        params.putLong("downloadId", id + 1);
        assertFalse(client.call(82, DownloaderServerSite.CMD_query, params)
                .containsKey("status"));

        client.end();
    }
}
