/*
 * Reads a setting by passing its int key to Context.getString on the application context, so the
 * key must be a string resource id; both failure cases become null instead of an exception.
 */
package config;

import android.content.Context;
import android.content.res.Resources;

import app.util.BaseApplication;

/** Settings stored as application string resources, keyed by resource id. */
public final class ConfigValues {

    /** Returns null when there is no context or no string under the key. */
    public static String get(int key) {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return null;
        }
        try {
            // getString throws Resources.NotFoundException for an unknown id, which the catch
            // below turns into null.
            return context.getString(key);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
