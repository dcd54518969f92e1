/*
 * Reads app resources by name at run time instead of through generated IDs.
 */
package com.renratia.utils;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    /**
     * The bool resource of that name in the app's package; false when there is none.
     */
    public static boolean getResourceBoolean(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "bool", context.getPackageName());
        // getIdentifier gives 0 for an unknown name, and the && stops before getBoolean, which
        // would throw for that ID.
        return id != 0 && resources.getBoolean(id);
    }
}
