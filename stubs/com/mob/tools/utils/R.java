// Stand-in for the share SDK's tools, which no registry serves here (see README).
package com.mob.tools.utils;

import android.content.Context;

/**
 * Finds the app's resources by name.
 */
public class R {

    /**
     * The id of the string resource of that name, or 0 when there is none.
     */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * The id of the drawable, or else the mipmap, of that name, or 0 when there is none.
     */
    public static int getBitmapRes(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id > 0 ? id : context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }
}
