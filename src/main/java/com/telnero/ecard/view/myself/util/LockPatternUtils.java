/*
 * Stores one signed-in user's lock settings. The gesture pattern is kept as a SHA-1 hash in
 * gesture.key under the app's external files folder for that user; flags, mode and times go in the
 * SharedPreferences file userId + "_Password". The file, its observer and the patternExists flag
 * are static and set by the first constructor, so static methods such as savePattern and
 * matchesPattern need an instance built first. getInstance keeps one shared instance. clear drops
 * it along with the file and preferences, so the next getInstance rebuilds them for whichever user
 * is signed in then.
 */
package com.telnero.ecard.view.myself.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.widget.LockPatternView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LockPatternUtils {
    /** Button status values 2 and 3, set by the lock settings' second and third choice. */
    public static final int LOCK_TYPE_TWO = 2;
    public static final int LOCK_TYPE_THREE = 3;

    /**
     * Per-user preferences, opened in initFiles and set to null by clear. Every getter and setter
     * goes through it except setOpenGesture and isOpenGesture.
     */
    private SharedPreferences prefs;

    public LockPatternUtils(Context context) {
        initFiles(context.getApplicationContext());
    }

    private static LockPatternUtils instance;

    /**
     * Returns the shared instance without creating it, so it is null before the first getInstance
     * and after clear.
     */
    public static LockPatternUtils peekInstance() {
        return instance;
    }

    public static LockPatternUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LockPatternUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Encodes each cell of the 3x3 grid as one byte, row*3+column, so row 1, column 2 becomes 5. A
     * null pattern yields "".
     */
    public static String patternToString(List<LockPatternView.PatternCell> pattern) {
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.PatternCell cell = pattern.get(i);
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return new String(res);
    }

    /**
     * Reverses patternToString: byte 5 gives row 5/3 = 1 and column 5%3 = 2. Values 0 to 8 are
     * single bytes in the platform charset, so the round trip holds.
     */
    public static List<LockPatternView.PatternCell> stringToPattern(String string) {
        List<LockPatternView.PatternCell> result = new ArrayList<LockPatternView.PatternCell>();

        final byte[] bytes = string.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            result.add(LockPatternView.PatternCell.of(b / 3, b % 3));
        }
        return result;
    }

    private void initFiles(Context context) {
        // patternFile is static, so this setup runs once per process until clear sets it back to
        // null.
        if (patternFile == null) {
            String userId = UserInfoHelper.getUserId(BaseApplication.getAppContext());

            String dataSystemDirectory = BaseApplication.getAppContext().getExternalFilesDir(null) +
                    File.separator + userId;

            String sdCardDataClientidChildeDir = dataSystemDirectory + File.separator + "_Password";

            Logger.debug("LockPatternUtils", "createSDCardClientidChildDir dataSystemDirectory = " + sdCardDataClientidChildeDir);
            File sdDataAppDir = new File(sdCardDataClientidChildeDir);
            // mkdirs creates both the user folder and the _Password folder beneath it.
            if (!sdDataAppDir.exists()) {
                sdDataAppDir.mkdirs();
            }

            // pattern file
            patternFile = new File(sdCardDataClientidChildeDir, "gesture.key");

            Logger.debug("LockPatternUtils", "file dataSystemDirectory" + sdCardDataClientidChildeDir);
            Logger.debug("LockPatternUtils", "file sLockPatternFilename" + patternFile.toString());

            // Seeds the flag from the current file length. A missing file has length 0, so the
            // flag starts false.
            patternExists.set(patternFile.length() > 0);
            // Watches the folder rather than the file, so creating, replacing or deleting
            // gesture.key is still seen.
            fileObserver = new PatternFileWatcher(sdCardDataClientidChildeDir,
                    FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.MOVED_TO | FileObserver.CREATE);
            fileObserver.startWatching();
        }

        //初始化Prefs
        if (prefs == null) {
            // prefs belongs to the instance, so each new instance opens the preferences for the
            // user signed in at that time.
            String userId = UserInfoHelper.getUserId(BaseApplication.getAppContext());
            String passonghName = userId + "_Password";
            prefs = BaseApplication.getAppContext().getSharedPreferences(passonghName, Context.MODE_PRIVATE);

        }


    }

    // File location of pattern
    private static File patternFile;

    /**
     * Whether the pattern file currently has content; kept up to date by the file observer.
     */
    private static final AtomicBoolean patternExists = new AtomicBoolean(false);
    /**
     * Started in initFiles and stopped in clear.
     */
    private static FileObserver fileObserver;

    /**
     * 负责检查文件修改
     */
    private static class PatternFileWatcher extends FileObserver {
        public PatternFileWatcher(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            Logger.debug("LockPatternUtils", "file path" + path);
            // FileObserver reports paths relative to the watched folder, so only events for
            // gesture.key refresh the flag.
            if ("gesture.key".equals(path)) {
                Logger.debug("LockPatternUtils", "lock pattern file changed");
                patternExists.set(patternFile.length() > 0);
            }
        }
    }

    /**
     * Save a lock pattern.
     *
     * @param pattern The new pattern to save.
     */
    public static void savePattern(List<LockPatternView.PatternCell> pattern) {
        // The hash is null for a null pattern and is only written when the pattern is non-null.
        byte[] bytes = hashPattern(pattern);

        // Mode "rwd" makes each content write reach the storage device before it returns. A
        // missing or unwritable file is only logged.
        try {
            // Write the hash to file
            RandomAccessFile raf = new RandomAccessFile(patternFile, "rwd");
            try {
                // Truncate the file if pattern is null, to clear the lock
                if (pattern == null) {
                    raf.setLength(0);
                } else {
                    // Writes the hash from offset 0 without truncating the file first.
                    raf.write(bytes, 0, bytes.length);
                }
            } finally {
                raf.close();
            }
        } catch (FileNotFoundException fnfe) {
            Logger.error("LockPatternUtils", "Unable to save lock pattern to "
                    + patternFile);
        } catch (IOException ioe) {
            Logger.error("LockPatternUtils", "Unable to save lock pattern to "
                    + patternFile);
        }
    }

    /**
     * Save a lock pattern.
     *
     * @param pattern The new pattern to save.
     */
    public static void savePatternFile(List<LockPatternView.PatternCell> pattern) {
        // Follows the same steps as savePattern: null clears the file, and anything else writes
        // the hash from offset 0.
        byte[] bytes = hashPattern(pattern);

        try {
            // Write the hash to file
            RandomAccessFile raf = new RandomAccessFile(patternFile, "rwd");
            try {
                // Truncate the file if pattern is null, to clear the lock
                if (pattern == null) {
                    raf.setLength(0);
                } else {
                    raf.write(bytes, 0, bytes.length);
                }
            } finally {
                raf.close();
            }
        } catch (FileNotFoundException fnfe) {
            Logger.error("LockPatternUtils", "Unable to save lock pattern to "
                    + patternFile);
        } catch (IOException ioe) {
            Logger.error("LockPatternUtils", "Unable to save lock pattern to "
                    + patternFile);
        }
    }

    /**
     * Checks a pattern against the known pattern.
     *
     * @param pattern The pattern to check.
     * @return Whether the pattern matches the stored one.
     */
    public static boolean matchesPattern(List<LockPatternView.PatternCell> pattern) {
        // Read all the bytes from the file
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(patternFile, "r");
            // Reads the whole file into a buffer. A missing file returns false, and an empty file
            // never matches because got must be positive.
            byte[] stored = new byte[(int) raf.length()];
            // A null pattern hashes to null, which Arrays.equals never matches against the
            // non-null stored bytes.
            int got = raf.read(stored, 0, stored.length);
            raf.close();
            // Compare the hash from the file with the entered pattern's hash
            return got > 0 && Arrays.equals(stored, hashPattern(pattern));
        } catch (FileNotFoundException fnfe) {
            return false;
        } catch (IOException ioe) {
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Hash a pattern into a byte array.
     *
     * @param pattern The pattern to hash.
     * @return The hash of the pattern.
     */
    private static byte[] hashPattern(List<LockPatternView.PatternCell> pattern) {
        MessageDigest md;
        // Uses the same one-byte-per-cell encoding as patternToString, then hashes it with SHA-1.
        // If SHA-1 is unavailable, the raw cell bytes are returned instead.
        if (pattern == null) {
            return null;
        }
        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.PatternCell cell = pattern.get(i);
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(res);
            return hash;
        } catch (NoSuchAlgorithmException nsa) {
            return res;
        }
    }

    public void setButtonStatus(int status) {
        prefs.edit().putInt("button_status", status).apply();
    }

    public int getButtonStatus() {
        // Lock mode: 1 when never set, 2 and 3 as LOCK_TYPE_TWO and LOCK_TYPE_THREE.
        return prefs.getInt("button_status", 1);
    }

    public void setPinData(String data) {
        prefs.edit().putString("pin_data", data).apply();
    }

    public String getPinData() {
        return prefs.getString("pin_data", "");
    }

    public void setInCardbag(boolean isInCardBag) {
        prefs.edit().putBoolean("is_in_cardbag", isInCardBag).apply();
    }

    public void setTypeTwoUnlock(boolean isTypeTwoUnlock) {
        prefs.edit().putBoolean("type_two_unclock", isTypeTwoUnlock).apply();
    }

    public boolean isTypeTwoUnlock() {
        // Defaults to false, so a new user counts as not unlocked.
        return prefs.getBoolean("type_two_unclock", false);
    }

    public boolean isTypeThreeNeedLock() {
        return prefs.getBoolean("type_three_need_lock", false);
    }

    public void setTypeThreeNeedLock(Boolean lock) {
        // Clearing the mode-3 need-lock flag also switches off BaseApplication.loggingEnabled. A
        // null argument throws on unboxing.
        if (!lock) {
            BaseApplication.loggingEnabled = false;
        }
        prefs.edit().putBoolean("type_three_need_lock", lock).apply();
    }


    public void setCardbagTime(Long cardbagTime) {
        // Stored in milliseconds; getCardbagTime returns 0 when nothing has been stored.
        prefs.edit().putLong("cardbag_time", cardbagTime).apply();
    }


    public Long getCardbagTime() {
        return prefs.getLong("cardbag_time", 0);
    }

    public void setOn(Boolean isOn) {
        prefs.edit().putBoolean("is_on", isOn).apply();
    }

    public void setFirstGesture(boolean isFirst) {
        prefs.edit().putBoolean("is_first_gesture", isFirst).apply();
    }

    public boolean isFirstGesture() {
        // Defaults to true until setFirstGesture(false) is called.
        return prefs.getBoolean("is_first_gesture", true);
    }

    public void setSuccess(boolean isSuccess) {
        prefs.edit().putBoolean("is_success", isSuccess).apply();
    }

    public void setOpenRoute(boolean isOpenRoute) {
        prefs.edit().putBoolean("is_open_route", isOpenRoute).apply();
    }

    public void setOpenPin(boolean isOpenPin) {
        prefs.edit().putBoolean("is_open_pin", isOpenPin).apply();
    }

    public void setOpenGesture(boolean isOpenGesture) {

        // Kept in a separate preferences file, userId + "opengesture_status", opened fresh on each
        // call with the current user id, so clear does not affect it.
        SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(UserInfoHelper.getUserId(BaseApplication.getAppContext()) +
                "opengesture_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = prefs.edit();
        se.putBoolean("is_open_gesture", isOpenGesture);
        se.apply();
    }

    public boolean isOpenPin() {
        return prefs.getBoolean("is_open_pin", false);
    }

    public boolean isOpenGesture() {
        SharedPreferences sp = BaseApplication.getAppContext().getSharedPreferences(UserInfoHelper.getUserId(BaseApplication.getAppContext()) +
                "opengesture_status", Context.MODE_PRIVATE);
        boolean isOpen = sp.getBoolean("is_open_gesture", false);
        return isOpen;
    }

    public boolean isOpenRoute() {
        // Defaults to true, unlike the other open flags.
        return prefs.getBoolean("is_open_route", true);
    }

    public void setCardbagOpenGesture(boolean isCardBagOpenGesture) {
        prefs.edit().putBoolean("is_cardbag_open_gesture", isCardBagOpenGesture).apply();
    }

    public boolean isCardbagOpenGesture() {
        return prefs.getBoolean("is_cardbag_open_gesture", false);
    }

    public void clear() {

        // Dropping the singleton and the static file state lets the next getInstance set up for
        // the current user. patternExists keeps its last value until then.
        if (instance != null) {
            instance = null;
        }

        if (prefs != null) {
            prefs = null;
        }

        if (patternFile != null) {
            patternFile = null;
        }

        if (fileObserver != null) {
            // Stops events before the observer is dropped, so patternExists is no longer updated
            // after this.
            fileObserver.stopWatching();
            fileObserver = null;
        }

    }

}
