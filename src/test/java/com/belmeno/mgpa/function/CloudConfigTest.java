/*
 * Tests how the cloud config file in the cache directory feeds the feature switches and module
 * settings read through SharedConfig, BiLinkHelper, ModuleConfig, SuperFrameHelper and
 * FeatureStatus. The file may be plain JSON, or AES/CBC text under MGPANative's key and IV in
 * Base64, which needs the native library loaded. While EngineHolder holds a non-null cloud config,
 * the switches keep their earlier values even after the file changes; clearing it makes the next
 * read use the file. The last test covers Wi-Fi P2P support, which depends on manufacturer, system
 * properties and a bilinkConfig flag.
 */
package com.belmeno.mgpa.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.gradish.BilinkConfigHolder;
import com.belmeno.mgpa.gradish.ConfigConstants;
import com.belmeno.mgpa.gradish.EngineHolder;
import com.belmeno.mgpa.gradish.ModuleConfig;
import com.belmeno.mgpa.superframe.cloud.SuperFrameHelper;
import com.belmeno.mgpa.toolkit.model.DataRecorder.FeatureStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    /**
     * Base64 of 16 bytes, so the decoded license length can be checked against the 10-byte case
     * below.
     */
    private static final String LICENSE = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    /**
     * The switch object turns four features on; the config object holds per-module values, with
     * the license inside superFrameConfig.
     */
    private static final String CLOUD = "{\"switch\":{\"foldScreenSupport\":true,\"inputKey\":true,"
            + "\"superResolution\":true,\"superframe\":true},\"config\":{\"funcOpen\":true,\"turboRxEnable\":true,"
            + "\"shoulderKeyType\":2,\"foldScreenConfig\":{\"a\":1},\"bilinkConfig\":{\"k\":1},"
            + "\"superFrameConfig\":{\"mfrcLicense\":\"" + LICENSE + "\"}}}";

    private static void write(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Produces the encrypted file form: AES/CBC with PKCS5 padding under MGPANative's key and IV
     * strings, then Base64 without line wrapping.
     */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MGPANative.getKey().getBytes(), "AES"),
                new IvParameterSpec(MGPANative.getIVParameter().getBytes()));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void plainCloudConfigSwitches() throws Exception {
        SharedConfig shared = SharedConfig.INSTANCE;
        // Clears any engine-held config first, so that the switches are read from the file.
        EngineHolder.INSTANCE.setCloudConfig(null);
        write(ConfigConstants.CLOUD_CONFIG_FILE, CLOUD);
        assertTrue(shared.isFoldScreenOpen());
        assertTrue(shared.isInputKeyOpen());
        assertTrue(FeatureStatus.superResolution);
        // frameInterpolation stays false although superframe is on, so one does not imply the
        // other.
        assertFalse(FeatureStatus.frameInterpolation);
        assertEquals(1, shared.getFoldScreenConfig().getInt("a"));
        assertTrue(BiLinkHelper.isFuncOpen());
        assertTrue(BiLinkHelper.isTurboRxEnable());
        assertEquals(2, ModuleConfig.INSTANCE.getShoulderKeyType());
        assertEquals(1, BiLinkHelper.getConfig().getInt("k"));

        write(ConfigConstants.CLOUD_CONFIG_FILE, "{}");
        EngineHolder.INSTANCE.setCloudConfig("x");
        assertTrue(shared.isFoldScreenOpen());
        EngineHolder.INSTANCE.setCloudConfig(null);
        // Against an empty object, the fold switch and superResolution go off, while the fold
        // screen config and BiLink funcOpen keep the values of the previous read.
        assertFalse(shared.isFoldScreenOpen());
        assertFalse(FeatureStatus.superResolution);
        assertEquals(1, shared.getFoldScreenConfig().getInt("a"));
        assertTrue(BiLinkHelper.isFuncOpen());
    }

    @Test
    public void encryptedCloudConfigAndLicense() throws Exception {
        // An encrypted file can only be read once the native library that supplies the key and IV
        // has been loaded.
        assertTrue(MGPANative.tryLoadLibrary());
        // Reset so that the true result below can only come from decrypting the file.
        FeatureStatus.inputKey = false;
        write(ConfigConstants.CLOUD_CONFIG_FILE, encrypt(CLOUD));
        assertTrue(SharedConfig.INSTANCE.isInputKeyOpen());
        assertArrayEquals(new byte[16], SuperFrameHelper.getMFRCLicense());
        assertTrue(SuperFrameHelper.isFuncOpen());

        // A file that is neither JSON nor decryptable leaves the input key switch as it was.
        write(ConfigConstants.CLOUD_CONFIG_FILE, "not json");
        assertTrue(SharedConfig.INSTANCE.isInputKeyOpen());
        String shortLicense = Base64.encodeToString(new byte[10], Base64.NO_WRAP);
        // A 10-byte license is rejected and yields an empty array, not the short bytes.
        write(ConfigConstants.CLOUD_CONFIG_FILE, encrypt(CLOUD.replace(LICENSE, shortLicense)));
        assertEquals(0, SuperFrameHelper.getMFRCLicense().length);
        // With superframe off, the license is empty and the feature is off, even though the config
        // holds a valid license.
        write(ConfigConstants.CLOUD_CONFIG_FILE, CLOUD.replace("\"superframe\":true", "\"superframe\":false"));
        assertEquals(0, SuperFrameHelper.getMFRCLicense().length);
        assertFalse(SuperFrameHelper.isFuncOpen());
        // An mfrc.pem file in the cache directory is returned as the license bytes, even while the
        // superframe switch is off.
        write("mfrc.pem", "pem");
        assertArrayEquals("pem".getBytes(), SuperFrameHelper.getMFRCLicense());
    }

    @Test
    public void wifiP2pRulesPerManufacturer() throws Exception {
        BiLinkHelper bilink = BiLinkHelper.INSTANCE;
        // bilinkConfig is empty, so only the device rules decide.
        BilinkConfigHolder.loadConfig(new JSONObject("{\"bilinkConfig\":{}}"));
        // Under this manufacturer, argument 1 passes with the oplus API property at 35 and fails
        // at 34, while argument 2 passes at 34.
        ShadowBuild.setManufacturer("OPPO");
        ShadowSystemProperties.override("ro.build.version.oplus.api", "35");
        assertTrue(bilink.isSupportedWifiP2p(1));
        ShadowSystemProperties.override("ro.build.version.oplus.api", "34");
        assertFalse(bilink.isSupportedWifiP2p(1));
        assertTrue(bilink.isSupportedWifiP2p(2));

        ShadowBuild.setManufacturer("Xiaomi");
        // Under this manufacturer, argument 1 fails at version code 1 and passes at 2.
        ShadowSystemProperties.override("ro.mi.os.version.code", "1");
        assertFalse(bilink.isSupportedWifiP2p(1));
        ShadowSystemProperties.override("ro.mi.os.version.code", "2");
        assertTrue(bilink.isSupportedWifiP2p(1));

        // Other manufacturers pass until bilinkConfig sets wifi_p2p_enable to false.
        ShadowBuild.setManufacturer("other");
        assertTrue(bilink.isSupportedWifiP2p(1));
        BilinkConfigHolder.loadConfig(new JSONObject("{\"bilinkConfig\":{\"wifi_p2p_enable\":false}}"));
        assertFalse(bilink.isSupportedWifiP2p(1));
        // getSystemProperty returns the property's value, or the given default when the property
        // is unset.
        assertEquals("2", bilink.getSystemProperty("ro.mi.os.version.code", "d"));
        assertEquals("d", bilink.getSystemProperty("none", "d"));
    }
}
