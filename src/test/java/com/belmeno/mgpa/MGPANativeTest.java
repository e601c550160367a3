/*
 * Checks that MGPANative.tryLoadLibrary returns false while the tgpa library file is moved aside,
 * and true on a later call once the file is back, with a success message as the last line logged
 * under the config tag.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.gradish.ConfigConstants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MGPANativeTest {
    @Test
    public void loadsTgpaAndRetriesAfterAFailure() {
        File lib = new File(System.getProperty("java.library.path"), System.mapLibraryName("tgpa"));
        File away = new File(lib.getPath() + ".away");
        // The finally block restores the file even when the first assertion fails, so later tests
        // in the same run still find the library.
        assertTrue(lib.renameTo(away));
        try {
            assertFalse(MGPANative.tryLoadLibrary());
        } finally {
            assertTrue(away.renameTo(lib));
        }
        assertTrue(MGPANative.tryLoadLibrary());
        assertEquals("load native lib success!!!",
                ShadowLog.getLogsForTag(ConfigConstants.TAG).get(ShadowLog.getLogsForTag(ConfigConstants.TAG).size() - 1).msg);
    }
}
