/*
 * Returns a new random version 4 UUID in its 36-character text form.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.UUID;

public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
