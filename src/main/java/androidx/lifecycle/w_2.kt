package androidx.lifecycle

import android.os.Bundle
import t0.c_2

internal class w_2(
    private val a: c_2,
    viewModelStoreOwner: ViewModelStoreOwner,
) : c_2.c_3 {
    private var b = false
    private var c: Bundle? = null

    // created on first use
    private val d: Lazy<x_2> = lazy {
        viewModelStoreOwner.createSavedStateHandlesViewModel()
    }

    private fun c(): x_2 = d.value

    override fun a(): Bundle {
        val result = Bundle()
        // Restored state not yet claimed through b() is carried into the new save so it is not
        // lost; live handles then overwrite equal keys.
        c?.let { result.putAll(it) }
        c().f().forEach { (key, provider) ->
            val savedState = provider.d().a()
            if (savedState != Bundle.EMPTY) {
                result.putBundle(key, savedState)
            }
        }
        // The next d() call reads the restored state again.
        b = false
        return result
    }

    fun b(key: String): Bundle? {
        d()
        val savedState = c?.getBundle(key)
        // Each key is handed out once; asking again returns null.
        c?.remove(key)
        if (c?.isEmpty == true) {
            c = null
        }
        return savedState
    }

    fun d() {
        if (!b) {
            c = a.b("androidx.lifecycle.internal.SavedStateHandlesProvider")
            b = true
            // force the view model to be created.
            c()
        }
    }
}
