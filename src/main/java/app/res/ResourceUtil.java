/*
 * Reads a string resource by its name; an unknown name gives id 0, which getString then rejects.
 */
package app.res;

import android.content.Context;

public final class ResourceUtil {
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
