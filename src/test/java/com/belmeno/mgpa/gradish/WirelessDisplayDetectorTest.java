/*
 * Checks how WirelessDisplayDetector fills BiLinkHelper's wireless-display and dual Wi-Fi flags.
 * Two Wi-Fi networks are registered first. The flags are then read after initialization with a
 * manufacturer and system property set, after an activity pause and resume under another
 * manufacturer, and after a route-added callback on the detector's MediaRouter.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.belmeno.mgpa.function.BiLinkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class WirelessDisplayDetectorTest {

    @Test
    public void wirelessDisplayAndDualWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Starting from no networks leaves only the two Wi-Fi networks added below.
        cm.clearAllNetworks();
        for (int id = 1; id <= 2; id++) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            cm.addNetwork(ShadowNetwork.newInstance(id), null);
            cm.setNetworkCapabilities(ShadowNetwork.newInstance(id), caps);
        }
        ShadowBuild.setManufacturer("vivo");
        // The property holds a uid other than this process's own; with this manufacturer,
        // initialization then reports displaying as 1.
        ShadowSystemProperties.override("net.wifi.vivop2p.uid", String.valueOf(Process.myUid() + 1));
        WirelessDisplayDetector.INSTANCE.initialize();
        assertEquals(1, BiLinkHelper.INSTANCE.isWirelessDisplaying());

        ShadowBuild.setManufacturer("Google");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The pause and resume under the other manufacturer are what the next two readings follow:
        // display 0 and dual Wi-Fi state 2.
        activity.pause().resume();
        assertEquals(0, BiLinkHelper.INSTANCE.isWirelessDisplaying());
        assertEquals(2, BiLinkHelper.INSTANCE.getDualWifiState());

        MediaRouter router = WirelessDisplayDetector.INSTANCE.getMediaRouter();
        // A route added on the detector's own router, here its default route, sets the display
        // flag back to 1.
        new WirelessDisplayDetector.RouteCallback().onRouteAdded(router, router.getDefaultRoute());
        assertEquals(1, BiLinkHelper.INSTANCE.isWirelessDisplaying());
    }
}
