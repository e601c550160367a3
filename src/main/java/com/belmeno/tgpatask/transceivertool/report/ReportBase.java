/*
 * Uploads a local file with one HTTP PUT and turns the outcome into an ErrorCode key. It is an
 * eagerly created singleton, and upload2Cos works only with locals, so concurrent calls share
 * nothing but the instance.
 */
package com.belmeno.tgpatask.transceivertool.report;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends files to the object storage (COS) server.
 */
public class ReportBase {
    private static final String TAG = "ReportBase";
    private static final ReportBase instance = new ReportBase();

    public static ReportBase getInstance() {
        return instance;
    }

    /**
     * One PUT of the raw file to url/destName with the task's auth code.
     */
    public int upload2Cos(String path, String destName, String url, String authCode, String method) {
        // Any method other than tdm-binary returns 101 before the file is checked.
        if (!"tdm-binary".equals(method)) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        File file = new File(path);
        // A missing path or a directory returns 201.
        if (!file.isFile()) {
            return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        }
        HttpURLConnection conn = null;
        try {
            // Joins url and destName with exactly one slash, so base plus x.zip and base/ plus
            // x.zip both give base/x.zip.
            conn = (HttpURLConnection) new URL(url.endsWith("/") ? url + destName : url + "/" + destName).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", authCode);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the file's length as Content-Length and streams the
            // body without buffering it whole.
            conn.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            int code = conn.getResponseCode();
            LogUtil.i(TAG, "upload " + destName + " response " + code);
            // Any 2xx status counts as success, so 204 gives 0 while 403 or 500 gives 302.
            return code / 100 == 2 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_HTTP_RESP_FAIL.getKey();
        } catch (IOException e) {
            LogUtil.e(TAG, "upload " + destName + " failed: " + e);
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
