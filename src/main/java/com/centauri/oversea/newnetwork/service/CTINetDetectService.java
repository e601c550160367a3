package com.centauri.oversea.newnetwork.service;

import android.os.Handler;
import android.os.Looper;

import log.AppLogger;

/**
 * Network detection service; detection tasks report to its handler: 3 = no tasks, 5 = done.
 */
public final class CTINetDetectService {
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        AppLogger.debug("CTINetDetectService", msg.what == 3 ? "no detect task" : "detect done");
        return true;
    });
}
