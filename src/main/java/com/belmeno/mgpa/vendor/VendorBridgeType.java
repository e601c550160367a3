package com.belmeno.mgpa.vendor;

/**
 * Ways of reaching the vendor's system service.
 */
public enum VendorBridgeType {
    VIVO_SOCKET, KOGSOCKET, SOCKET, VIVO_BINDER, VIVO_KOG_BINDER
}
