/*
 * Checks SMS pricing for a list of countries by sending one HTTP POST whose request headers carry
 * the parameters. start runs run on a new thread, which tells the midlet the check began (event
 * 8), builds parallel key and value arrays from countryData, and passes them to sendRequest. The
 * response body, or an error text, is appended to resultLog and handed back through event 9.
 */
package com.priterio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class SmsChecker implements Runnable {
	/**
	 * Row 0 supplies the seven shared fields, and each row c supplies the per-country fields at
	 * indices 7 to 11; every row needs at least 12 entries.
	 */
	private String[][] countryData = null;
	private String[] requestKeys = null;
	private String[] countries = null;
	private String[] requestValues = null;
	private String responseBody = "";
	/**
	 * Never reset, so text accumulates across repeated runs on the same instance.
	 */
	private String resultLog = "";
	private MoMIDlet midlet;
        
	/**
	 * The first seven names become headers on their own; names 7 to 11 appear only inside the
	 * checkN values.
	 */
	public static final String[] PARAM_NAMES = { "passwd", "handsetid", "gamecode", "gameversion", "resourceversion", "firmwareid", "time", "countryid", "price", "sms", "shortcode", "mnc" };
        
	public SmsChecker(String[][] countryData, String[] countries, MoMIDlet midlet) {
		this.countries = countries;
		this.countryData = countryData;
                this.midlet = midlet;
	}
        
	public final void start() {
		(new Thread(this)).start();
	}
        
	/**
	 * Synchronized so overlapping runs on one instance don't interleave writes to the shared
	 * request arrays and log.
	 */
	public final synchronized void run() {
            try {
                midlet.eventAction(8,null);
                try {
                    int nCountries = this.countries.length;
                    // Holds 7 fixed entries, one countrycount and one check per country; for 2
                    // countries that is 10 slots: 0-6 fixed, 7 countrycount "2", 8 check1, 9
                    // check2.
                    this.requestKeys = new String[7 + (1 + nCountries)];
                    this.requestValues = new String[7 + (1 + nCountries)];
                    int ind = 0;

                    for(ind = 0; ind < 7; ++ind) {
                        this.requestKeys[ind] = PARAM_NAMES[ind];
                        this.requestValues[ind] = this.countryData[0][ind];
                    }

                    this.requestKeys[ind] = "countrycount";
                    this.requestValues[ind++] = (new StringBuffer()).append(nCountries).append("").toString();

                    // one "checkN" entry per country, built from the per-country fields
                    for(int c = 0; c < nCountries; ++c) {
                        this.requestKeys[ind] = (new StringBuffer()).append("check").append(c + 1).toString();
                        // Yields e.g. "countryid:A;price:B;sms:C;shortcode:D;mnc:E", where A to E
                        // are the row's fields 7 to 11.
                        this.requestValues[ind++] = (new StringBuffer()).append(PARAM_NAMES[7]).append(":").append(this.countryData[c][7]).append(";")
                                    .append(PARAM_NAMES[8]).append(":").append(this.countryData[c][8]).append(";")
                                    .append(PARAM_NAMES[9]).append(":").append(this.countryData[c][9]).append(";")
                                    .append(PARAM_NAMES[10]).append(":").append(this.countryData[c][10]).append(";")
                                    .append(PARAM_NAMES[11]).append(":").append(this.countryData[c][11]).toString();
                    }

                    this.sendRequest(this.requestValues);
                    System.gc();
                } catch (Exception ex) {
                    // responseBody is still "false" if sendRequest failed before reading, so the
                    // log reads like "false-" followed by the exception.
                    this.resultLog = (new StringBuffer()).append(this.resultLog).append(this.responseBody).append("-").append(ex).toString();
                }
            } catch(Exception e) {
            }
            // Outside both try blocks, so the midlet receives event 9 even when event 8 or the
            // error handling throws.
            midlet.eventAction(9,resultLog);
	}

	private void sendRequest(String[] param) throws IOException {
            // Stays "false" on any failure or when the server reports no positive length.
            this.responseBody = "false";
            HttpConnection hc = null;
            InputStream in = null;
            try {
                String url = midlet.getSMSCheckingURL();
                if(url == null) url = "https://smscheck.example/check/sms_check.php";
                hc = (HttpConnection)Connector.open(url);
                hc.setRequestMethod("POST");
                for(int i=0;i<this.requestKeys.length;i++){
                    // Relies on param being at least as long as requestKeys, since indices run
                    // over requestKeys.
                    hc.setRequestProperty(this.requestKeys[i], param[i]);
                }
                int rc = hc.getResponseCode();
                if (rc != 200) throw new IOException("HTTP response code: " + rc);
                in = hc.openInputStream();
                hc.getType();
                // A length of 0 or -1, which an unknown length gives, skips reading, leaving the
                // body "false".
                int length = (int)hc.getLength();
                if (length > 0) {
                    byte[] data = new byte[length];
                    int offset = 0;int read = 0;
                    // Repeats reads because one read may return fewer bytes than asked; it stops
                    // once offset reaches length or read returns -1.
                    while(offset!=length && read!=-1){
                        offset += (read = in.read(data, offset, length-offset));
                    }
                    this.responseBody = new String(data);
                }
            } catch (ClassCastException e) {
            // Connector.open returned a non-HTTP connection, so the cast above failed.
            throw new IllegalArgumentException("Not an HTTP URL");
            } finally {
                if (in != null) in.close();
                if (hc != null) hc.close(); 
            }
            this.resultLog = (new StringBuffer()).append(this.resultLog).append(this.responseBody).toString();
        }

}
