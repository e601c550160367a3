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

public final class DetectTask implements Runnable {
    public final Object target;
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
        switch (kind) {
            case 0:
                MWebView mWebView = (MWebView) target;
                String pageUrl = (String) argument;
                mWebView.loadUrl(pageUrl);
                AppLogger.info("MWebView", "getCookie : " + (CookieManager.getInstance().getCookie(pageUrl) != null));
                return;
            case 1:
                MWebViewClient mWebViewClient = (MWebViewClient) target;
                JsBridge jsBridge = mWebViewClient.webView.jsBridge;
                String uri = ((WebResourceRequest) argument).getUrl().toString();
                if ("https://__bridge_loaded__/".equals(uri)) {
                    jsBridge.webView.evaluateJavascript("if (!window.WebViewJavascriptBridge) {  window.WebViewJavascriptBridge = {    _handlers: {},    callHandler: function(action, data, callback) {      if (callback) this.callback = callback;      window.AndroidBridge.postMessage(JSON.stringify({action: action, content: data}));    },    callback: null,    registerHandler: function(handlerName, handler) {      if (!this._handlers) this._handlers = {};      this._handlers[handlerName] = handler;    },    _callHandler: function(handlerName, data, responseCallback) {      var handler = this._handlers && this._handlers[handlerName];      if (handler && typeof handler === 'function') {        try {          handler(data, responseCallback);        } catch (e) {          console.error('Handler error:', e);        }      }    }  };  if (window.WVJBCallbacks) {    for (var i = 0; i < window.WVJBCallbacks.length; i++) {      window.WVJBCallbacks[i](window.WebViewJavascriptBridge);    }    window.WVJBCallbacks = null;  }}", new JsResultCallback(jsBridge, 0));
                    return;
                }
                return;
            default:
                if (kind == 2) {
                    CTINetDetectService cTINetDetectService = (CTINetDetectService) ((ServiceHolder) target).service;
                    JSONArray jSONArray = (JSONArray) argument;
                    Handler handler = cTINetDetectService.handler;
                    if (jSONArray == null || jSONArray.length() == 0) {
                        handler.sendEmptyMessage(3);
                    } else {
                        Context applicationContext = CTIPayNewAPI.singleton().getApplicationContext();
                        LocaleList locales = applicationContext.getResources().getConfiguration().getLocales();
                        Log.d("locale", locales.toString());
                        String sysLocale = locales.toString();
                        String inputLocale = NetProbe.getInputLocale(CTIPayNewAPI.singleton().getApplicationContext());
                        Analytics.instance.report("sdk.oversea.sys.lang", NetUtils.encode(1, "sysLocale=" + sysLocale + "&inputLocale=" + inputLocale));
                        for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                            try {
                                JSONObject jSONObject = jSONArray.getJSONObject(i2);
                                String string = jSONObject.getString("url");
                                AppLogger.debug(cTINetDetectService.getClass().getName(), "Start process task:" + i2 + ";url=" + string);
                                URL url = new URL(string);
                                String taskId;
                                if (jSONObject.has("task_id")) {
                                    taskId = jSONObject.getString("task_id");
                                } else {
                                    taskId = "";
                                }
                                ArrayList<String> arrayList = new ArrayList<>();
                                if (!NetUtils.isIpAddress(url.getHost())) {
                                    ArrayList<String> dnsServers = NetProbe.getDnsServers(CTIPayNewAPI.singleton().getApplicationContext());
                                    if (jSONObject.has("dns") && !TextUtils.isEmpty(jSONObject.getString("dns"))) {
                                        dnsServers.add(jSONObject.getString("dns"));
                                    }
                                    Iterator<String> it = dnsServers.iterator();
                                    while (it.hasNext()) {
                                        String dnsServer = it.next();
                                        Map<String, String> dnsResult = NetProbe.resolve(url.getHost(), dnsServer, 0L);
                                        String ip;
                                        if (dnsResult.containsKey("ip")) {
                                            ip = dnsResult.get("ip");
                                        } else {
                                            ip = "";
                                        }
                                        if (!TextUtils.isEmpty(ip) && !arrayList.contains(ip)) {
                                            arrayList.add(ip);
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId + "&result=succ&dnssvr=" + dnsResult.get("dnssvr") + "&host=" + dnsResult.get("host") + "&time=" + dnsResult.get("time") + "&ip=" + ip);
                                        } else if (TextUtils.isEmpty(ip)) {
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId + "&result=failed&dnssvr=" + dnsServer);
                                        }
                                    }
                                    if (arrayList.size() == 0) {
                                        Analytics.instance.report("sdk.oversea.ip.detect.error", "result=ip_by_dns_is_null&taskid=" + taskId);
                                        continue;
                                    }
                                    if (jSONObject.has("host") && !TextUtils.isEmpty(jSONObject.getString("host"))) {
                                        arrayList.add(jSONObject.getString("host"));
                                    }
                                } else {
                                    arrayList.add(url.getHost());
                                }
                                Iterator<String> it2 = arrayList.iterator();
                                while (it2.hasNext()) {
                                    String next = it2.next();
                                    JSONObject jSONObject2 = new JSONObject();
                                    jSONObject2.put("task_id", taskId);
                                    jSONObject2.put("originUrl", string);
                                    jSONObject2.put("currentHost", next);
                                    jSONObject2.put("traceroute", NetProbe.traceroute(next));
                                    jSONObject2.put("ping", NetProbe.ping(next, 4, 255));
                                    jSONObject2.put("socket", NetProbe.socketTest(next, string, url.getPort(), jSONObject.getString("contents"), jSONObject.getString("response")));
                                    AppLogger.debug(CTINetDetectService.class.getName(), "detect host " + url.getHost());
                                    Analytics.instance.report("sdk.oversea.ip.detect.ip.time", jSONObject2.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        handler.sendEmptyMessage(5);
                    }
                    return;
                } else {
                    CTINetDetectService cTINetDetectService2 = (CTINetDetectService) ((ServiceHolder) target).service;
                    JSONArray jSONArray2 = (JSONArray) argument;
                    Handler handler2 = cTINetDetectService2.handler;
                    if (jSONArray2 == null || jSONArray2.length() == 0) {
                        handler2.sendEmptyMessage(3);
                    } else {
                        Context applicationContext2 = CTIPayNewAPI.singleton().getApplicationContext();
                        LocaleList locales2 = applicationContext2.getResources().getConfiguration().getLocales();
                        Log.d("locale", locales2.toString());
                        String sysLocale2 = locales2.toString();
                        String inputLocale2 = NetProbe.getInputLocale(CTIPayNewAPI.singleton().getApplicationContext());
                        Analytics.instance.report("sdk.oversea.sys.lang", NetUtils.encode(1, "sysLocale=" + sysLocale2 + "&inputLocale=" + inputLocale2));
                        for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                            try {
                                JSONObject jSONObject3 = jSONArray2.getJSONObject(i3);
                                String string2 = jSONObject3.getString("url");
                                AppLogger.debug(cTINetDetectService2.getClass().getName(), "Start process task:" + i3 + ";url=" + string2);
                                URL url2 = new URL(string2);
                                String taskId2;
                                if (jSONObject3.has("task_id")) {
                                    taskId2 = jSONObject3.getString("task_id");
                                } else {
                                    taskId2 = "";
                                }
                                ArrayList<String> arrayList2 = new ArrayList<>();
                                if (!NetUtils.isIpAddress(url2.getHost())) {
                                    ArrayList<String> dnsServers2 = NetProbe.getDnsServers(CTIPayNewAPI.singleton().getApplicationContext());
                                    if (jSONObject3.has("dns") && !TextUtils.isEmpty(jSONObject3.getString("dns"))) {
                                        dnsServers2.add(jSONObject3.getString("dns"));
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
                                        if (!TextUtils.isEmpty(ip2) && !arrayList2.contains(ip2)) {
                                            arrayList2.add(ip2);
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId2 + "&result=succ&dnssvr=" + dnsResult2.get("dnssvr") + "&host=" + dnsResult2.get("host") + "&time=" + dnsResult2.get("time") + "&ip=" + ip2);
                                        } else if (TextUtils.isEmpty(ip2)) {
                                            Analytics.instance.report("sdk.oversea.ip.detect.dns.result", "taskid=" + taskId2 + "&result=failed&dnssvr=" + dnsServer2);
                                        }
                                    }
                                    if (arrayList2.size() == 0) {
                                        Analytics.instance.report("sdk.oversea.ip.detect.error", "result=ip_by_dns_is_null&taskid=" + taskId2);
                                        continue;
                                    }
                                    if (jSONObject3.has("host") && !TextUtils.isEmpty(jSONObject3.getString("host"))) {
                                        arrayList2.add(jSONObject3.getString("host"));
                                    }
                                } else {
                                    arrayList2.add(url2.getHost());
                                }
                                Iterator<String> it4 = arrayList2.iterator();
                                while (it4.hasNext()) {
                                    String next3 = it4.next();
                                    JSONObject jSONObject4 = new JSONObject();
                                    jSONObject4.put("task_id", taskId2);
                                    jSONObject4.put("originUrl", string2);
                                    jSONObject4.put("currentHost", next3);
                                    jSONObject4.put("traceroute", NetProbe.traceroute(next3));
                                    jSONObject4.put("ping", NetProbe.ping(next3, 4, 255));
                                    jSONObject4.put("socket", NetProbe.socketTest(next3, string2, url2.getPort(), jSONObject3.getString("contents"), jSONObject3.getString("response")));
                                    AppLogger.debug(CTINetDetectService.class.getName(), "detect host " + url2.getHost());
                                    Analytics.instance.report("sdk.oversea.ip.detect.ip.time", jSONObject4.toString());
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        handler2.sendEmptyMessage(5);
                    }
                    return;
                }
        }
    }
}
