package com.belmeno.mgpa.gradish

/**
 * The SDK's runtime state: the loaded cloud config, the module config and the data forwarding set.
 */
object EngineHolder {
    @JvmStatic
    fun current(): EngineHolder = this

    /** Raw text of a loaded cloud config; while empty, SharedConfig reads the cached file. */
    var cloudConfig: String? = null

    val moduleConfig get() = ModuleConfig

    @JvmField
    val config = Config()

    class Config {
        @JvmField
        var forwardConfig: ForwardConfig? = null
    }

    /** The data keys DataForwarder hands to the vendor. */
    class ForwardConfig(vararg keys: Int) {
        private val keys = keys.toSet()

        fun shouldForward(key: Int) = key in keys
    }
}
