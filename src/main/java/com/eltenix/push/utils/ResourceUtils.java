package com.eltenix.push.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * The id of the app's resource of that type and name, or 0 when there is none. A null name
     * gives the application's icon.
     */
    public static int getApplicationResourceId(Context context, String type, String name) {
        if (name == null) {
            return context.getApplicationInfo().icon;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
