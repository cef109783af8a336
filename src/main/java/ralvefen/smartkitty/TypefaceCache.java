/*
 * Static, process-wide cache keyed by asset path; getTypeface is synchronized so two threads never
 * touch the map at once, and a path is loaded only on its first call.
 */
package ralvefen.smartkitty;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** One Typeface per font asset, loaded on first use. */
public class TypefaceCache {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = CACHE.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            CACHE.put(path, typeface);
        }
        return typeface;
    }
}
