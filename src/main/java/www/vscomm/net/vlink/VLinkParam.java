package www.vscomm.net.vlink;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Hands objects (a VDevice, a JSONObject, ...) from one Activity to the next in the same process,
 * where Intent extras could only carry copies. pushParam keeps the object and marks the Intent
 * with its key; popParam takes it back out, or gives null when the Intent has none.
 */
public class VLinkParam {
    private static final String KEY = "VLinkParam";
    private static final HashMap<Integer, Object> params = new HashMap<>();
    private static int nextKey = 1;

    public static synchronized void pushParam(Intent it, Object o) {
        int key = nextKey++;
        params.put(key, o);
        it.putExtra(KEY, key);
    }

    public static synchronized Object popParam(Intent it) {
        return params.remove(it.getIntExtra(KEY, 0));
    }

    public static Bundle bundleJsonString(String key, JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putString(key, json.toString());
        return bundle;
    }
}
