/*
 * Small text helpers: an emptiness check that delegates to Android's TextUtils, and a test of
 * whether text parses as a JSON object.
 */
package com.belmeno.mgpa.toolkit.util;

import android.text.TextUtils;

import org.json.JSONObject;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * True when the text is a JSON object.
     */
    public static boolean isJSONValid(String s) {
        try {
            // Any exception thrown while parsing makes the result false instead of propagating.
            new JSONObject(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
