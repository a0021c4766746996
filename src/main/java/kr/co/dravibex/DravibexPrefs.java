/*
 * Stores boolean flags in one private SharedPreferences file through a lazily created singleton.
 * One flag, keyed by an engine version string, makes checkVersion delete the unpacked engine
 * library only until a deletion succeeds. Free space on the data partition is also reported.
 */
package kr.co.dravibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.rentanix.adlib.util.LogUtil;

public final class DravibexPrefs {

    private final String prefName = "dravibexPref";
    private final String unsupportedEngineKey = "unSupportedEngine";

    /**
     * Free bytes = available blocks × block size, e.g. 1000 blocks × 4096 bytes = 4,096,000.
     */
    static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    private static DravibexPrefs instance = null;

    /**
     * Created on first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DravibexPrefs getInstance() {
        if (instance == null)
            instance = new DravibexPrefs();
        return instance;
    }

    public final void checkVersion(Context context) {
        final String version = "4.304";
        // on first run of this version, drop old engine libraries
        if (!getFlag(context, version)) {

            // The stored flag is the deletion result, so a failed delete leaves it false and
            // checkVersion retries on its next call.
            setFlag(context, version, EngineManager.getInstance().deleteEngineLibrary(context));
        }
    }

    final void setFlag(Context context, String key, boolean value) {
        if (context == null) return;
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            // commit writes synchronously; its success value is ignored.
            editor.commit();

        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    public final boolean getFlag(Context context, String key) {
        try {
            // A null context or any exception yields false, the same answer as a key never set.
            synchronized (this) {
                if (context == null) return false;
                return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, false);
            }
        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
            return false;
        }
    }
}
