// Stand-in for androidx.savedstate's SavedStateRegistry (androidx.savedstate isn't served here):
// it hands out the restored state by key, each key once.
package androidx.savedstate

import android.os.Bundle

class SavedStateRegistry(private var restored: Bundle?) {
    fun consumeRestoredStateForKey(key: String): Bundle? {
        val state = restored ?: return null
        val result = state.getBundle(key)
        state.remove(key)
        if (state.isEmpty) restored = null
        return result
    }

    /** Gives the state to save for one component. */
    fun interface SavedStateProvider {
        fun saveState(): Bundle
    }
}
