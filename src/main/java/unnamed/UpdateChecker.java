/*
 * Checks about once a week whether a newer build is published and remembers the result. The
 * singleton constructor loads the last check time and saved version from settings 90 and 91.
 * startCheck runs the HTTP request on a new thread, and checkForUpdate parses the reply, sets
 * updateAvailable and stores the description and URL in settings 92 and 93. updateInfo is static
 * and filled by that thread, so openUpdatePage needs a check that got a response. checkDone is set
 * only when a reply with a version arrived.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

// weekly version check over HTTP
public final class UpdateChecker {
    /**
     * Three fields from the last reply: version, page URL and description; null before the first
     * check or after a failed request.
     */
    private static String[] updateInfo;
    private long lastCheck = 0L;
    private String savedVersion = null;
    public int[] currentVersion;
    public boolean updateAvailable = false;
    public boolean checkDone = false;
    private static UpdateChecker instance;

    static {
        MultiME.classLoaded("q");
        instance = null;
    }

    private UpdateChecker() {
        this.lastCheck = DataTable.getLong(90);
        this.savedVersion = DataTable.getString(91);
        final int[] version = parseVersion(this.savedVersion);
        // A saved version with major number 1 clears every record store listed under the "q" name;
        // failures in listing or deleting are ignored.
        if (version[0] == 1) {
            String[] storeNames = null;
            try {
                storeNames = MultiME.listRecordStores("q");
            }
            catch (Exception ex) {}
            if (storeNames != null) {
                for (int i = 0; i < storeNames.length; ++i) {
                    try {
                        MultiME.deleteRecordStore(storeNames[i], "q");
                    }
                    catch (Exception ex2) {}
                }
            }
        }
        this.currentVersion = parseVersion(Midlet.version);
        // The clock restarts on first run or when this build is newer than the saved one, so the
        // first check comes a week later.
        if (this.lastCheck == 0L || compareVersions(this.currentVersion, version) > 0) {
            this.saveCheckTime();
        }
    }

    public static UpdateChecker getInstance() {
        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }
        return UpdateChecker.instance;
    }

    public final boolean isCheckDue() {
        // 604800000 ms is seven days.
        return System.currentTimeMillis() - this.lastCheck > 604800000L;
    }

    public final void startCheck() {
        // Cleared before the thread starts; it becomes true again only if the reply holds a
        // version.
        this.checkDone = false;
        new Thread(new Runnable() {
            public final void run() {
                UpdateChecker.runCheck(UpdateChecker.this);
            }
        }).start();
    }

    private static String getUpdateUrl() {
        return UpdateChecker.updateInfo[1];
    }

    private static String getDescription() {
        return UpdateChecker.updateInfo[2];
    }

    // fetch update info, flag a newer version and record the check time
    private void checkForUpdate() {
        UpdateChecker.updateInfo = this.requestUpdateInfo();
        try {
            if (UpdateChecker.updateInfo != null && UpdateChecker.updateInfo[0] != null) {
                if (compareVersions(parseVersion(UpdateChecker.updateInfo[0]), this.currentVersion) > 0) {
                    this.updateAvailable = true;
                    DataTable.storeString(92, getDescription());
                    DataTable.storeString(93, getUpdateUrl());
                }
                this.checkDone = true;
            }
        }
        catch (Exception ex) {}
        // The time is saved even when the request failed, so a failed check also waits another
        // week.
        this.saveCheckTime();
    }

    // response body: fields split by single spaces; the third field is decoded byte by byte
    private String[] requestUpdateInfo() {
        // The request URL carries setting 175, URL-encoded, as the model parameter. Spaces split
        // only the first two fields; after two spaces every byte goes through Codec.decodeChar and
        // spaces stay in the text, so "2.1.0 U D E" gives "2.1.0", "U" and the decoded "D E". A
        // non-OK status or unknown length returns three nulls, and an exception returns null.
        final String[] fields = new String[3];
        final StringBuffer sb = new StringBuffer();
        sb.append(Midlet.verURL);
        sb.append("?model=");
        sb.append(Codec.urlEncode(DataTable.getString(175)));
        int field = 0;
        HttpConnection httpConnection = null;
        try {
            httpConnection = (HttpConnection) FakeConnector.open(sb.toString());
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                if ((int) httpConnection.getLength() > 0) {
                    final StringBuffer value = new StringBuffer();
                    final InputStream inputStream = httpConnection.openInputStream();
                    try {
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            char c = (char) read;
                            if (field == 2) {
                                c = Codec.decodeChar((byte) (read & 0xFF));
                            }
                            if (c == ' ' && field != 2) {
                                fields[field] = value.toString();
                                value.setLength(0);
                                ++field;
                                continue;
                            }
                            value.append(c);
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        inputStream.close();
                    } catch (Exception ex2) {
                    }
                    // The last field is stored at whatever index reading reached, so a body
                    // without spaces fills only the version.
                    fields[field] = value.toString();
                }
            }
            return fields;
        } catch (Exception ex5) {
            return null;
        } finally {
            try {
                httpConnection.close();
            } catch (Exception ex6) {
            }
        }
    }

    public static boolean openUpdatePage() {
        try {
            Midlet.getInstance().platformRequest(UpdateChecker.updateInfo[1]);
            return true;
        } catch (ConnectionNotFoundException ex) {
            return false;
        }
    }

    /**
     * Compares part by part from the major number, and the first difference decides; e.g. 1.4.0
     * against 1.3.9 gives 1. Both arrays come from parseVersion and have three parts.
     */
    private static int compareVersions(final int[] version, final int[] other) {
        for (int i = 0; i < version.length; ++i) {
            if (version[i] < other[i]) {
                return -1;
            }
            if (version[i] > other[i]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Splits on dots into at most three integers, and missing parts stay 0, so "2.1" gives 2, 1,
     * 0. A sentinel dot at the end flushes the last part. A non-numeric or empty part makes
     * parseInt throw.
     */
    private static int[] parseVersion(final String text) {
        final int[] version = new int[3];
        int part = 0;
        final StringBuffer sb = new StringBuffer();
        final int length = text.length();
        for (int i = 0; i <= length; ++i) {
            char c;
            if (i < length) {
                c = text.charAt(i);
            } else {
                c = '.';
            }
            if (c == '.') {
                version[part++] = Integer.parseInt(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        return version;
    }

    /**
     * Stores the time together with this build's version, so the constructor can tell an upgrade
     * on the next start.
     */
    private void saveCheckTime() {
        this.lastCheck = System.currentTimeMillis();
        DataTable.setLong(90, this.lastCheck);
        DataTable.setString(91, Midlet.version);
    }

    public static void runCheck(final UpdateChecker updateChecker) {
        updateChecker.checkForUpdate();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("q");
        instance = null;
    }

    public static void staticSuperCleaningRoutine() {
        updateInfo = null;
        instance = null;
    }
}
