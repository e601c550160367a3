package com.belmeno.mgpa.vendor;

/**
 * Vendor calls the game can make. The key is the result's code and the vendor message id.
 */
public enum VendorKey {
    FrameInterpolation(11, "frameInterpolation"),
    SuperResolution(12, "superResolution");

    private final int key;
    private final String keyStr;

    VendorKey(int key, String keyStr) {
        this.key = key;
        this.keyStr = keyStr;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return keyStr;
    }
}
