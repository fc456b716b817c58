/*
 * Looks up a screen's label from the activity class names in the activity_000_classes array, and
 * falls back to the application's label.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the screen at index, or the app's label when the index is out of range.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // Array entries are class names relative to the package, so "Foo" becomes the
                // package name plus ".Foo"; a name with no declared activity throws
                // NameNotFoundException and drops through to the app's label below.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
