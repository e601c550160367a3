package com.belmeno.mgpa.gradish;

public final class ConfigConstants {
    private ConfigConstants() {
    }

    /** Log tag, and the prefix of the module log tags. */
    public static final String TAG = "MGPA";

    /** Prefix of the v1 config file, its keys and the manifest meta-data key. */
    public static final String prefix = "MGPA";

    /** The cached cloud config in the cache directory, plain or encrypted JSON. */
    public static final String CLOUD_CONFIG_FILE = "cloud_config";
}
