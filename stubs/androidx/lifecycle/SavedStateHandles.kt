// Stand-in for androidx.lifecycle's view-model pieces that w_2 uses (androidx.lifecycle isn't
// served here): the owner, its saved-state-handles view model and the handles it keeps.
package androidx.lifecycle

import android.os.Bundle
import t0.c_2
import java.util.WeakHashMap

interface ViewModelStoreOwner

/** One component's state, saved on request. */
class SavedStateHandle(private val state: Bundle) {
    fun d(): c_2.c_3 = c_2.c_3 { if (state.isEmpty) Bundle.EMPTY else Bundle(state) }
}

/** The live handles of one owner, by key. */
class x_2 {
    private val handles = LinkedHashMap<String, SavedStateHandle>()

    fun f(): MutableMap<String, SavedStateHandle> = handles
}

private val viewModels = WeakHashMap<ViewModelStoreOwner, x_2>()

fun ViewModelStoreOwner.createSavedStateHandlesViewModel(): x_2 =
    synchronized(viewModels) { viewModels.getOrPut(this) { x_2() } }
