/*
 * Gives the app's label either as a resource id or as text, preferring a given string resource
 * over the manifest label.
 */
package com.norterio.anittaatencion;

import android.content.Context;

/**
 * The app's name, for texts that need one.
 */
final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    static int getDefaultValue(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string labelRes names, or the app's label when it names none (0 or -1).
     */
    static String getLabel(Context context, int labelRes) {
        // Both 0 and -1 count as no resource; any other id must name a string, or getString throws
        // Resources.NotFoundException.
        if (labelRes != 0 && labelRes != -1) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
