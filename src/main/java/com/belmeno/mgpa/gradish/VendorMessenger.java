package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Channel to the vendor daemon. Its address is the setting {@link #ADDRESS_SETTING} ("host:port",
 * this machine by default). Each message goes over its own connection as an int id and a UTF text;
 * the daemon answers with one UTF text.
 */
public final class VendorMessenger {
    public static final String ADDRESS_SETTING = "mgpa.vendor.address";
    private static final String TAG = ConfigConstants.TAG + "_Vendor";
    private static final int MSG_PING = 1;
    private static final int TIMEOUT_MS = 1000;
    private static final VendorMessenger instance = new VendorMessenger();

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TgpaNames.socket2VendorName);
        thread.setDaemon(true);
        return thread;
    });

    public static VendorMessenger getInstance() {
        return instance;
    }

    /**
     * Sends after the delay, off the caller's thread. Replies to 11 and 12 go to
     * VendorCallDispatcher's queues; other replies are dropped.
     */
    @SuppressWarnings("unchecked")
    public void sendMessage(final int what, final String param, long delayMs) {
        worker.schedule(() -> {
            String reply = request(what, param);
            if (reply == null) return;
            if (what == 11) VendorCallDispatcher.frameInterpolationQueue.offer(reply);
            if (what == 12) VendorCallDispatcher.superResolutionQueue.offer(reply);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * True when the daemon echoes a ping.
     */
    public boolean isDaemonAnswering() {
        return "ping".equals(request(MSG_PING, "ping"));
    }

    /**
     * Sends one message and waits for the answer; null when the daemon is down or silent.
     */
    public String request(int what, String param) {
        String address = System.getProperty(ADDRESS_SETTING, "localhost:7390");
        int colon = address.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(what);
            out.writeUTF(param);
            out.flush();
            return new DataInputStream(socket.getInputStream()).readUTF();
        } catch (Exception e) {
            LogUtil.w(TAG, "vendor message " + what + " not answered: " + e);
            return null;
        }
    }
}
