/*
 * A Runnable that carries one of several deferred actions, picked by an integer kind fixed at
 * construction, with an untyped target and argument that each branch casts to the types it needs.
 * Kind 0 loads a URL into a web view and logs whether a cookie exists for it. Kind 1 injects a
 * JavaScript bridge object when the intercepted request is the bridge-loaded sentinel URL. Every
 * other kind runs network diagnostics over a JSON task list, reports locale, DNS, traceroute, ping
 * and socket results to analytics, and then signals the owning service's handler.
 */
package app.webbridge;

import android.content.Context;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import com.centauri.oversea.business.h5.webview.MWebView;
import com.centauri.oversea.newapi.CTIPayNewAPI;
import com.centauri.oversea.newnetwork.service.CTINetDetectService;

import diagnostics.NetProbe;
import common.Analytics;
import common.NetUtils;
import common.ServiceHolder;
import log.AppLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are immutable. The caller must pair kind with matching target and argument types,
 * because a mismatch only shows up as a ClassCastException when run executes.
 */
public final class DetectTask implements Runnable {
    /**
     * For kind 0 this is an MWebView, for kind 1 an MWebViewClient, and otherwise a ServiceHolder
     * whose service field is a CTINetDetectService.
     */
    public final Object target;
    /**
     * For kind 0 this is the page URL string, for kind 1 the WebResourceRequest being handled, and
     * otherwise a JSONArray of task objects, which may be null.
     */
    public final Object argument;
    // 0: load a URL into the web view, 1: inject the JS bridge, 2 and above: run network detection tasks
    public final int kind;

    public DetectTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case returns directly, so no case falls through into another.
        switch (kind) {
            case 0:
                MWebView mWebView = (MWebView) target;
                String pageUrl = (String) argument;
                mWebView.loadUrl(pageUrl);
                // Only a boolean is logged, saying whether a cookie is stored for the URL, never
                // the cookie value.
                AppLogger.info("MWebView", "getCookie : " + (CookieManager.getInstance().getCookie(pageUrl) != null));
                return;
            case 1:
                MWebViewClient mWebViewClient = (MWebViewClient) target;
                JsBridge jsBridge = mWebViewClient.webView.jsBridge;
                String uri = ((WebResourceRequest) argument).getUrl().toString();
                // Only this exact sentinel URL, trailing slash included, triggers the injection;
                // any other request URL leaves the page untouched.
                if ("https://__bridge_loaded__/".equals(uri)) {
                    // The script first checks for an existing window.WebViewJavascriptBridge, so a
                    // repeated sentinel request does not replace handlers already registered.
                    // After defining the bridge it runs and clears any queued window.WVJBCallbacks
                    // functions, passing each one the new bridge. The result of the evaluation
                    // goes to a JsResultCallback built with the bridge and 0.
                    jsBridge.webView.evaluateJavascript("if (!window.WebViewJavascriptBridge) {  window.WebViewJavascriptBridge = {    _handlers: {},    callHandler: function(action, data, callback) {      if (callback) this.callback = callback;      window.AndroidBridge.postMessage(JSON.stringify({action: action, content: data}));    },    callback: null,    registerHandler: function(handlerName, handler) {      if (!this._handlers) this._handlers = {};      this._handlers[handlerName] = handler;    },    _callHandler: function(handlerName, data, responseCallback) {      var handler = this._handlers && this._handlers[handlerName];      if (handler && typeof handler === 'function') {        try {          handler(data, responseCallback);        } catch (e) {          console.error('Handler error:', e);        }      }    }  };  if (window.WVJBCallbacks) {    for (var i = 0; i < window.WVJBCallbacks.length; i++) {      window.WVJBCallbacks[i](window.WebViewJavascriptBridge);    }    window.WVJBCallbacks = null;  }}", new JsResultCallback(jsBridge, 0));
                    return;
                }
                return;
            default:
                // Kind 2 runs here and every higher kind runs the else branch, which repeats the
                // same steps with renamed locals, so any kind of 2 or more behaves the same way.
                if (kind == 2) {
                    CTINetDetectService service = (CTINetDetectService) ((ServiceHolder) target).service;
                    JSONArray tasks = (JSONArray) argument;
                    Handler handler = service.handler;
                    // A null or empty task list skips all probing and sends message 3 instead of
                    // 5, so the handler gets exactly one of the two per run.
                    if (tasks == null || tasks.length() == 0) {
                        handler.sendEmptyMessage(3);
                    } else {
                        Context applicationContext = CTIPayNewAPI.singleton().getApplicationContext();
                        LocaleList locales = applicationContext.getResources().getConfiguration().getLocales();
                        Log.d("locale", locales.toString());
                        String sysLocale = locales.toString();
                        String inputLocale = NetProbe.getInputLocale(CTIPayNewAPI.singleton().getApplicationContext());
                        // This is sent once per batch, before any task runs. It packs the system
                        // locale list and the input-method locale into a query string and passes
                        // it through NetUtils.encode with a first argument of 1.
                        Analytics.instance.report("sdk.oversea.sys.lang", NetUtils.encode(1, "sysLocale=" + sysLocale + "&inputLocale=" + inputLocale));
                        for (int i = 0; i < tasks.length(); i++) {
                            // Each task has its own try block. A missing url, a malformed URL or a
                            // failing probe therefore skips only that task, and the loop goes on
                            // to the next one.
                            try {
                                JSONObject task = tasks.getJSONObject(i);
                                String taskUrl = task.getString("url");
                                AppLogger.debug(service.getClass().getName(), "Start process task:" + i + ";url=" + taskUrl);
                                URL url = new URL(taskUrl);
                                String taskId;
                                // task_id is optional; when it is absent, every analytics line for
                                // this task carries an empty task id.
                                if (task.has("task_id")) {
                                    taskId = task.getString("task_id");
                                } else {
                                    taskId = "";
                                }
                                ArrayList<String> hosts = new ArrayList<>();
                                // A hostname is resolved to IP addresses before probing, while a
                                // literal IP address is probed as it is, with no DNS step.
                                if (!NetUtils.isIpAddress(url.getHost())) {
                                    ArrayList<String> dnsServers = NetProbe.getDnsServers(CTIPayNewAPI.singleton().getApplicationContext());
                                    // The task's own dns server, if given and non-empty, is
                                    // appended after the system DNS servers, so it is queried
                                    // last.
                                    if (task.has("dns") && !TextUtils.isEmpty(task.getString("dns"))) {
                                        dnsServers.add(task.getString("dns"));
                                    }
                                    Iterator<String> it = dnsServers.iterator();
                                    while (it.hasNext()) {
                                        String dnsServer = it.next();
                                        // Each server is queried on its own with a third argument
                                        // of 0. A result without an ip key is treated the same as
                                        // an empty answer.
                                        Map<String, String> dnsResult = NetProbe.resolve(url.getHost(), dnsServer, 0L);
                                        String ip;
                                        if (dnsResult.containsKey("ip")) {
                                            ip = dnsResult.get("ip");
                                        } else {
                                            ip = "";
                                        }
                                        // IPs are deduplicated across servers. If two servers both
                                        // return the same address, it is added and reported as a
                                        // success once, and the second server's answer produces no
                                        // report at all, because neither branch matches it.
                                        if (!TextUtils.isEmpty(ip) && !hosts.contains(ip)) {
                                            hosts.add(ip);
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId + "&result=succ&dnssvr=" + dnsResult.get("dnssvr") + "&host=" + dnsResult.get("host") + "&time=" + dnsResult.get("time") + "&ip=" + ip);
                                        } else if (TextUtils.isEmpty(ip)) {
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId + "&result=failed&dnssvr=" + dnsServer);
                                        }
                                    }
                                    // When no server yields an IP, the task is reported as an
                                    // error and skipped, so its optional host field is not probed
                                    // either.
                                    if (hosts.size() == 0) {
                                        Analytics.instance.report("sdk.oversea.ip.detect.error", "result=ip_by_dns_is_null&taskid=" + taskId);
                                        continue;
                                    }
                                    // The host field is appended after the resolved IPs and is not
                                    // checked against them for duplicates.
                                    if (task.has("host") && !TextUtils.isEmpty(task.getString("host"))) {
                                        hosts.add(task.getString("host"));
                                    }
                                } else {
                                    hosts.add(url.getHost());
                                }
                                // Every collected address gets a traceroute, a ping and a socket
                                // test in turn, with one JSON report per address. For example,
                                // three resolved IPs plus a host field give four reports for one
                                // task.
                                Iterator<String> it2 = hosts.iterator();
                                while (it2.hasNext()) {
                                    String host = it2.next();
                                    JSONObject report = new JSONObject();
                                    report.put("task_id", taskId);
                                    report.put("originUrl", taskUrl);
                                    report.put("currentHost", host);
                                    report.put("traceroute", NetProbe.traceroute(host));
                                    report.put("ping", NetProbe.ping(host, 4, 255));
                                    // URL.getPort returns -1 when the URL names no port, and that
                                    // value is passed on as is. contents and response are required
                                    // fields: if one is missing, the task aborts after traceroute
                                    // and ping have already run, and no report is sent for that
                                    // host.
                                    report.put("socket", NetProbe.socketTest(host, taskUrl, url.getPort(), task.getString("contents"), task.getString("response")));
                                    AppLogger.debug(CTINetDetectService.class.getName(), "detect host " + url.getHost());
                                    Analytics.instance.report("sdk.oversea.ip.detect.ip.time", report.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // This is sent after the loop however many tasks succeeded or were
                        // skipped.
                        handler.sendEmptyMessage(5);
                    }
                    return;
                } else {
                    // The steps are the same as in the kind 2 branch, in the same order.
                    CTINetDetectService service2 = (CTINetDetectService) ((ServiceHolder) target).service;
                    JSONArray tasks2 = (JSONArray) argument;
                    Handler handler2 = service2.handler;
                    // Empty or null input again sends message 3 and does no probing.
                    if (tasks2 == null || tasks2.length() == 0) {
                        handler2.sendEmptyMessage(3);
                    } else {
                        Context applicationContext2 = CTIPayNewAPI.singleton().getApplicationContext();
                        LocaleList locales2 = applicationContext2.getResources().getConfiguration().getLocales();
                        Log.d("locale", locales2.toString());
                        String sysLocale2 = locales2.toString();
                        String inputLocale2 = NetProbe.getInputLocale(CTIPayNewAPI.singleton().getApplicationContext());
                        Analytics.instance.report("sdk.oversea.sys.lang", NetUtils.encode(1, "sysLocale=" + sysLocale2 + "&inputLocale=" + inputLocale2));
                        for (int i = 0; i < tasks2.length(); i++) {
                            try {
                                JSONObject task2 = tasks2.getJSONObject(i);
                                String taskUrl2 = task2.getString("url");
                                AppLogger.debug(service2.getClass().getName(), "Start process task:" + i + ";url=" + taskUrl2);
                                URL url2 = new URL(taskUrl2);
                                String taskId2;
                                if (task2.has("task_id")) {
                                    taskId2 = task2.getString("task_id");
                                } else {
                                    taskId2 = "";
                                }
                                ArrayList<String> hosts2 = new ArrayList<>();
                                if (!NetUtils.isIpAddress(url2.getHost())) {
                                    ArrayList<String> dnsServers2 = NetProbe.getDnsServers(CTIPayNewAPI.singleton().getApplicationContext());
                                    if (task2.has("dns") && !TextUtils.isEmpty(task2.getString("dns"))) {
                                        dnsServers2.add(task2.getString("dns"));
                                    }
                                    Iterator<String> it3 = dnsServers2.iterator();
                                    while (it3.hasNext()) {
                                        String dnsServer2 = it3.next();
                                        Map<String, String> dnsResult2 = NetProbe.resolve(url2.getHost(), dnsServer2, 0L);
                                        String ip2;
                                        if (dnsResult2.containsKey("ip")) {
                                            ip2 = dnsResult2.get("ip");
                                        } else {
                                            ip2 = "";
                                        }
                                        if (!TextUtils.isEmpty(ip2) && !hosts2.contains(ip2)) {
                                            hosts2.add(ip2);
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId2 + "&result=succ&dnssvr=" + dnsResult2.get("dnssvr") + "&host=" + dnsResult2.get("host") + "&time=" + dnsResult2.get("time") + "&ip=" + ip2);
                                        } else if (TextUtils.isEmpty(ip2)) {
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId2 + "&result=failed&dnssvr=" + dnsServer2);
                                        }
                                    }
                                    // Again, a task whose DNS lookups all fail is reported and
                                    // skipped.
                                    if (hosts2.size() == 0) {
                                        Analytics.instance.report("sdk.oversea.ip.detect.error", "result=ip_by_dns_is_null&taskid=" + taskId2);
                                        continue;
                                    }
                                    if (task2.has("host") && !TextUtils.isEmpty(task2.getString("host"))) {
                                        hosts2.add(task2.getString("host"));
                                    }
                                } else {
                                    hosts2.add(url2.getHost());
                                }
                                Iterator<String> it4 = hosts2.iterator();
                                while (it4.hasNext()) {
                                    String host2 = it4.next();
                                    JSONObject report2 = new JSONObject();
                                    report2.put("task_id", taskId2);
                                    report2.put("originUrl", taskUrl2);
                                    report2.put("currentHost", host2);
                                    report2.put("traceroute", NetProbe.traceroute(host2));
                                    report2.put("ping", NetProbe.ping(host2, 4, 255));
                                    // As above, a missing contents or response field drops this
                                    // host's report after its traceroute and ping have run.
                                    report2.put("socket", NetProbe.socketTest(host2, taskUrl2, url2.getPort(), task2.getString("contents"), task2.getString("response")));
                                    AppLogger.debug(CTINetDetectService.class.getName(), "detect host " + url2.getHost());
                                    Analytics.instance.report("sdk.oversea.ip.detect.ip.time", report2.toString());
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // Sent once after every task has been attempted.
                        handler2.sendEmptyMessage(5);
                    }
                    return;
                }
        }
    }
}
