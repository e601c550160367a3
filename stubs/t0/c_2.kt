// Stand-in for androidx.savedstate's SavedStateRegistry (androidx.savedstate isn't served here):
// it hands out the restored state by key, each key once.
package t0

import android.os.Bundle

class c_2(private var restored: Bundle?) {
    fun b(key: String): Bundle? {
        val state = restored ?: return null
        val result = state.getBundle(key)
        state.remove(key)
        if (state.isEmpty) restored = null
        return result
    }

    /** Gives the state to save for one component. */
    fun interface c_3 {
        fun a(): Bundle
    }
}
