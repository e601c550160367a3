/*
 * Tests the predownload helper and the pre-file cache against FakeStore, a content provider
 * registered under each helper's authority, and against packages installed into Robolectric's
 * package manager. The predownload helper takes JSON commands and answers JSON state strings,
 * reading and writing a per-package switch through query and update. It answers state false or an
 * empty string when the manufacturer, provider or package support is missing. The pre-file cache
 * resolves file URIs from the provider's queryDetail bundle and forwards reports through call. Its
 * support check follows the installed app market's version code.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VendorProvidersTest {
    /** The vivo predownload switch per package, and the app gallery's pre-files and reports. */
    public static class FakeStore extends ContentProvider {
        /**
         * switches maps a package name to its stored switchStatus string; reports collects each
         * report call as its method name joined with its value.
         */
        final Map<String, String> switches = new HashMap<>();
        final List<String> reports = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"switchStatus"});
            // A row comes back only for a switchStatus query on a package with a stored state;
            // otherwise the cursor is empty, which the helper turns into an empty getState answer.
            String state = switches.get(uri.getQueryParameter("pkgName"));
            if ("switchStatus".equals(uri.getQueryParameter("query")) && state != null) cursor.addRow(new Object[]{state});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Each update overwrites the package's state and reports one changed row.
            switches.put(values.getAsString("pkgName"), values.getAsString("switchStatus"));
            return 1;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"queryDetail".equals(method)) {
                // Reports are logged as the method plus the action extra for submitResAction or
                // the result extra otherwise, e.g. submitResAction with action BEGIN becomes
                // "submitResActionBEGIN".
                reports.add(method + extras.get(method.equals("submitResAction") ? "action" : "result"));
                return null;
            }
            Bundle detail = new Bundle();
            detail.putStringArray("fileUris", new String[]{"content://store/a", "content://store/b"});
            detail.putLongArray("fileLengths", new long[]{5});
            detail.putStringArray("fileNames", new String[]{"a.pak", "b.pak"});
            return detail;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Registers a package with a version code and optional application meta-data, which the
     * helpers read to decide support.
     */
    private static void install(String pkg, int versionCode, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void vivoCommandsGoThroughItsProvider() {
        ShadowBuild.setManufacturer("vivo");
        Robolectric.setupContentProvider(FakeStore.class, "com.vivo.game.idle.predownload");
        Bundle metaData = new Bundle();
        // The store app announces support through this meta-data flag.
        metaData.putInt("SUPPORT_TGPA_DOWNLOAD", 1);
        install("com.vivo.game", 1, metaData);

        assertEquals("{\"state\":true}", VivoPredownloadHelper.handleCommand("{\"action\":\"isSupport\"}"));
        assertEquals("", VivoPredownloadHelper.handleCommand("{\"action\":\"getState\"}"));
        // setState with true stores it through update and echoes the new state.
        assertEquals("{\"state\":true}", VivoPredownloadHelper.handleCommand("{\"action\":\"setState\",\"state\":true}"));
        // Without a state key the command stores false.
        assertEquals("{\"state\":false}", VivoPredownloadHelper.handleCommand("{\"action\":\"setState\"}"));
        // getState now finds the row written by the previous update.
        assertEquals("{\"state\":false}", VivoPredownloadHelper.handleCommand("{\"action\":\"getState\"}"));
    }

    @Test
    public void predownloadWithoutProviderOrVivo() {
        ShadowBuild.setManufacturer("vivo");
        // No provider or package is set up here, so setState answers an empty string.
        assertEquals("", VivoPredownloadHelper.handleCommand("{\"action\":\"setState\",\"state\":true}"));
        assertEquals("{\"state\":false}", VivoPredownloadHelper.handleCommand("{\"action\":\"isSupport\"}"));
        // Any other manufacturer is unsupported as well.
        ShadowBuild.setManufacturer("OPPO");
        assertEquals("{\"state\":false}", VivoPredownloadHelper.handleCommand("{\"action\":\"isSupport\"}"));
        assertEquals("", VivoPredownloadHelper.handleCommand("{\"action\":\"getState\"}"));
    }

    @Test
    public void preFilesAndReportsGoThroughTheGallery() {
        FakeStore store = Robolectric.setupContentProvider(FakeStore.class, "com.huawei.appgallery.game.CONTENT_URI");
        HuaweiPreFileCache cache = new HuaweiPreFileCache();
        assertEquals("content://store/a", cache.getFileUri("x", "a.pak"));
        // An unresolved lookup answers the string "none" rather than null.
        assertEquals("none", cache.getFileUri("a.pak", "b.pak"));
        // reportResAction(true) arrives as action BEGIN and reportUpdateResult(false) as result 0;
        // reportUpdateResult(true) adds no entry, so only two reports are recorded.
        cache.reportResAction(true);
        cache.reportUpdateResult(false);
        cache.reportUpdateResult(true);
        assertEquals(List.of("submitResActionBEGIN", "submitUpdateResult0"), store.reports);
    }

    @Test
    public void preFilesNeedTheGalleryAndItsVersion() {
        // No gallery provider is registered in this test, so the lookup answers "none".
        assertEquals("none", new HuaweiPreFileCache().getFileUri("a.pak", "a.pak"));
        assertFalse(new HuaweiPreFileCache().supportsPreFile());
        // Version code 120101301 is still refused and 120101302 accepted, so support starts at the
        // latter.
        install("com.huawei.appmarket", 120101301, null);
        assertFalse(new HuaweiPreFileCache().supportsPreFile());
        install("com.huawei.appmarket", 120101302, null);
        assertTrue(new HuaweiPreFileCache().supportsPreFile());
    }
}
