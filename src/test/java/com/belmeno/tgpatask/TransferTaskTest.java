/*
 * Runs the task SDK through TransceiverBridge against a local CosServer that records each PUT.
 * setUp registers a result callback feeding a queue, enables the log task function, then
 * initializes and starts the bridge. Tests write files under the app's external files dir, submit
 * TransferFile or TransferFileV2 tasks as JSON, and read event_code from each result. The cases
 * cover v1 single and multi-file uploads, v2 zip parts and an unzipped large file, a per-call
 * callback, a task held while stopped, and refusals for a closed function, a private or empty path
 * and an unreachable server.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belmeno.mgpa.gradish.TransceiverBridge;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

import cosserver.CosServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The task SDK as the performance SDK's TransceiverBridge drives it, uploading to the object-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {
    /**
     * A singleton: each setUp registers its callback and sets its config again.
     */
    private final TransceiverBridge bridge = TransceiverBridge.getInstance();
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Relative task paths are resolved against this directory.
     */
    private final File ext = app.getExternalFilesDir(null);
    private CosServer cos;

    @Before
    public void setUp() throws Exception {
        // Task URLs take the port from getPort, so whatever port the server binds is used.
        cos = new CosServer(0, null);
        // Results of tasks submitted without their own callback arrive here as JSON strings.
        bridge.registerCallback(json -> { results.add(json); return 0; });
        // Only types listed in releaseTaskFuncList run; refusals empties the list to provoke the
        // closed-function error.
        bridge.setTaskConfig("{\"releaseTaskFuncList\":[\"log\"]}");
        bridge.initTask("tb", "xid", "game", app, "db");
        bridge.start();
    }

    @After
    public void tearDown() {
        cos.stop();
    }

    /**
     * age in ms sets the last-modified time back, which decides which files count as newest.
     */
    private void file(String path, String text, long age) throws Exception {
        File f = new File(ext, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        f.setLastModified(System.currentTimeMillis() - age);
    }

    /**
     * Single quotes in data become double quotes, and url points at the server's bucket, so
     * destName d is uploaded to /bucket/d.
     */
    private String task(String name, int id, String data) {
        return "{\"name\":\"" + name + "\",\"taskid\":" + id + ",\"type\":\"log\",\"data\":{\"type\":\"log\","
                + "\"url\":\"http://127.0.0.1:" + cos.getPort() + "/bucket\"," + data.replace('\'', '"') + "}}";
    }

    private static String v1(String path, String dest) {
        return "'logPath':'" + path + "','authCode':'AUTH1','authCodes':'x;;AUTH1','destName':'" + dest + "'";
    }

    /** event_code of the next n results. */
    private static List<String> codes(int n, LinkedBlockingQueue<String> queue) throws Exception {
        List<String> codes = new ArrayList<>();
        // Each poll waits up to 10 seconds; a result that never comes fails the test.
        for (int i = 0; i < n; i++) codes.add(new JSONObject(queue.poll(10, TimeUnit.SECONDS)).getString("event_code"));
        return codes;
    }

    private List<String> codes(int n) throws Exception {
        return codes(n, results);
    }

    private static String code(ErrorCode e) {
        return String.valueOf(e.getKey());
    }

    private Map<String, CosServer.Request> puts() {
        Map<String, CosServer.Request> puts = new HashMap<>();
        // Keyed by path, so a repeated path keeps only the last request.
        for (CosServer.Request r : cos.requests) puts.put(r.path, r);
        return puts;
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void v1OneFileZippedAndUploaded() throws Exception {
        file("logs/a.log", "hello", 0);
        bridge.invokeLocalTaskApi(task("TransferFile", 11, v1("logs/a.log", "a.zip")));
        JSONObject r = new JSONObject(results.poll(10, TimeUnit.SECONDS));
        // filesize 5 is the length of "hello", the file before zipping.
        assertEquals("0 5", r.getString("event_code") + " " + r.getString("filesize"));
        CosServer.Request put = cos.requests.poll();
        assertEquals("PUT /bucket/a.zip AUTH1", put.method + " " + put.path + " " + put.authorization);
        assertEquals(List.of("a.log"), entries(put.body));
        // The zip is also kept under ENQSDK/zipfiles in the external files dir.
        assertTrue(new File(ext, "ENQSDK/zipfiles/a.zip").isFile());
        assertSame(app, TransceiverManager.getInstance().getAppContext());
    }

    @Test
    public void v1SeveralFilesOneChildEach() throws Exception {
        // File i is i minutes old, so f1 is the newest and f5 the oldest.
        for (int i = 1; i <= 5; i++) file("many/f" + i + ".log", "f" + i, i * 60_000L);
        // authCodes split on ";;" give part i the i-th code after the leading entry: part 1 uses
        // A1 and part 3 uses A3.
        String data = "'logPath':'many/','authCode':'A0','authCodes':'x;;A1;;A2;;A3','destName':'m'";
        // maxFileNum 3 keeps the three newest files, each zipped alone as m_1 to m_3.
        bridge.invokeLocalTaskApi(task("TransferFile", 12, data + ",'maxFileNum':'3'"));
        // a file-name pattern takes the newest files too
        bridge.invokeLocalTaskApi(task("TransferFile", 14, data.replace("many/", "many/f.*").replace("'m'", "'n'") + ",'maxFileNum':'3'"));
        // Every result of both tasks must succeed before the uploads are checked.
        assertEquals(Collections.nCopies(8, "0"), codes(8));
        for (int i = 1; i <= 3; i++) {
            for (String dest : new String[] {"m", "n"}) {
                CosServer.Request put = puts().get("/bucket/" + dest + "_" + i);
                assertEquals("A" + i + " [f" + i + ".log]", put.authorization + " " + entries(put.body));
            }
        }
        // the default maxFileNum (10) needs 10 auth codes
        bridge.invokeLocalTaskApi(task("TransferFile", 13, data));
        assertEquals(List.of(code(ErrorCode.ERROR_PARAM_TASK_INVALID)), codes(1));
    }

    @Test
    public void v2WildcardGroupedIntoZippedParts() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // 25 matching .log files plus one .txt that the *.log pattern excludes.
        for (int i = 1; i <= 25; i++) {
            file("v2/g" + i + ".log", "g" + i, 0);
            names.add("g" + i + ".log");
        }
        file("v2/skip.txt", "s", 0);
        bridge.invokeLocalTaskApi(task("TransferFileV2", 21,
                "'logPath':'v2/*.log','authCodes':'x;;C1;;C2','maxFileNum':'50','destName':'p','suffix':'.zip'"));
        assertEquals(Collections.nCopies(3, "0"), codes(3));
        CosServer.Request p1 = puts().get("/bucket/p_1.zip");
        CosServer.Request p2 = puts().get("/bucket/p_2.zip");
        List<String> all = entries(p1.body);
        // The first part holds 20 entries, so the other 5 go to the second; together they must be
        // exactly the 25 names, without skip.txt.
        assertEquals("C1 C2 20", p1.authorization + " " + p2.authorization + " " + all.size());
        all.addAll(entries(p2.body));
        assertEquals(names, new TreeSet<>(all));
    }

    @Test
    public void v2BigFileGoesUnzipped() throws Exception {
        file("big/s1.log", "s1", 60_000);
        file("big/s2.log", "s2", 120_000);
        try (RandomAccessFile big = new RandomAccessFile(new File(ext, "big/b.bin"), "rw")) {
            // 81L << 20 is 81 MiB, 84934656 bytes, and the file is uploaded on its own without
            // zipping.
            big.setLength(81L << 20);
        }
        bridge.invokeLocalTaskApi(task("TransferFileV2", 22, "'logPath':'big','authCodes':'x;;K1;;K2','destName':'big'"));
        assertEquals(Collections.nCopies(3, "0"), codes(3));
        CosServer.Request big = puts().get("/bucket/big_1");
        // The body is the raw file, all 84934656 bytes, under the first auth code.
        assertEquals("K1 84934656", big.authorization + " " + big.body.length);
        // The two small files are zipped together into the second part; their order is not fixed,
        // hence the sort.
        List<String> small = entries(puts().get("/bucket/big_2").body);
        Collections.sort(small);
        assertEquals(List.of("s1.log", "s2.log"), small);
    }

    @Test
    public void ownCallbackAndStopStart() throws Exception {
        for (int i = 1; i <= 2; i++) file("cb/c" + i + ".log", "c" + i, 0);
        LinkedBlockingQueue<String> own = new LinkedBlockingQueue<>();
        // Results of a task with its own callback go there, not to the shared queue, which stays
        // empty for 500 ms.
        bridge.invokeLocalTaskApiWithCallback(task("TransferFileV2", 41, "'logPath':'cb/*.log','authCodes':'x;;D1','destName':'c'"),
                json -> { own.add(json); return 0; });
        assertEquals(List.of("0", "0"), codes(2, own));
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        bridge.stop();
        // While the bridge is stopped this task yields no result.
        bridge.invokeLocalTaskTapd(task("TransferFile", 42, v1("cb/c1.log", "t.zip")));
        assertNull(results.poll(1, TimeUnit.SECONDS));
        bridge.start();
        // After start the held task runs and uploads t.zip.
        assertEquals(List.of("0"), codes(1));
        assertTrue(puts().containsKey("/bucket/t.zip"));
    }

    @Test
    public void refusals() throws Exception {
        file("logs/r.log", "r", 0);
        // With the log function closed the next task is refused with ERROR_CONFIG_FUNC_CLOSE.
        bridge.setTaskConfig("{\"releaseTaskFuncList\":[]}");
        bridge.invokeLocalTaskApi(task("TransferFile", 31, v1("logs/r.log", "r.zip")));
        assertEquals(List.of(code(ErrorCode.ERROR_CONFIG_FUNC_CLOSE)), codes(1));
        // The list is restored so the following refusals come from the paths alone.
        bridge.setTaskConfig("{\"releaseTaskFuncList\":[\"log\"]}");
        // A path outside the app's files is refused as private.
        bridge.invokeLocalTaskApi(task("TransferFileV2", 32, "'logPath':'/etc/*.conf','authCodes':'x;;E1','destName':'e'"));
        // A folder with no files gives ERROR_SYSTEM_FILELIST_EMPTY.
        bridge.invokeLocalTaskApi(task("TransferFile", 33, v1("none/", "n.zip")));
        // a folder outside the app's own, whose file-name pattern names the package
        File other = Files.createTempDirectory("other").toFile();
        Files.writeString(new File(other, "x-" + app.getPackageName() + ".log").toPath(), "x");
        // Naming the package in the pattern does not help: this is refused as private too.
        bridge.invokeLocalTaskApi(task("TransferFile", 35, v1(other + "/.*" + app.getPackageName() + ".*", "o.zip")));
        assertEquals(List.of(code(ErrorCode.ERROR_PRIVATE_FILE), code(ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY),
                code(ErrorCode.ERROR_PRIVATE_FILE)), codes(3));
        // None of the refused tasks reached the server.
        assertTrue(cos.requests.isEmpty());
        cos.stop();
        bridge.invokeLocalTaskApi(task("TransferFile", 34, v1("logs/r.log", "r.zip")));
        // With the server stopped the upload gets no HTTP response: ERROR_HTTP_RESP_NULL comes
        // twice, then nothing more within a second.
        assertEquals(Collections.nCopies(2, code(ErrorCode.ERROR_HTTP_RESP_NULL)), codes(2));
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }
}
