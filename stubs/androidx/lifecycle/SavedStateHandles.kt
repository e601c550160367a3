// Stand-in for androidx.lifecycle's view-model pieces that SavedStateHandlesProvider uses
// (androidx.lifecycle isn't served here): the owner, its saved-state-handles view model and the
// handles it keeps.
package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry
import java.util.WeakHashMap

interface ViewModelStoreOwner

/** One component's state, saved on request. */
class SavedStateHandle(private val state: Bundle) {
    fun savedStateProvider(): SavedStateRegistry.SavedStateProvider =
        SavedStateRegistry.SavedStateProvider { if (state.isEmpty) Bundle.EMPTY else Bundle(state) }
}

/** The live handles of one owner, by key. */
class SavedStateHandlesVM {
    val handles: MutableMap<String, SavedStateHandle> = LinkedHashMap()
}

private val viewModels = WeakHashMap<ViewModelStoreOwner, SavedStateHandlesVM>()

fun ViewModelStoreOwner.createSavedStateHandlesViewModel(): SavedStateHandlesVM =
    synchronized(viewModels) { viewModels.getOrPut(this) { SavedStateHandlesVM() } }
