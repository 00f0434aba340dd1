/*
 * Starts a background thread as soon as it is constructed. The thread POSTs to a validation URL
 * with the midlet's getTextSMSFormat text appended. On a 200 response it reads the first two bytes
 * of the body, and "ok" sets network mode 1 on the GameConfig and moves to the next screen. A
 * failed connection, a non-200 status or any other body shows one of the two failure screens.
 */
package com.priterio;

import com.priterio.ui.MScreen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ValidationThread implements Runnable{

    public ValidationThread(GameConfig main, boolean testMode){
        controller = main;
        thread = null;
        connection = null;
        inputStream = null;
        // thread is always null at this point, so every instance starts its own thread. controller
        // is assigned before start, so run sees it.
        if(thread == null){
            thread = new Thread(this);
            thread.start();
        } 
    }
    
    public final void run() {
        String url = "http://validation.example/?demo=";
    	int mode;
    	
    	// Serial mode 3 replaces the default host with the server base URL held in
    	// RecordStoreManager.
    	if( (mode = GameConfig.getSerialMode()) == 3){
    		url = RecordStoreManager.serverBaseUrl+"demo=";
    	}
        
        String validationString = null;
        try{
            boolean success = true;
            try{
             	connection = (HttpConnection)Connector.open(url + RecordStoreManager.midlet.getTextSMSFormat());
                String ua = "Profile/MIDP-2.0, Configuration/CLDC-1.1";
                String ct = "application/x-www-form-urlencoded";
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("User-Agent", ua);
                connection.setRequestProperty("Content-Type", ct);
                
                int responseCode = connection.getResponseCode();
                if(responseCode == 200){
                    inputStream = connection.openDataInputStream();
                    // The loop stops after two bytes or at end of stream. The string is always
                    // built from both slots, and an unread slot stays a zero byte, so a shorter
                    // body never equals "ok".
                    byte b[] = new byte[2];
                    int i = 0;
                    int rsize = 0;
                    while(true){
                    	if(i == 2 || rsize == -1)
                    		break;
						rsize = inputStream.read(b, i, 2-i);
						i += rsize;
                    }
                    validationString = new String(b);                   
                }else{
                    success = false;
					MScreen.getMScreen().stopShowSamsungLogo();
    				MScreen.getMScreen().showConnectValidateFail();
                }
            }
            catch (Exception exception){
                success = false;
                MScreen.getMScreen().stopShowSamsungLogo();
    			MScreen.getMScreen().showConnectValidateFail();
            }finally{
                if(inputStream != null)
                    inputStream.close();
                    
                if(connection != null)
                    connection.close();
            }
            // Every path that clears success has already shown the connection failure screen.
            if(!success)return;

            if( (validationString == null) || validationString.equals("")){
                MScreen.getMScreen().stopShowSamsungLogo();
            	MScreen.getMScreen().showCheckValidateFailScreen();
            }else if(validationString.equals("ok")){
        		controller.setNetworkMode(1);
              
				MScreen.getMScreen().showNextScreen();
            }else{
                MScreen.getMScreen().stopShowSamsungLogo();
            	MScreen.getMScreen().showCheckValidateFailScreen();
            }
            return;            
        }catch(IOException ioexception){
            ioexception.printStackTrace();
        }

    }
    
    private Thread thread;
    private HttpConnection connection;
    private DataInputStream inputStream;
    private final GameConfig controller;


}
