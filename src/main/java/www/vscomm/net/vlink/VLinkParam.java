package www.vscomm.net.vlink;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Hands objects (a VDevice, a JSONObject, ...) from one Activity to the next in the same process,
 * where Intent extras could only carry copies. pushParam keeps the object and marks the Intent
 * with its key; popParam takes it back out. An Intent whose object was already taken, or one that
 * never got one, gets the last object pushed and not taken yet (a result handed back through
 * another Intent), or null when there is none.
 */
public class VLinkParam {
    private static final String KEY = "VLinkParam";
    private static final LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
    private static int nextKey = 1;

    public static synchronized void pushParam(Intent it, Object o) {
        int key = nextKey++;
        params.put(key, o);
        it.putExtra(KEY, key);
    }

    public static synchronized Object popParam(Intent it) {
        int key = it.getIntExtra(KEY, 0);
        if (params.containsKey(key))
            return params.remove(key);
        Integer last = null;
        for (Integer k : params.keySet())
            last = k;
        return last == null ? null : params.remove(last);
    }

    public static Bundle bundleJsonString(String key, JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putString(key, json.toString());
        return bundle;
    }
}
