/*
 * Stand-in for the vendor's system daemon (a device service that can't be had here). It listens on
 * a loopback port and answers each message of VendorMessenger's wire format (int id, UTF text; the
 * answer is one UTF text) with a reply computed from it:
 * 11/12 (vendor calls) -> {"what":id,"param":text}; 20 (game data) -> recorded in received, "0";
 * 30 isSupported(type) -> 1 for the types it was started with, else 0; 31 get(type) -> stored
 * switch state (0 = OFF until set); 32 set("type,state") -> stores, 0; anything else -> the text.
 */
package vendordaemon;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public final class VendorDaemon implements Closeable {
    /** Game data messages, in arrival order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final Set<Integer> supportedTypes = new HashSet<>();
    private final Map<Integer, Integer> states = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private volatile boolean closed;

    public VendorDaemon(int... supportedTypes) throws IOException {
        for (int type : supportedTypes) this.supportedTypes.add(type);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    if (closed) {
                        socket.close(); // accepted while closing: a closed daemon answers nothing
                        return;
                    }
                    new Thread(() -> serve(socket), "vendor-daemon-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vendor-daemon");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** "host:port" to put in VendorMessenger's address setting. */
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int what;
                try {
                    what = in.readInt();
                } catch (EOFException end) {
                    return;
                }
                out.writeUTF(answer(what, in.readUTF()));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("vendor daemon: " + e);
        }
    }

    private String answer(int what, String param) {
        switch (what) {
            case 11:
            case 12:
                return "{\"what\":" + what + ",\"param\":" + JSONObject.quote(param) + "}";
            case 20:
                received.add(param);
                return "0";
            case 30:
                return supportedTypes.contains(Integer.parseInt(param)) ? "1" : "0";
            case 31:
                return String.valueOf(states.getOrDefault(Integer.parseInt(param), 0));
            case 32:
                String[] typeState = param.split(",");
                states.put(Integer.parseInt(typeState[0]), Integer.parseInt(typeState[1]));
                return "0";
            default:
                return param;
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
    }
}
