/*
 * Lazily created singleton that drives a transceiver SDK found at runtime only through jOOR
 * reflection. On construction it probes two candidate packages for a ConfigConsts.VERSION field,
 * then looks up that package's TransceiverManager instance and VmpCallback class; the static
 * available flag turns true only when both are found. Every other public method checks that flag
 * first and does nothing otherwise, then forwards its arguments by method name to the manager,
 * catching failures and, except in setTaskConfig, logging them.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import org.joor.Reflect;

/**
 * 通过反射桥接收包（Transceiver）SDK
 */
public class TransceiverBridge {
    /**
     * Static and set only by initReflection; while it is false every forwarding method is a no-op.
     */
    private static boolean available = false;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile TransceiverBridge instance = null;
    private String version = null;
    private String pkgName = null;
    private Object manager;
    private Class callbackClass;

    /**
     * Returns the static String field's value, or null if the class or field is missing, the value
     * is null or reading it throws.
     */
    private String readStaticString(String clazz, String fieldName){
        try {
            String value = Reflect.onClass(clazz).field(fieldName).get();
            if(null != value) return value;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Tries the first package and then the second; the first whose VERSION reads as non-null wins,
     * storing that version and returning the package prefix used for later class lookups.
     */
    private String findTaskPackage() {
        String version = readStaticString("com.belmeno.tgpatask.transceivertool.constant.ConfigConsts","VERSION");
        if(version != null){
            this.version = version;
            LogUtil.debug("find task version with pkg: com.belmeno.tgpatask");
            return "com.belmeno.tgpatask";
        }
        version = readStaticString("com.enq.transceiver.transceivertool.constant.ConfigConsts","VERSION");
        if(version != null){
            this.version = version;
            LogUtil.debug("find task version with pkg: com.enq.transceiver");
            return "com.enq.transceiver";
        }
        LogUtil.error("can not find any task version in this project!");
        return null;
    }

    public static TransceiverBridge getInstance(){
        if(instance == null){
            synchronized (TransceiverBridge.class){
                if(instance == null) instance = new TransceiverBridge();
            }
        }
        return instance;
    }

    /**
     * start and stop call the manager's no-argument methods of the same name and log a failure
     * rather than rethrow it.
     */
    public void start(){
        if(available) try { Reflect.on(manager).call("start"); } catch (Exception exception) {
            LogUtil.error("Transceiver start invoke exception!", exception);
        }
    }

    public void stop(){
        if(available) try { Reflect.on(manager).call("stop"); } catch (Exception exception) {
            LogUtil.error("Transceiver stop invoke exception!", exception);
        }
    }

    private TransceiverBridge(){
        initReflection();
    }

    private void initReflection(){
        String taskPkg = findTaskPackage();
        // Without a package, available stays false and manager is never set.
        if(taskPkg == null) return;
        pkgName = taskPkg;
        try {
            // 获取 TransceiverManager 实例与 VmpCallback 类，两者都拿到才视为可用
            Object taskManager = Reflect.onClass(pkgName + ".TransceiverManager").call("getInstance").get();
            Class vmpCallbackClass = Reflect.onClass(pkgName + ".VmpCallback").get();
            // Both must be non-null; otherwise available stays false even though pkgName is
            // already set.
            if(taskManager != null && vmpCallbackClass != null){
                LogUtil.print("TransceiverTool: get task public class success! pkg: " + pkgName + " , version: " + version);
                manager = taskManager;
                callbackClass = vmpCallbackClass;
                available = true;
            }
        } catch (Exception exception){
            LogUtil.error("TransceiverTool: get task public class failed! pkg: " + pkgName);
        }
    }

    public void setTaskConfig(String json){
        if(!available) return;
        // 调用失败时忽略异常
        try {
            Reflect.on(manager).call("setTaskConfig", json);
        } catch (Exception exception){
        }
    }

    public void invokeLocalTaskApi(String param) {
        if (available) {
            try {
                Reflect.on(manager).call("localTaskApi", param);
            } catch (Exception exception) {
                LogUtil.error("Transceiver localTaskApi invoke exception!");
            }
        }
    }

    /**
     * Tries the combined initBase call first; if it throws, falls back to init with tbaseId and to
     * initByXid with taskXid, each attempted only when its id is non-empty, so both fallbacks may
     * run.
     */
    public void initTask(String tbaseId, String taskXid, String gameId, Context context, String db) {
        if (available) {
            try {
                Reflect.on(manager).call("initBase", tbaseId, taskXid, gameId, context, db);
            } catch (Exception exception1) {
                if (!TextUtils.isEmpty(tbaseId)) {
                    try {
                        Reflect.on(manager).call("init", tbaseId, gameId, context);
                    } catch (Exception exception2) {
                        LogUtil.error("Transceiver init invoke exception!");
                    }
                }
                if (!TextUtils.isEmpty(taskXid)) {
                    try {
                        Reflect.on(manager).call("initByXid", taskXid, gameId, context);
                    } catch (Exception exception3) {
                        LogUtil.error("Transceiver initByXid invoke exception!");
                    }
                }
            }
        }
    }

    public void invokeLocalTaskTapd(String param){
        if (available) {
            try {
                Reflect.on(manager).call("localTaskTapd", param);
            } catch (Exception e) {
                LogUtil.error("Transceiver localTaskTapd invoke exception!");
            }
        }
    }

    public void registerCallback(final ITransceiverCallback callback){
        if(available){
            try {
                // The anonymous wrapper forwards notifySystemInfo to the caller's callback; jOOR's
                // as() then builds a proxy of the SDK's VmpCallback interface backed by this
                // wrapper, bridging the two interface types by method name.
                ITransceiverCallback proxy = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String json) {
                        return callback.notifySystemInfo(json);
                    }
                };

                Reflect.on(manager).call("registerCallback", Reflect.on(proxy).as(Class.forName(pkgName + ".VmpCallback")));
            } catch (Exception exception){
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }

    public void invokeLocalTaskApiWithCallback(String param, final ITransceiverCallback callback){
        if(available){
            try {
                ITransceiverCallback proxy = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String json) {
                        return callback.notifySystemInfo(json);
                    }
                };

                // Same wrapping as in registerCallback, but the proxy goes as a second argument to
                // localTaskApi, so the two-argument form of that method is called.
                Reflect.on(manager).call("localTaskApi", param, Reflect.on(proxy).as(Class.forName(pkgName + ".VmpCallback")));
            } catch (Exception exception){
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }
}
