/*
 * Robolectric tests that run DetectTask against real local endpoints and check what it reports
 * through analytics and the service's handler. One test serves a matching socket reply on a free
 * port and expects success reports for DNS, ping, traceroute and socket. The other uses an
 * unresolvable host and a closed port and expects error reports.
 */
package app.webbridge;

import static org.junit.Assert.*;

import com.centauri.oversea.newnetwork.service.CTINetDetectService;
import common.ServiceHolder;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network detection tasks (kinds 2 and 3) through CTINetDetectService. */
@RunWith(RobolectricTestRunner.class)
public class DetectTaskTest {
    private final CTINetDetectService service = new CTINetDetectService();

    private static JSONObject task(String url, String id) throws Exception {
        // Each task names a URL, an id, a DNS server to echo back, the payload to send and the
        // text expected in reply.
        return new JSONObject().put("url", url).put("task_id", id).put("dns", "127.0.0.53")
                .put("contents", "c").put("response", "r");
    }

    /**
     * Keeps the analytics entries logged under event and strips the "event|" prefix; for event
     * "a", "a|x=1" becomes "x=1".
     */
    private List<String> reports(String event) {
        return PayScreenTest.analytics().stream().filter(m -> m.startsWith(event + "|"))
                .map(m -> m.substring(event.length() + 1)).toList();
    }

    @Test
    public void detectionProbesTheTaskHostForReal() throws Exception {
        new DetectTask(new ServiceHolder(service), new JSONArray(), 2).run();
        // Even an empty task list leaves message 3 queued on the service's handler.
        assertTrue(service.handler.hasMessages(3));

        // Port 0 picks a free port. The peer replies "r" only if the first byte it reads is "c",
        // so a socket match shows that the payload was really sent.
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = listener.accept(); OutputStream out = s.getOutputStream()) {
                    if (s.getInputStream().read() == 'c') {
                        out.write("r".getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
            });
            peer.start();
            String url = "http://localhost:" + listener.getLocalPort() + "/x";
            new DetectTask(new ServiceHolder(service), new JSONArray().put(task(url, "t1")), 2).run();
            // Waits up to five seconds for the peer to finish its exchange.
            peer.join(5000);
        }
        assertTrue(service.handler.hasMessages(5));
        assertEquals(1, reports("sdk.oversea.sys.lang").size());
        // The DNS report is a query string: taskid, result=succ, the echoed DNS server, host, the
        // time in ms and the resolved loopback address.
        assertTrue(reports("sdk.oversea.ip.detect.dns.result").get(0)
                .matches("taskid=t1&result=succ&dnssvr=127\\.0\\.0\\.53&host=localhost&time=\\d+&ip=127\\.0\\.0\\.1"));
        JSONObject probe = new JSONObject(reports("sdk.oversea.ip.detect.ip.time").get(0));
        assertEquals("127.0.0.1", probe.getString("currentHost"));
        // Loopback answers every probe, and the summary shows four sent.
        assertTrue(probe.getString("ping"), probe.getString("ping").endsWith("4 sent, 4 received"));
        // Loopback is reached at TTL 1, so the first traceroute line already names the target.
        assertTrue(probe.getString("traceroute"), probe.getString("traceroute").startsWith("1 127.0.0.1 "));
        assertTrue(probe.getString("socket"), probe.getString("socket").contains(" match "));
    }

    @Test
    public void failedProbesAreReported() throws Exception {
        int closedPort;
        // Opening and closing a server socket yields a port nothing listens on, so connecting to
        // it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The second task has no task_id: both kinds probe it and report an empty one.
        JSONArray tasks = new JSONArray().put(task("http://nohost.invalid/", "t2"))
                .put(task("http://127.0.0.1:" + closedPort + "/", null));
        // Both kinds run over the same two tasks. The unresolvable host gives one error report per
        // kind, two in all. The closed-port task gives one probe report per kind.
        for (int kind = 2; kind <= 3; kind++) {
            new DetectTask(new ServiceHolder(service), tasks, kind).run();
        }
        assertTrue(service.handler.hasMessages(5));
        assertEquals(Collections.nCopies(2, "result=ip_by_dns_is_null&taskid=t2"), reports("sdk.oversea.ip.detect.error"));
        List<String> probes = reports("sdk.oversea.ip.detect.ip.time");
        assertEquals(2, probes.size());
        for (String report : probes) {
            JSONObject probe = new JSONObject(report);
            // A missing task_id is reported as an empty string.
            assertEquals("", probe.getString("task_id"));
            assertTrue(probe.getString("socket"), probe.getString("socket").contains(" error "));
        }
    }
}
