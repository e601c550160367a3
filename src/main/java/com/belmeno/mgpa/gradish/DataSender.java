package com.belmeno.mgpa.gradish;

/**
 * Hands game data to the vendor daemon.
 */
public final class DataSender {
    /** Vendor message id of forwarded game data. */
    public static final int MSG_DATA = 20;
    private static final DataSender instance = new DataSender();

    public static DataSender getInstance() {
        return instance;
    }

    public void send(String json) {
        VendorMessenger.getInstance().sendMessage(MSG_DATA, json, 0L);
    }
}
