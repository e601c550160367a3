package com.belmeno.mgpa.vendor;

import com.belmeno.mgpa.gradish.VendorMessenger;

public abstract class VendorBridgeManager {
    /**
     * SOCKET while the vendor daemon answers at the configured address; null when no bridge is
     * available.
     */
    public static VendorBridgeType getAvailableVendorBridgeType() {
        return VendorMessenger.getInstance().isDaemonAnswering() ? VendorBridgeType.SOCKET : null;
    }
}
