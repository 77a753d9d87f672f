/*
 * Runs a TCP line server for cast senders and bridges it to listeners in this process. getInstance
 * opens the server socket once, and the constructor starts an accept thread that spawns one thread
 * per connected sender to run serveSender. Each sender thread registers its writer in mSenders,
 * hands every incoming line to each listener in mListeners, and removes the writer when the stream
 * ends or fails. writeLine sends a line to every writer still registered. Both lists are
 * copy-on-write because sender threads iterate them while other threads add and remove entries.
 */
package com.seldanix.service_server_core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide receiver of cast senders (phones linking to this device): it listens on
 * LISTEN_PORT, hands every text line a sender writes to each listener and writes lines back to
 * every connected sender.
 */
public class CastLinkerSocketReceiver {
    private static final String TAG = "CastLinkerSocketReceiver";

    /**
     * Opened with a plain ServerSocket, so it listens on every local address; the cast test
     * connects to it over loopback.
     */
    public static final int LISTEN_PORT = 38899;

    public interface SenderLineListener {
        public void onSenderLine(String line);
    }

    private static CastLinkerSocketReceiver sInstance = null;

    private ServerSocket mServerSocket;
    private CopyOnWriteArrayList<SenderLineListener> mListeners =
            new CopyOnWriteArrayList<SenderLineListener>();
    private CopyOnWriteArrayList<PrintWriter> mSenders = new CopyOnWriteArrayList<PrintWriter>();

    /**
     * Starts listening on the first call; null when the port can't be listened on.
     */
    public static synchronized CastLinkerSocketReceiver getInstance() {
        // After a failed listen sInstance stays null, so the next call tries the port again;
        // callers must be ready for a null result.
        if ( sInstance == null ) {
            try {
                sInstance = new CastLinkerSocketReceiver(new ServerSocket(LISTEN_PORT));
            } catch (IOException e) {
                Log.e(TAG, "getInstance(): listen on port " + LISTEN_PORT + " failed: " + e);
            }
        }
        return sInstance;
    }

    private CastLinkerSocketReceiver(ServerSocket server_socket) {
        mServerSocket = server_socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until the first accept failure ends this thread; senders already
                // connected keep being served, but no new one is accepted after that.
                while ( true ) {
                    try {
                        final Socket sender = mServerSocket.accept();
                        // Each sender gets its own thread, so a blocking readLine on one
                        // connection never holds up accepting or serving the others.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveSender(sender);
                            }
                        }).start();
                    } catch (IOException e) {
                        Log.e(TAG, "accept failed: " + e);
                        return;
                    }
                }
            }
        }).start();
    }

    private void serveSender(Socket sender) {
        PrintWriter writer = null;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(sender.getInputStream(), "UTF-8"));
            // Both directions use UTF-8, and the writer flushes on each println, so a line from
            // writeLine leaves at once.
            writer = new PrintWriter(
                    new OutputStreamWriter(sender.getOutputStream(), "UTF-8"), true);
            // The writer is registered only after both streams have opened, so writeLine reaches
            // this sender from here until the finally block removes it.
            mSenders.add(writer);

            String line;
            // readLine returns null when the sender closes its side, which ends the loop normally;
            // listeners run on this sender's thread, one line at a time, in registration order.
            while ( (line = reader.readLine()) != null ) {
                for (SenderLineListener listener : mListeners) {
                    listener.onSenderLine(line);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "serveSender(): sender lost: " + e);
        } finally {
            // If opening a stream failed, writer is still null and the remove changes nothing; the
            // socket is closed in either case.
            mSenders.remove(writer);
            try {
                sender.close();
            } catch (IOException e) {
                Log.w(TAG, "serveSender(): close failed: " + e);
            }
        }
    }

    public void addListener(SenderLineListener listener) {
        // addIfAbsent keeps a repeated registration of the same listener from delivering each line
        // twice.
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(SenderLineListener listener) {
        mListeners.remove(listener);
    }

    public void writeLine(String line) {
        // PrintWriter reports no write errors, so a line to a dropped sender is lost until that
        // sender's thread notices the end of its stream and removes the writer.
        for (PrintWriter writer : mSenders) {
            writer.println(line);
        }
    }
}
