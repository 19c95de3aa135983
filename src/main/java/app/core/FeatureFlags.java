package app.core;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * Exposes feature flags that come from PreferenceStore.
 */
public class FeatureFlags {

    /**
     * Checks if the Feature is enabled.
     *
     * @param context Context used to obtain the PreferenceStore.
     * @return true if the Feature is enabled, false otherwise.
     */
    public static boolean isFeatureEnabled(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        return preferenceStore.isFeatureEnabled();
    }

    /**
     * Checks if the AlternateFeature is enabled.
     *
     * @param context Context used to obtain the PreferenceStore.
     * @return true if the AlternateFeature is enabled, false otherwise.
     */
    public static boolean isAlternateFeatureEnabled(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        return preferenceStore.isAlternateFeatureEnabled();
    }
}
