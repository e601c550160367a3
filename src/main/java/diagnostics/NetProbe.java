/*
 * Gathers network diagnostics for the detection tasks and reports each outcome as text or a string
 * map instead of throwing. resolve times a system DNS lookup. ping and traceroute both rely on
 * InetAddress.isReachable with a TTL and a one-second limit per attempt. socketTest opens a TCP
 * connection, writes a payload and reads until the expected text shows up. getInputLocale and
 * getDnsServers read device state from system services.
 */
package diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Network probes for the detection tasks: DNS, ping and traceroute (InetAddress.isReachable with a
 * TTL) and a socket exchange. Failures are written into the result text.
 */
public final class NetProbe {
    /**
     * One-second limit per reachability attempt; socketTest triples it to 3000 ms for both the
     * connect and each read.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * traceroute gives up after this many TTL steps even if the host never answers.
     */
    private static final int MAX_HOPS = 30;

    /** The current input method's language tag, "" if none. */
    public static String getInputLocale(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodSubtype subtype = imm.getCurrentInputMethodSubtype();
            return subtype != null ? subtype.getLanguageTag() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The active network's DNS servers (empty if none). */
    public static ArrayList<String> getDnsServers(Context context) {
        ArrayList<String> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
        // Without link properties for the active network, the list comes back empty.
        if (properties != null) {
            for (InetAddress server : properties.getDnsServers()) {
                servers.add(server.getHostAddress());
            }
        }
        return servers;
    }

    /**
     * Resolves host with the system resolver: ip (absent on failure), dnssvr, host and time (ms).
     * InetAddress can't pick a server or a timeout: dnsServer is only echoed, timeout not used.
     */
    public static Map<String, String> resolve(String host, String dnsServer, long timeout) {
        HashMap<String, String> result = new HashMap<>();
        result.put("host", host);
        result.put("dnssvr", dnsServer);
        long start = System.currentTimeMillis();
        try {
            result.put("ip", InetAddress.getByName(host).getHostAddress());
        } catch (IOException e) {
            result.put("error", e.toString());
        }
        // time is written after both outcomes, so a failed lookup still reports how long it took.
        result.put("time", String.valueOf(System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Probes the host count times in a row, one line each, as "seq=N time=Xms" or "seq=N timeout",
     * then a summary line. If the name fails to resolve, only "error ..." is appended and the
     * summary is skipped. For example, count 4 with every probe answered ends in "4 sent, 4
     * received".
     */
    public static String ping(String host, int count, int ttl) {
        StringBuilder sb = new StringBuilder();
        try {
            InetAddress address = InetAddress.getByName(host);
            int received = 0;
            for (int i = 1; i <= count; i++) {
                long start = System.currentTimeMillis();
                // A null interface leaves the choice to the system, and ttl caps the hop count;
                // the elapsed time covers the whole isReachable call.
                boolean reached = address.isReachable(null, ttl, TIMEOUT_MS);
                received += reached ? 1 : 0;
                sb.append("seq=").append(i).append(reached ? " time=" + (System.currentTimeMillis() - start) + "ms" : " timeout").append('\n');
            }
            // With count 0 the loop never runs, and only "0 sent, 0 received" is written.
            sb.append(count).append(" sent, ").append(received).append(" received");
        } catch (IOException e) {
            sb.append("error ").append(e);
        }
        return sb.toString();
    }

    /** One line per TTL from 1 until the host answers (at most 30 hops). */
    public static String traceroute(String host) {
        StringBuilder sb = new StringBuilder();
        try {
            InetAddress address = InetAddress.getByName(host);
            // Raises the TTL one hop at a time, and a hop with no answer prints "*". Only the
            // destination's address is known, so a reached line shows the target itself and not
            // the routers in between.
            for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
                long start = System.currentTimeMillis();
                boolean reached = address.isReachable(null, ttl, TIMEOUT_MS);
                sb.append(ttl).append(reached ? " " + address.getHostAddress() + " " + (System.currentTimeMillis() - start) + "ms" : " *").append('\n');
                if (reached) {
                    break;
                }
            }
        } catch (IOException e) {
            sb.append("error ").append(e);
        }
        // trim removes the trailing newline after the last hop.
        return sb.toString().trim();
    }

    /** Sends contents to host:port (-1: url's default port) and checks the answer holds expected. */
    public static String socketTest(String host, String url, int port, String contents, String expected) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // A port of -1 takes the URL scheme's default, so http gives 80. A malformed url
            // throws MalformedURLException, which is an IOException and ends in the error line.
            int target = port != -1 ? port : new URL(url).getDefaultPort();
            socket.connect(new InetSocketAddress(host, target), 3 * TIMEOUT_MS);
            socket.setSoTimeout(3 * TIMEOUT_MS);
            socket.getOutputStream().write(contents.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                // The check for expected runs before every read, so reading stops once the text
                // gathered so far contains it, at end of stream, or on timeout. Decoding the whole
                // buffer each time finds a match split across reads. An empty expected matches at
                // once, without any read.
                for (int n; !answer.toString("UTF-8").contains(expected) && (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            } catch (SocketTimeoutException e) {
                // judged on what arrived
            }
            // A read timeout is not treated as an error: the match is judged on whatever bytes
            // arrived.
            boolean match = answer.toString("UTF-8").contains(expected);
            return host + ":" + target + (match ? " match" : " mismatch") + " time=" + (System.currentTimeMillis() - start) + "ms";
        } catch (IOException e) {
            // Error lines leave out the port, because the connect target may never have been
            // worked out.
            return host + " error " + e;
        }
    }
}
