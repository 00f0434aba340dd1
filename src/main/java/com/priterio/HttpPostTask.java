/*
 * Sends an HTTP POST with no body to a given URL on a worker thread, telling the midlet before and
 * after. run first signals event 3 and raises the status to the SMS account plus one, then sets a
 * network mode derived from the game mode captured at construction. Event 5 follows only when the
 * status code is read without an IOException.
 */
package com.priterio;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpPostTask implements Runnable {

    private String url;
    private final MoMIDlet midlet;

    /**
     * Read once in the constructor, so later mode changes do not affect this task.
     */
    private int gameMode = -1;

    public HttpPostTask(MoMIDlet app, String url) {
        midlet = app;
        gameMode = -1;
        this.url = url;
        gameMode = midlet.getGameMode();

    }

    public final synchronized void run() {
        HttpConnection httpConnection = null;
        try {

            midlet.eventAction(3, null);

            MoMIDlet.setStatus(midlet.getSMSAccount() + 1);

            // map the game mode to a network mode
            int networkMode = 0;
            // Modes -1 and 0 map to 0, and modes 2 and 3 map to 3; any other value, such as 1,
            // keeps 0.
            if (gameMode == -1) {
                networkMode = 0;
            } else if (gameMode == 0) {
                networkMode = 0;
            } else if (gameMode == 2) {
                networkMode = 3;
            } else if (gameMode == 3) {
                networkMode = 3;
            }

            MoMIDlet.con.setNetworkMode(networkMode);

            httpConnection = (HttpConnection) Connector.open(url);
            String ua = "Profile/MIDP-2.0, Configuration/CLDC-1.1";
            String content = "application/x-www-form-urlencoded";
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("User-Agent", ua);
            httpConnection.setRequestProperty("Content-Type", content);
            // The status code is read only to send the request, and its value is ignored.
            httpConnection.getResponseCode();

            midlet.eventAction(5, null);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
