package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide string settings kept in one preferences file. Read gives "" for a key never written,
 * so callers can compare the result without a null check.
 */
public class GlobalValue {
    private static final String PREFS_NAME = "GlobalValue";

    public static String Read(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * Written with commit, so the value is on disk when this returns.
     */
    public static void Write(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }
}
