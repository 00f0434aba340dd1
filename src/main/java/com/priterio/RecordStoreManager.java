/*
 * Keeps the application's shared state in static fields and saves two groups of it in the device
 * record store. The six unlock codes and their unlocked flags go in the store named by
 * recordStoreName. The settings go in the same name with "data" appended. Each group is written as
 * record 1 in a fixed DataOutputStream order, and the matching load method reads it back in that
 * same order. saveRecord and loadRecord pick the group by argument: 0 for codes, anything else for
 * settings. Errors are mostly logged through logMessage, and fatal ones go through exitWithCode,
 * which only records a code and sets a flag for callers to check.
 */
package com.priterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

class RecordStoreManager{

    /**
     * random starts null so that generateUnlockCodes creates it on first use.
     */
    public RecordStoreManager() {
		random = null;
    }

    /**
     * Resets only some settings fields in memory and does not save them, so call saveRecord(1) to
     * persist. regionCode, successCount, version, installTime and carrierCode are left unchanged.
     */
    public static void resetSettings() {
        sequence = 0;
        lastCode = -1;
        mode = -1;
        networkName = "NON";
        retryCount = 0;
        errorCount = 0;
        countryCode = "NON";
    }

    public static String getDefaultCode() {
        return "XE";
    }

    public static String getDefaultNetwork() {
        return "GSM_RUSSIA";
    }

    public static int getDigitCount() {
        return digitCount;
    }

    /**
     * Reads the whole resource into a buffer sized by available(), so it relies on that reporting
     * the full length. It decodes the bytes with the platform default encoding, splits on '\n' and
     * drops empty lines. It returns null if the read fails.
     */
    protected final String[] readLines(String fileName) {
		if(fileName.compareTo("") != 0 && fileName != null){
			
        	Vector lines = new Vector();

        	try{
        		int n  = 0;
        		InputStream in = getClass().getResourceAsStream(fileName);
        		DataInputStream dis = new DataInputStream(in);
				byte data[] = new byte[dis.available()];
				dis.readFully(data);

				String buffer = new String(data, 0, data.length);
				while(!buffer.equals("") && buffer != null){
					// The last line has no trailing newline, so it takes the rest of the buffer.
					if((n = buffer.indexOf('\n')) < 0 && buffer.length() > 0)
						n = buffer.length();
					String line = buffer.substring(0, n);

					if(n != buffer.length())
						buffer = buffer.substring(n+1, buffer.length());
					else
						buffer = "";
					if(line.compareTo("") != 0 && line != null){
						int i = 0;
						// A '\r' in the second half of the line is treated as a trailing carriage
						// return and cut off, so "ab\r" becomes "ab". A '\r' past index 0 but in
						// the first half keeps the text from the '\r' on, so "a\rbcd" (i=1,
						// half=2) becomes "\rbcd". A '\r' at index 0 is left as is.
						if((i = line.indexOf('\r')) > 0)
							if(i > line.length()/2)
								line = line.substring(0, i);
							else
								line = line.substring(i, line.length());
						lines.addElement(line);
					}
				}
				in.close();
				dis.close();
			}catch(Exception ex){     
        	    logMessage("Error checking convert.txt file : "+ex.getMessage());
	       		return null;
        	}

		    String result[] = new String[lines.size()];
		    for(int k = 0; k < result.length; k++)
				result[k] = (String)lines.elementAt(k);

			return result;
		}
		return null;
    }
    
    /**
     * Sets digitCount to 7 and builds paddedCode from rsName: shorter names are left-padded with
     * zeros to five characters and longer ones keep their first five. For example, "42" gives
     * "00042" and "ABCDEFG" gives "ABCDE". Any exception, such as a null rsName, leads to
     * exitWithCode(221).
     */
    public final void setInfoCode(String totalInfo, String rsName){
        try{
            digitCount = 7;
            paddedCode = rsName;
            
            int codeLength;
            
            if((codeLength = rsName.length()) < 5){
                int i2;
                for(i2 = 0; i2 < 5 - codeLength; i2++)
                    paddedCode = "0" + paddedCode;
                return ;
            } 
            if(codeLength > 5)
                paddedCode = paddedCode.substring(0, 5);    
        }
        catch(Exception exception){
            exitWithCode(221); 
        }
    }

    /**
     * Takes a prefix of fileName as the code. That is the first lengthOfRS characters when
     * positive. Otherwise it is the text ending five characters before the first '_' found past
     * index 0, or five characters before the end. For example, "abcdefghij" with 0 gives "abcde".
     * "game_x" gives substring(0,-1), which throws and leads to exitWithCode(220).
     */
    public final void parseCodeFromName(String fileName, int lengthOfRS){
        digitCount = 7;
        String name = null;
        if(fileName != null)
            try{
                if(lengthOfRS > 0){
                    name = fileName.substring(0, lengthOfRS);
                } else{
                    int i2 = 0;
                    
                    if((i2 = fileName.indexOf("_")) > 0)
                        name = fileName.substring(0, i2-5);
                    else
                        name = fileName.substring(0, fileName.length()-5);
                }
                
                name.length();
                paddedCode = name;                
            }catch(Exception ex){
            	exitWithCode(220);
            }    

		// Runs even when fileName is null or parsing failed, so paddedCode is always normalised to
		// five characters from whatever value it holds.
		int codeLength;
		
        if((codeLength = paddedCode.length()) < 5){
            int i3;
            for(i3 = 0; i3 < 5 - codeLength; i3++)
                paddedCode = "0" + paddedCode;
            return;
        } 
        if(codeLength > 5){
            paddedCode = paddedCode.substring(0, 5);
        } 
    }

    /**
     * Tests whether a store exists by opening it with creation turned off. Type 1 checks the data
     * store and any other value checks the base store. The close in finally ignores its own
     * failure, which covers rs still being null.
     */
    public static boolean checkRecordStore(int typeOfRS){
        RecordStore rs = null;
        
        try{
        	String s = recordStoreName;
            
            if(typeOfRS == 1)
            	s = recordStoreName + "data";
            
			rs =  RecordStore.openRecordStore(s, false);

        }catch(Exception exception){
            logMessage("RMS checking:"+exception);
			return false;
        }finally{
			try{
				rs.closeRecordStore();
			}catch(Exception ex){}        	
		}
		
		return true;
	}

    /**
     * 0 selects the base store, 1 the data store and 2 the "ppa" store. Any other value falls back
     * to the base name that s starts with. Failures, such as a store that does not exist, are only
     * logged.
     */
    private static void deleteRecordStore(int typeOfRS){
        try{
            String s = recordStoreName ;
            
            if(typeOfRS == 1)
            	s = recordStoreName+"data";
			else if(typeOfRS == 0)
            	s = recordStoreName ;
			else if(typeOfRS == 2)
            	s = recordStoreName+"ppa";

            RecordStore.deleteRecordStore(s);

            System.gc();
        }
        catch(Exception exception){
            logMessage("RMS delete error:"+exception);
        }
    }

    public final void deleteAllRecordStores(){
        deleteRecordStore(1);    
        deleteRecordStore(0);     
        deleteRecordStore(2);     
    }
    
    /**
     * Writes exactly six int/boolean pairs (30 bytes) as one record. The first save adds it, and
     * later saves overwrite it in place.
     */
    private static boolean saveUnlockCodes(){
		boolean flg = true;
        RecordStore rs = null;

        try{
	        rs =  RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream byte_arraystream1 = new ByteArrayOutputStream();
            DataOutputStream datastream1 = new DataOutputStream(byte_arraystream1);

            for(int i = 0; i < 6; i++){
                datastream1.writeInt(unlockCodes[i]);
                datastream1.writeBoolean(unlockedFlags[i]);
            }

			byte abyte0[] = byte_arraystream1.toByteArray();

			// Record IDs start at 1, so the first added record is the record 1 that setRecord and
			// the load methods use.
			if(rs.getNumRecords() == 0)
				rs.addRecord(abyte0, 0, abyte0.length);
			else
				rs.setRecord(1, abyte0, 0, abyte0.length);
		
			datastream1.close();    
        }catch(Exception exception){
	        logMessage("Unlocking Code saving error:"+exception);
	        flg = false;
        }finally {
			try{
				rs.closeRecordStore();
			} catch(Exception exception1){}
	    }
	    return flg;
    }

    /**
     * The field order and types written here must match loadSettings exactly; changing one without
     * the other misreads every later field. writeUTF throws on a null string, which is why the
     * string fields default to "NON".
     */
    private static boolean saveSettings(){
        RecordStore rs = null;
		boolean flg = true;
		int n = 0;		
        
        try{
	        rs =  RecordStore.openRecordStore(recordStoreName+"data", true);
            ByteArrayOutputStream byte_arraystream1 = new ByteArrayOutputStream();
            DataOutputStream datastream1 = new DataOutputStream(byte_arraystream1);
	        // n tracks progress for the error log: 0 means the open failed, 1 means a field write
	        // failed, 5 means the record write failed, and 7 means the close failed.
	        n = 1;

            datastream1.writeInt(mode);
	        
            datastream1.writeInt(lastCode);
	       
        	datastream1.writeInt(sequence);
	        
	        datastream1.writeUTF(networkName);            
	        datastream1.writeInt(retryCount);             

	        datastream1.writeUTF(regionCode);  
	                    
            datastream1.writeInt(errorCount);            
            datastream1.writeInt(successCount);             
            datastream1.writeInt(version);               
            datastream1.writeLong(installTime);          
            datastream1.writeUTF(countryCode);           
            datastream1.writeUTF(carrierCode);           
			n = 4;

            byte abyte0[] = byte_arraystream1.toByteArray();

        	n = 5;
			if(rs.getNumRecords() == 0)
				rs.addRecord(abyte0, 0, abyte0.length);
			else
				rs.setRecord(1, abyte0, 0, abyte0.length);
        
			n = 7;
			datastream1.flush();      
			datastream1.close();      
        }catch(Exception exception){   
	        logMessage("Etc data saving error:"+exception+"-"+n);
	        flg = false;
        }finally {
			try{
				rs.closeRecordStore();
			}catch(Exception ex){}        	
		}
		
		return flg;
        
    }

    /**
     * 0 saves the unlock codes; every other value saves the settings.
     */
    public final boolean saveRecord(int typeOfData){
		if(typeOfData == 0)
			return saveUnlockCodes();
		else
			return saveSettings();		
    }

    public final boolean loadRecord(int typeOfData){
		if(typeOfData == 0)
			return loadUnlockCodes();
		else
			return loadSettings();		
    }

    /**
     * Opens the base store, creating it if absent, and reads record 1. On a fresh empty store
     * getRecord throws, so the method logs the error, returns false and leaves the arrays
     * unchanged. It reads unlockCodes.length entries into both arrays, so they must stay the same
     * length.
     */
    private synchronized boolean loadUnlockCodes(){
        RecordStore rs = null;
		boolean flg = true;
        
        try{
	        rs =  RecordStore.openRecordStore(recordStoreName, true);

    		byte abyte0[] = rs.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = 
                    new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(
                bytearrayinputstream);

            for(int i = 0; i < unlockCodes.length; i++){
                unlockCodes[i] = datainputstream.readInt();
                unlockedFlags[i] = datainputstream.readBoolean();
            }

			datainputstream.close();    
        }catch(Exception exception){
	        logMessage("Unlocking Code load error:"+exception);
	        flg = false;
        }finally {
			try{
				rs.closeRecordStore();
			} catch(Exception exception1){}
        }
        return flg;
    }

    // reports success even when the settings record could not be read
    private synchronized boolean loadSettings(){
        RecordStore rs = null;
   
        try{
	        rs =  RecordStore.openRecordStore(recordStoreName+"data", true);

    		byte abyte0[] = rs.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = 
                    new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(
                    bytearrayinputstream);

            // Fields are assigned one at a time, so a short or damaged record updates the fields
            // before the failing read and leaves the later ones as they were.
            mode =  datainputstream.readInt();          
            lastCode  =  datainputstream.readInt();          
            sequence  =  datainputstream.readInt();          
            networkName  =  datainputstream.readUTF();       
            retryCount  =  datainputstream.readInt();        

            regionCode  =  datainputstream.readUTF();        
            errorCount  =  datainputstream.readInt();        
            successCount  =  datainputstream.readInt();      

            version  =  datainputstream.readInt();           
            installTime  =  datainputstream.readLong();      
            countryCode  =  datainputstream.readUTF();       
            carrierCode  =  datainputstream.readUTF();       

            datainputstream.close();   
        }catch(Exception exception){   
	        logMessage("SettingData load error:"+exception);
        }finally {
			try{
				rs.closeRecordStore();
			}catch(Exception exception1){}
		}

		return true;
    }    
    
    /**
     * Returns the trimmed JAD or manifest value. It returns null and logs if the property is
     * missing or midlet is not set, because calling trim on null throws.
     */
    public static String getAppProperty(String key){
    	try{
    	    return (midlet.getAppProperty(key)).trim();
    	}catch(Exception e){
    		logMessage("get App fail:"+key+"-"+e);
    		return null;
    	}
    }

    public static String getSystemProperty(String key){
    	try{
    	    return (System.getProperty(key)).trim();
    	}catch(Exception e){
    		logMessage("get Sys fail:"+key+"-"+e);
    		return null;
    	}
    }
    
    /**
     * When lockMode is 0 no store is needed, so it reports ready at once. Otherwise both the data
     * store and the base store must already exist.
     */
    public final boolean isRecordStoreReady(){

        boolean flg1 = true;
        boolean flg2 = true;

        if(lockMode == 0)return true;
        flg1 = checkRecordStore(1);
        flg2 = checkRecordStore(0);

		if(flg1 && flg2)
			return true;
		else
			return false;

    }

    /**
     * Makes six six-digit codes and replaces unlockedFlags with a new all-false array. It does not
     * assign unlockCodes or save anything; the caller must do both. Each code sums absolute random
     * ints until it passes 100000, adds digit i of the current millisecond time, keeps the value
     * mod 1000000, and lifts anything below 100000 by 100000. For example, 2345678 plus digit 7
     * gives 2345685, which becomes 345685. A remainder of 42000 becomes 142000.
     */
    public final int[] generateUnlockCodes(){
        try{
            int s[] = new int[6];
            unlockedFlags = new boolean[6];
            for(int i = 0; i < s.length; i++){
 				int j = i;

				RecordStoreManager manager = this;
                if(random == null)
                	((RecordStoreManager)(manager)).random = new Random();
                
                int m = 0;
                m = Math.abs(random.nextInt());
                while(m <= 100000){
                	m += Math.abs(random.nextInt());
                }
                
                
                // Digit j of the timestamp string is used, so the timestamp needs at least six
                // digits. If substring throws, the exception leads to exitWithCode(210).
                long mmm =  System.currentTimeMillis();
                if(mmm < (long)0){
                	mmm = -mmm;
                }
                String smmm = mmm+"";
                String sss = smmm.substring(j, j+1);
                int mmmm = Integer.parseInt(sss);
                
                m += mmmm;
                m = m % 1000000;
                if(m < 100000)
                	m += 100000;
                
                s[i] = m;
                unlockedFlags[i] = false;
            }

            return s;
        }catch(Exception calendar){
        	exitWithCode(210);
        	return null;
        }
    }

    /**
     * Returns the index of the first entry not yet unlocked. It also returns 0 when all six are
     * unlocked, so 0 alone does not tell those cases apart.
     */
    public static int findFirstLockedIndex(){
        int k = unlockedFlags.length;
        for(int i = 0; i < k; i++)
        {
			boolean temp = unlockedFlags[i];
            if(!temp)
                return i;
        }

        return 0;
    }

	/**
	 * Matches s exactly against the decimal text of the stored code, with no trimming. On a match
	 * it marks the entry unlocked and saves the codes. If the save fails it calls exitWithCode(4),
	 * but it still returns true.
	 */
	public final boolean verifyUnlockCode(String s, int index){
		if(unlockCodes.length <= index)return false;
        if(((new StringBuffer()).append(unlockCodes[index]).append("").toString()).equals(s)) {
            unlockedFlags[index] = true;
        	boolean trueFlg = saveRecord(0);
        	if(!trueFlg)
        		exitWithCode(4);
        	return true;
        } else{
            return false;
        }
    }

    /**
     * Does not stop the application; it only stores the code and raises exited for callers to act
     * on.
     */
    public static void exitWithCode(int code){
    	exitCode = code;
        logMessage("MData exit:"+code);
		exited = true;
	}

    /**
     * Compares each single character with delimiter, so a delimiter longer than one character
     * never matches. "a,b,,c" with "," gives ["a","b","","c"], and "a," gives ["a"] with no
     * trailing empty part. An empty src gives an empty array. More than 100 parts overflows the
     * fixed buffer, which is caught and returns null.
     */
    public static String[] splitString(String src, String delimiter){
        String result[] = null;
        if(src == null)return null;
        
        try{
	        int strLength = src.length();
			int cut = 0;
			String detachedString = "";
			
	        String parts[] = new String[100];
			for(int i = 0; i < strLength; i++){
				String word = src.substring(i, i + 1);
				if(word.equals(delimiter)){
		        	parts[cut] = detachedString;
		            detachedString = "";
		            cut++;                    
		    		continue;
		        }
				
		        if(i == strLength - 1){
					detachedString = detachedString + word;
		        	parts[cut] = detachedString;
		            detachedString = "";
		            cut++;                  
		    		continue;
			    }
			    
				detachedString = detachedString + word;
			}
	
			result = new String[cut];
			for(int i = 0; i < result.length; i++){
	           result[i] = parts[i];
			}
        }catch(Exception e){
        	logMessage("Parse Data error:"+e); 
        	return null;
        }
    
        return result;
    }

    /**
     * Prints only while debugLog is true.
     */
    public static void logMessage(String msg){
	    if(debugLog)System.out.println("Message "+msg);
    }

	public static String networkName = "NON";
    protected static String carrierCode = "NON";
    protected static String regionCode = "NON" ;
    protected static String infoPath = "/priterio-info.dat";

    protected static String languageFilename ;
    protected static String appVersion ;
	protected static String buildType = "TEST";
    protected static int mode = 1;
	protected static int digitCount = 7;
    
	protected static int sequence = 0;
    protected static String operatorName = null;
    protected static String imsi = null;

    protected static String phoneModel = null;
    protected static String serverBaseUrl = null;
    protected static boolean useDefaults = true;
    protected static boolean autoValidate = false;

    protected static boolean locked = false;
    protected static int initState = 0;
    protected static String language = "en";
    /**
     * Five-character code built by setInfoCode and parseCodeFromName.
     */
    protected static String paddedCode = "UNKWN";
    protected String instanceCode = "UNKWN";
    protected static String countryCode = "NON";
    public static MoMIDlet midlet = null;
    protected static String[][] menuTable = null;
	protected static String[][] textTable = null;

    public static String [] locales  = null;
    public static String [] labels  = null;
    

    protected static String simStatus = "NON";
    /**
     * 0 makes isRecordStoreReady skip the store existence checks.
     */
    protected static int lockMode = 0;
    /**
     * Base store name. The settings store adds "data" and deleteRecordStore also knows an added
     * "ppa".
     */
    protected static String recordStoreName = "db6";
	protected static int lastCode = -1;
    protected static int retryCount = 0;
    protected static int errorCount = 0;
    protected static int successCount = 0;
    protected static int version = 1;
    protected static long installTime = 0;
    /**
     * Runs in parallel with unlockCodes: entry i records whether code i has been entered.
     */
    private static boolean unlockedFlags[] = new boolean[6];
    protected static int unlockCodes[] = new int[6];
	
	protected static boolean trialMode = false;
	protected static boolean checkOnStart = true;
	protected static boolean smsEnabled = true;
	protected static int codeRetryLimit = 5;
	protected static boolean debugLog = true;
    protected static int minCodeLength = 2;
    protected static int maxCodeLength = 2;
    protected static String keyList[] = null;

	/**
	 * Set only by exitWithCode.
	 */
	public static boolean exited = false;	
    public static int exitCode = 0;

// Used to generate unlock codes
    private Random random;
}
