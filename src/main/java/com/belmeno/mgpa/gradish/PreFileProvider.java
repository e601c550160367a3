/*
 * Contract for a store's pre-downloaded game files: whether they are supported, checking and
 * locating them, and reporting resource, update and download events.
 */
package com.belmeno.mgpa.gradish;

import java.util.List;

/**
 * A store's pre-downloaded game files.
 */
public interface PreFileProvider {
    String TAG = ConfigConstants.TAG + "_PreFile";

    boolean checkFiles(List list);

    boolean supportsPreFile();

    String getFileUri(String name, String keyPath);

    void reportResAction(boolean before);

    void reportUpdateResult(boolean success);

    String getManufacturer();

    void onDownloadEvent(String taskName, boolean success, String detail);
}
