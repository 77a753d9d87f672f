/*
 * Checks the cast bridge end to end: a line from a TCP sender must reach a connected client as a
 * class-72 message, and the client's class-72 call must reach the sender as a line.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastLinkerTest {

    @Test
    public void senderLineReachesClientAndClientAnswerReachesSender() throws Exception {
        TestClient client = TestClient.connected(TestClient.startService(), "cast");

        try (Socket sender = new Socket("127.0.0.1", CastLinkerSocketReceiver.LISTEN_PORT)) {
            new PrintWriter(sender.getOutputStream(), true).println("hello device");
            // The first message a client gets after connecting is the getActState command, so the
            // sender's line is expected second.
            TestClient.waitFor(() -> client.messages.size() > 1);
            Bundle message = client.messages.get(1);
            assertEquals(72, message.getInt("class"));
            assertEquals("hello device", message.getBundle("params").getString("data"));

            Bundle params = new Bundle();
            params.putString("data", "hello phone");
            client.call(72, MessengerServerBase.CMD_ID_invalid, params);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(sender.getInputStream(), "UTF-8"));
            // Blocks until the server writes the line; writeLine flushes each line, so no further
            // step is needed.
            assertEquals("hello phone", reader.readLine());
        }
        client.end();
    }
}
