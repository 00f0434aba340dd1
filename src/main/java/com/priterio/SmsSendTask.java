package com.priterio;

import com.priterio.ui.MScreen;

import javax.wireless.messaging.MessageConnection;

/**
 * Worker that raises the SMS account, switches the network mode according to
 * the game mode and reports the result to the midlet.
 */
final class SmsSendTask implements Runnable {

    // Thread variables
    private MoMIDlet midlet;
    private String address;
    private String serviceCode;
    private String content;
    private MessageConnection connection = null;

    // Game mode captured when the task was created.
    private int gameMode = -1;

    // SMS account captured when the task was created, restored on failure.
    private int smsAccount = 0;
    private boolean pending = true;

    /*
     * Constructor.
     */
    public SmsSendTask(String address, String code, String content, MoMIDlet midlet) {
        this.address = address;
        this.serviceCode = code;
        this.content = content;
        this.midlet = midlet;
        this.gameMode = midlet.getGameMode();
        this.smsAccount = midlet.getSMSAccount();
    }

    /**
     * Raises the status to the current SMS account plus one, maps the captured game mode to a
     * network mode and reports event 5. Only the non-INTL path reports event 3 first.
     */
    public final void run() {

        try {

            if (midlet.getCountryDomain().equals("INTL")) {

                MoMIDlet.setStatus(midlet.getSMSAccount() + 1);

                // map the game mode to a network mode
                int networkMode = 0;
                // Modes -1 and 0 map to 0, and modes 2 and 3 map to 3. Any other mode keeps 0.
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
                // After this point a failure no longer rolls back, even if eventAction(5) throws.
                pending = false;
                midlet.eventAction(5, null);

                MScreen.isAvalableSendSMS = false;
            } else {
                midlet.eventAction(3, null);

                MoMIDlet.setStatus(midlet.getSMSAccount() + 1);

                // map the game mode to a network mode
                int networkMode = 0;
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

                pending = false;
                midlet.eventAction(5, null);

                MScreen.isAvalableSendSMS = false;
            }

        } catch (Exception e) {

            if (pending) {
                // Restores the raw game mode captured at construction, not the mapped value. The
                // account restored is the one read then, not the raised one.
                MoMIDlet.con.setNetworkMode(gameMode);
                MoMIDlet.setStatus(smsAccount);
            }
            // The message has the form "address:<address>:<code>.<exception>".
            midlet.eventAction(1, "address:" + address + ":" + serviceCode + "." + e);

            MScreen.isAvalableSendSMS = false;

        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
