/*
 * Loads a binary content package into three static lookup tables for countries, platforms and
 * products, and refreshes that package over HTTP. The constructor first copies the packaged
 * resource into a record store if none exists, then reads record 1 of that store; if that fails it
 * reads the packaged resource directly. Either source is read in a fixed order: header, the three
 * tables, then preProcess, which expands product rows into expandedRows and narrows multi-telco
 * entries. The lookups are static and read the shared tables, so they see whatever the last
 * constructed instance loaded. run, started by startUpdate on a new thread, posts the request
 * query and replaces the stored package with the response.
 */
package com.priterio;

import com.priterio.ui.MScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so startUpdate can run the HTTP refresh on its own thread, while the
 * constructor does all loading synchronously.
 */
final class ContentUpdater implements Runnable {

    /**
     * InputStream for reload contents
     */
    private InputStream resourceStream = null;
    /**
     * DataInputStream for reload contents
     */
    private DataInputStream dataStream = null;
    /**
     * Store the tables
     */
    private static String[][] countryTable = null;
    /**
     * Rows map a platform name in column 0 to a slash-separated list of values in column 1.
     */
    private static String[][] platformTable = null;
    /**
     * Product rows hold a country domain in column 0, a slash-separated value list in column 1, a
     * credit count in column 5 and a pipe-separated list in column 6; preProcess narrows columns
     * 1, 5 and 6 in place.
     */
    private static String[][] productTable = null;
    /**
     * Filled only by preProcess, which appends product rows widened by two columns; it is static
     * and never cleared, so it grows again with every instance whose load reaches preProcess.
     */
    private static java.util.Vector expandedRows = new Vector();
    /**
     * Current recordstore name
     */
    private static String storeName = null;
    /**
     * Header info
     */
    protected String version = null;
    /**
     * Set by readHeader; it stays null if the header could not be read.
     */
    private String provider = null;
    private String partner = null;
    /**
     * Loading thread
     */
    private Thread loaderThread = null;
    /**
     * Other fields
     */
    private String updateUrl = null;

    /**
     * Any exception escaping the load steps is reported as error 102; loadTables, readHeader and
     * preProcess catch their own errors, so a partly read package still leaves the earlier tables
     * set.
     */
    public ContentUpdater(String storeName) {

        try {
            // Kept static, so a later startUpdate with another name also changes which store
            // deleteStore removes.
            ContentUpdater.storeName = storeName;
            // 1. Does RecordStore exists? loadFromResource
            if (!recordStoreExists(storeName)) {
                // On first run, the store is seeded from the packaged resource so later reads and
                // HTTP updates share one record.
                loadFromResource();
            }

            // 2. Load from store
            if (loadFromStore()) {

                // The stream is sequential, so the header must be consumed before the tables, and
                // the tables must be loaded before preProcess.
                readHeader();
                loadTables();

                preProcess();
                closeStreams();
            } else {

                // 3. Read from the packaged resource
                try {
                    // Fallback when the store cannot be read: the packaged resource is parsed in
                    // place with the same steps.
                    dataStream = new DataInputStream(getClass().getResourceAsStream(RecordStoreManager.infoPath));
                } catch (Exception e) {
                }

                if (dataStream != null) {

                    readHeader();
                    loadTables();

                    preProcess();
                    closeStreams();


                }
            }
        } catch (Exception exp) {
            System.out.println("exception in File input constructor");
            GameConfig.reportError(102);
        }
    }

    /**
     * Reads the country, platform and product tables.
     */
    private void loadTables() {
        // Each table is laid out as a row count (int), a column count (int), then rows × columns
        // UTF strings in row-major order; the tables come in the order country, platform, product.
        try { // read count(int4B),column count(int4B),Table(String)
            for (int x = 0; x < 3; x++) {

                int rows = dataStream.readInt();
                int columns = dataStream.readInt();
                // A count that the remaining bytes cannot hold fails here, before the array is
                // allocated.
                checkTableSize(rows, columns);
                int record = rows * columns;
                int column = 0;
                int row = 0;
                String[][] table = new String[rows][columns]; // table
                // Fills row by row: with 2 rows and 3 columns, record 3 finds column == 3, moves
                // to row 1 column 0, and record 5 lands in [1][2].
                for (int recordCount = 0; recordCount < record; recordCount++) {
                    if (column >= columns) {
                        row++;
                        column = 0;

                    }

                    table[row][column] = dataStream.readUTF();

                    column++;
                }
                // On an exception, tables already assigned keep their new value and later ones
                // keep their previous value.
                if (x == 0) {

                    ContentUpdater.countryTable = table;
                } else if (x == 1) {

                    ContentUpdater.platformTable = table;
                } else if (x == 2) {
                    ContentUpdater.productTable = table;
                }
            }
        } catch (Exception e) {
            System.out.println("load Table error:" + e);
        }
    }

    /**
     * Checks that a table of the given size can be held by the remaining
     * stored content, where every cell takes at least two bytes.
     */
    private void checkTableSize(int rows, int columns) throws IOException {
        // Negative counts would make the array allocation throw; they are turned into an
        // IOException first.
        if (rows < 0 || columns < 0) {
            throw new IOException("invalid table size");
        }
        // The byte check only applies when resourceStream is set, which loadFromStore does after
        // reading record 1.
        if (resourceStream != null) {
            long remaining = dataStream.available();
            // Each readUTF string carries a two-byte length prefix, so 10 rows × 3 columns needs
            // at least 60 remaining bytes; with 59 remaining, 59 / 2 = 29 < 30 and the check
            // fails.
            if (rows > remaining || columns > remaining || (long) rows * columns > remaining / 2) {
                throw new IOException("invalid table size");
            }
        }
    }

    /**
     * Get the country domain value according to MCC value.
     * MCC: Mobile Country Code, 3 digit numeric special code used to identify the
     * country of the Home PLMN PLMN: Public Land Mobile Network, Name of a mobile
     * network provider
     * 
     * @param mcc
     *            Mobile Country Code
     * @return Country Domain
     */
    public static String lookupCountryDomain(String mcc) {
		// A linear scan of column 0; the first match wins.
		int i;
		try {
			for (i = 0; i < countryTable.length; i++) {
				if (countryTable[i][0].equals(mcc)) {
					return countryTable[i][1];
				}
			}
		} catch (Exception err) {
			// A null table or a row with a null key lands here, and the lookup still falls back to
			// INTL.
			System.out.println("itu error:" + err);
		}

		// The default domain when nothing matches or the table is missing.
		return "INTL";
    }

    /**
     * Get the plat form Values according to plat form name.
     * 
     * @param plat
     *            Platform Name
     * @return Platform Values
     */
    public final String[] getPlatformValues(String plat) {

        try {

            for (int i = 0; i < platformTable.length; i++) {
                if (platformTable[i][0].equals(plat)) {
                    // A match returns the parts of column 1 split at "/", e.g. "a/b" gives
                    // ["a","b"].
                    return splitString(platformTable[i][1], "/");
                }
            }
        } catch (Exception err) {
            // Error 200 covers a missing table or a malformed row; no match returns null without a
            // report.
            GameConfig.reportError(200);
            return null;
        }

        return null;

    }

    /**
     * Translate the plat form value to plat form name.
     * 
     * @param value
     *            Platform Value
     * @return Platform Name, null if no matching plat form found.
     */
    public final String findPlatformByValue(String value) {
        int i, j;

        try {
            for (i = 0; i < platformTable.length; i++) {
                String[] values = splitString(platformTable[i][1], "/");
                for (j = 0; j < values.length; j++) {
                    // Each value is trimmed before comparing, so a row with "a/ b" matches "b";
                    // the first row that contains the value wins.
                    if (values[j].trim().equals(value)) {
                        return platformTable[i][0];
                    }
                }
            }
        } catch (Exception err) {
            System.out.println("plat error:" + err);
        }

        return null;
    }

    /**
     * Finds the product table row whose first column equals the given code.
     * 
     * @param spCode
     * @return the row, or null if none matches
     */
    public static String[] findProductRow(String spCode) {
        int i = 0;
        try {
            for (i = 0; i < productTable.length; i++) {
                if (productTable[i][0].equals(spCode)) {
                    // Returns the table's own row array, so changes to it alter productTable.
                    return productTable[i];
                }
            }
        } catch (Exception e) {
            // Error 201 covers a missing table or a null key; no match returns null silently.
            GameConfig.reportError(201);
            return null;
        }

        return null;
    }

    /**
     * Collects every expanded row whose column 0 equals one of items, grouped by the order of
     * items and then by insertion order in expandedRows. Two passes are needed to size the array:
     * items ["A","B"] with two A rows and one B row give 3 rows, A, A, B. A repeated item repeats
     * its rows.
     */
    public static String[][] selectRows(String[] items) {
        int i, j, count = 0;
        String[] row;

        for (i = 0; i < items.length; i++) {
            for (j = 0; j < expandedRows.size(); j++) {
                row = (String[]) expandedRows.elementAt(j);
                if (row[0].equals(items[i])) {
                    count++;
                }
            }
        }

        // The eight-element inner arrays are replaced by row references below, so returned rows
        // keep their own length.
        String[][] sub = new String[count][8];

        count = 0;
        for (i = 0; i < items.length; i++) {
            for (j = 0; j < expandedRows.size(); j++) {
                row = (String[]) expandedRows.elementAt(j);
                if (row[0].equals(items[i])) {
                    // Stores references to the shared rows, not copies.
                    sub[count++] = row;
                }
            }
        }
        return sub;
    }

    /**
     * Reads the header: version, an ignored entry, provider and partner.
     */
    private void readHeader() {

        try {
            // Version is trimmed, while provider and partner are kept as read; the second entry is
            // read only to advance the stream.
            this.version = (dataStream.readUTF()).trim(); // read Version
            dataStream.readUTF();
            this.provider = dataStream.readUTF(); // read Provider.
            this.partner = dataStream.readUTF(); // read Partner.
        } catch (Exception e) {
            // A failure leaves the later header fields null, and loadTables then starts wherever
            // the read stopped.
            System.out.println("load head error:" + e);
        }
    }

    public final String getVersion() {

        return this.version;
    }

    public final String getProvider() {

        return this.provider;
    }

    public final String getPartner() {

        return this.partner;
    }

    /**
     * Load from recordstore.
     * 
     * @return success:true, failed: false
     */
    private boolean loadFromStore() {
        RecordStore rs = null;
        boolean isSuccess = true;

        try {
            // openStore returns null on failure, so getRecord throws and the method reports false.
            rs = openStore(storeName);
            // The whole package is kept in record 1, the only record saveToStore writes.
            byte[] record = rs.getRecord(1);

            resourceStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(resourceStream);

        } catch (Exception e) {
            System.out.println("open file error:" + e);
            isSuccess = false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
                // A failed close also counts as failure, even though the streams were already set.
                isSuccess = false;
            }
        }

        // GameConfig.exited forces a false result, which sends the constructor to the
        // packaged-resource path.
        if (GameConfig.exited) {
            isSuccess = false;
        }

        return isSuccess;
    }

    private void closeStreams() {
        try {
            // dataStream is closed first; an exception from either close is ignored, including
            // when resourceStream is null.
            dataStream.close();
            resourceStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Splits a string at each occurrence of a one-character separator.
     * 
     * @param srcStr
     * @param splitter
     * @return the parts, or null on null input or failure
     */
    private static String[] splitString(String srcStr, String splitter) {

        // Only a one-character splitter can match. "a/b" gives ["a","b"], "a/" gives ["a"], "a//b"
        // gives ["a","","b"] and "" gives an empty array. More than 30 parts overflow parts, and
        // null is returned.
        String temp = "";
        if (srcStr == null) {
            return null;
        }
        try {
            int srcLength = srcStr.length();
            String next;
            String[] parts = new String[30]; // fixed capacity of 30 parts
            int count = 0;

            for (int index = 0; index < srcLength; index++) {

                next = srcStr.substring(index, index + 1);

                if (next.equals(splitter)) {

                    // we found its indexof text
                    parts[count] = temp;
                    temp = "";
                    count++;
                } else {

                    // A final non-separator character flushes the pending text, so a string
                    // without separators still yields one part, and a trailing separator adds no
                    // empty last part.
                    if (index == srcLength - 1) {
                        parts[count] = (temp + next);
                        temp = "";
                        count++;
                    } else {
                        temp += next;
                    }
                }
            }

            // After the split, the original array of indefinite length with
            // plenty of empty spaces is transformed to the array with several
            // spaces(The length of the array should equal to the number of
            // members to be stored).
            String[] result = new String[count];
            for (int i = 0; i < result.length; i++) {
                result[i] = parts[i];
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Expands the product rows and resolves multi-telco entries.
     */
    private void preProcess() {

        // Two passes run in this order: the first copies product rows into expandedRows before the
        // second narrows columns 1, 5 and 6 of productTable in place, so swapping them would lose
        // the per-telco values. Any exception stops the remaining work and leaves expandedRows
        // partly filled.
        try {
            // expand product table rows per telco
            for (int i = 0; i < productTable.length; i++) { // products
                // A slash in column 1 marks a multi-telco product, which is matched to the country
                // rows whose domain in column 1 equals the product's column 0.
                if (productTable[i][1].indexOf("/") >= 0) { // slash !
                    for (int j = 0; j < countryTable.length; j++) { // for each
                        // country
                        if (countryTable[j][1].equals(productTable[i][0])) {

                            // Country column 0 is a slash-separated mcc followed by mnc values;
                            // "111/22/33" gives three entries, and entry k pairs with the k-th
                            // part of product columns 1, 5 and 6.
                            String[] telcos = splitByChar(countryTable[j][0], "/".charAt(0));

                            for (int k = 0; k < telcos.length; k++) {
                                // Expanded rows add two columns: the telco code, then "single" or
                                // "multi".
                                String[] newRow = new String[productTable[i].length + 2];

                                int l = 0;
                                for (; l < newRow.length - 2; l++) {
                                    newRow[l] = productTable[i][l];
                                }

                                // Column 1 must have at least as many parts as there are telco
                                // entries, or the index throws and preProcess stops.
                                newRow[1] = splitByChar(newRow[1], "/".charAt(0))[k];
                                if (newRow[5].indexOf("/") >= 0) {
                                    newRow[5] = splitByChar(newRow[5], "/".charAt(0))[k];
                                }
                                if (newRow[6].indexOf("|") >= 0) {
                                    newRow[6] = splitByChar(newRow[6], "|".charAt(0))[k];
                                }

                                // telco mcc/mnc
                                if (k == 0) {
                                    // Entry 0 is the mcc itself, so its row carries the text
                                    // "null" as its telco, as single-telco rows do.
                                    newRow[l++] = "null";
                                } else {
                                    newRow[l++] = telcos[k];
                                }

                                // new add single or multi
                                if (Integer.parseInt(newRow[5]) > 1) {
                                    newRow[l] = "multi";
                                } else {
                                    newRow[l] = "single";
                                }

                                expandedRows.addElement(newRow);

                                // A credit count above one adds credit − 1 copies with column 5
                                // counting down, so credit 3 yields rows with 3, 2 and 1, all
                                // marked multi; column 5 must parse as an integer or preProcess
                                // stops.
                                int credit = Integer.parseInt(newRow[5]);
                                if (credit > 1) {
                                    for (int creditIter = credit - 1; creditIter > 0; creditIter--) {
                                        String[] cloneRow = new String[newRow.length];
                                        for (int m = 0; m < cloneRow.length; m++) {
                                            cloneRow[m] = newRow[m];
                                        }

                                        cloneRow[5] = String.valueOf(creditIter);

                                        expandedRows.addElement(cloneRow);
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // A single-telco product gets the same two extra columns, with "null" as its
                    // telco.
                    String[] newRow = new String[productTable[i].length + 2];

                    int t = 0;
                    for (; t < newRow.length - 2; t++) {
                        newRow[t] = productTable[i][t];
                    }

                    // telco mcc/mnc
                    newRow[t++] = "null";

                    // Single or Multi
                    if (Integer.parseInt(newRow[5]) > 1) {
                        newRow[t] = "multi";
                    } else {
                        newRow[t] = "single";
                    }

                    expandedRows.addElement(newRow);

                    // Same credit expansion as in the multi-telco branch.
                    int credit = Integer.parseInt(newRow[5]);
                    if (credit > 1) {
                        for (int creditIter = credit - 1; creditIter > 0; creditIter--) {
                            String[] cloneRow = new String[newRow.length];
                            for (int m = 0; m < cloneRow.length; m++) {
                                cloneRow[m] = newRow[m];
                            }
                            cloneRow[5] = String.valueOf(creditIter);
                            expandedRows.addElement(cloneRow);
                        }

                    }
                }
            }

            // resolve multi-telco entries of the country table
            for (int i = 0; i < countryTable.length; i++) {
                // Each multi-telco country row is resolved once against the device's mcc and mnc.
                if (countryTable[i][0].indexOf("/") >= 0) { // slash !

                    String[] mccmncs = splitByChar(countryTable[i][0], "/".charAt(0));

                    // Column 0 is cut to the bare mcc, so lookupCountryDomain can match it,
                    // including in the loop below.
                    countryTable[i][0] = mccmncs[0]; // mcc

                    String mcc = GameConfig.instance.loadMcc();
                    String mnc;
                    // Index 0, the mcc position, is the default when the mnc is unknown or not
                    // listed.
                    int mnc_index = 0;

                    if (mcc != null && mcc.equals(mccmncs[0])) {
                        // if mcc matches, compare mnc
                        mnc = GameConfig.instance.loadMnc();
                        if (mnc != null) {
                            // For country "111/22/33" with device mcc 111 and mnc 33, the index is
                            // 2, so product "x/y/z" becomes "z"; mnc 22 gives "y", and an unlisted
                            // mnc gives "x".
                            for (int j = 1; j < mccmncs.length; j++) {
                                if (mnc.equals(mccmncs[j])) {
                                    mnc_index = j;
                                    break;
                                }
                            }
                        }

                        // Only the first product of that domain is narrowed, because of the break.
                        for (int j = 0; j < productTable.length; j++) {
                            if (productTable[j][0].equals(lookupCountryDomain(mcc))) {

                                // For multi-telco products, only the current
                                // provisioned telco is left.

                                String[] values = splitByChar(productTable[j][1], "/".charAt(0));
                                productTable[j][1] = values[mnc_index];

                                if (productTable[j][5].indexOf("/") >= 0) {
                                    values = splitByChar(productTable[j][5], "/".charAt(0));
                                    productTable[j][5] = values[mnc_index];
                                }

                                if (productTable[j][6].indexOf("|") >= 0) {
                                    values = splitByChar(productTable[j][6], "|".charAt(0));
                                    productTable[j][6] = values[mnc_index];
                                }
                                break;
                            }

                        }

                    } else {

                        // if mcc does not match
                        // default

                        // for multi-telco products, only the first telco is
                        // left
                        for (int j = 0; j < productTable.length; j++) {
                            // When the device mcc is missing or different, the first product of
                            // this row's domain keeps only its first value.
                            if (productTable[j][0].equals(countryTable[i][1])) {

                                String[] values = splitByChar(productTable[j][1], "/".charAt(0));
                                productTable[j][1] = values[0];

                                if (productTable[j][5].indexOf("/") >= 0) {
                                    values = splitByChar(productTable[j][5], "/".charAt(0));
                                    productTable[j][5] = values[0];
                                }

                                if (productTable[j][6].indexOf("|") >= 0) {
                                    values = splitByChar(productTable[j][6], "|".charAt(0));
                                    productTable[j][6] = values[0];
                                }
                                break;
                            }
                        }

                    }
                }
            }
        } catch (Exception err) {
            System.out.println("error on preProcess, reason: " + err);
        }
    }

    /**
     * Splits a string at each occurrence of the given character.
     * 
     * @param srcStr
     * @param splitter
     * @return the parts
     */
    private static String[] splitByChar(String srcStr, char splitter) {
        // Counts separators so the array holds exactly len + 1 parts; separators next to each
        // other or at either end give empty strings.
        int len = 0;
        for (int i = 0; i < srcStr.length(); i++) {
            if (srcStr.charAt(i) == splitter) {
                len++;
            }
        }

        String[] result = new String[len + 1];
        String temp;
        int pos = 0;

        for (int j = 0; j < result.length; j++) {
            // Each pass takes the text before the next separator and drops it along with the
            // separator: "a/b/" gives "a", then "b", then "" once no separator is left.
            pos = srcStr.indexOf("" + splitter);

            if (pos == -1) {
                pos = srcStr.length();
            }

            temp = srcStr.substring(0, pos);
            result[j] = temp;

            if (pos != srcStr.length()) {
                srcStr = srcStr.substring(pos + 1, srcStr.length());
            }
        }

        return result;
    }

    /**
     * Load from the contents in resource
     * 
     * @return true: success false: failed
     */
    private boolean loadFromResource() {

        boolean isSuccess = false;
        try {
            // A missing resource gives null input, which fails inside saveToStore after the store
            // has been opened, so the result is false.
            InputStream input = getClass().getResourceAsStream(RecordStoreManager.infoPath);

            saveToStore(input, storeName);

            isSuccess = true;
        } catch (Exception ex) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Is current recordstore exists
     * 
     * @param storeName
     * @return
     */
    private static boolean recordStoreExists(String storeName) {
        RecordStore rs = null;
        boolean isExists = true;

        try {
            // Opening without create throws when the store is absent, and that exception is the
            // only signal used.
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ex) {
            isExists = false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

        return isExists;
    }

    /**
     * Posts the request query to the update URL and stores the response.
     */
    public final void run() {

        try {
            HttpConnection hc = null;
            DataOutputStream out = null;
            String url = null;

            try {

                // updateUrl and storeName come from startUpdate, which sets them before starting
                // this thread.
                url = this.updateUrl;

                hc = (HttpConnection) Connector.open(url);

                String ua = "Profile/MIDP-2.0, Configuration/CLDC-1.1";
                String content = "application/x-www-form-urlencoded";

                hc.setRequestMethod("POST");
                hc.setRequestProperty("User-Agent", ua);
                hc.setRequestProperty("Content-Type", content);

                hc.setRequestProperty("Content-Length", Integer.toString(GameConfig.requestQuery.length()));

                // The query is written to the request body one byte at a time.
                byte[] data = GameConfig.requestQuery.getBytes();
                out = hc.openDataOutputStream();

                for (int i = 0; i < data.length; i++) {

                    out.writeByte(data[i]);
                }

                // getResponseCode sends the request and waits for the status.
                int rc = hc.getResponseCode();

                if (rc == 200) {
                    // A 200 response replaces record 1 with the response body; saveToStore rejects
                    // a body whose first byte is not zero.
                    saveToStore(hc.openDataInputStream(), storeName);
                    MScreen.getMScreen().showUpdateFinish();

                } else {

                    // Any other status deletes the whole store, so the next construction seeds it
                    // again from the packaged resource.
                    deleteStore();

                    MScreen.failCode = 30;
                    MScreen.getMScreen().showUpdateFail();

                }

            } finally {
                // Closes the stream kept from the last store load, not the HTTP response stream.
                if (resourceStream != null) {
                    resourceStream.close();
                }

                if (hc != null) {
                    hc.close();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            // Any exception, including a rejected body, also deletes the store and leaves failCode
            // at 30 for the fail screen.
            deleteStore();

            MScreen.failCode = 30;
            MScreen.getMScreen().showUpdateFail();

        }
    }

    /**
     * Records the URL and store name, then starts run on a new thread; because loaderThread is
     * cleared first, the null check never returns early and each call starts another thread.
     */
    public final void startUpdate(String url, String _storeName) {
        this.updateUrl = url;
        storeName = _storeName;

        // drop the old thread reference
        try {

            loaderThread = null;

        } catch (Exception ex) {
        }

        if (loaderThread != null) {

            return;

        }

        loaderThread = new Thread(this);

        loaderThread.start();
    }

    /**
     * Save contents to recordstore.
     * 
     * @param input
     * @param storeName
     */
    private void saveToStore(InputStream input, String storeName) throws IOException, RecordStoreException {

        // Opens or creates the store; the input is buffered fully in memory before a single record
        // write.
        RecordStore rs = RecordStore.openRecordStore(storeName, true);

        if (rs == null) {
            GameConfig.reportError(17);
        }

        try {
            byte[] buffer = new byte[1024];
            int length = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            boolean isFirst = true;

            for (; (length = input.read(buffer)) >= 0;) {

                if (isFirst) {
                    isFirst = false;

                    // Only the first chunk's first byte is checked: any nonzero value sets
                    // failCode 40 and aborts before anything is written.
                    if (buffer[0] != 0 || buffer[0] == 60) {
                        MScreen.failCode = 40;
                        throw new IOException();

                    }
                }

                output.write(buffer, 0, length);
            }
            byte[] bytes = output.toByteArray();

            // An empty store gets its first record, which is record 1; otherwise record 1 is
            // overwritten, so the store holds one package.
            if (rs.getNumRecords() == 0) {

                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }

        } finally {

            // Closing in finally also runs when the first-byte check throws.
            rs.closeRecordStore();
        }
    }

    /**
     * Open record store.
     * 
     * @param storeName
     *            name of the recordstore
     * @return the instance of the openned store
     */
    private static RecordStore openStore(String storeName) {
        RecordStore rs = null;

        try {
            // Does not create the store; error 18 is reported when opening throws, and 19 when the
            // result is still null.
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ex) {
            GameConfig.reportError(18);
        }

        if (rs == null) {
            GameConfig.reportError(19);
        }

        return rs;
    }

    /**
     * Deletes the current record store.
     */
    private static void deleteStore() {

        try {
            // Uses the static storeName, the name last set by the constructor or by startUpdate.
            RecordStore.deleteRecordStore(ContentUpdater.storeName);
            System.gc();

        } catch (Exception ex) {
            System.out.println("delete RMS error:" + ex);
        }

    }

    public final boolean reloadResource() {
        // Copies the packaged resource over record 1 again; the tables in memory are not reloaded.
        return loadFromResource();
    }
}
