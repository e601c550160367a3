package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

internal class SavedStateHandlesProvider(
    private val savedStateRegistry: SavedStateRegistry,
    viewModelStoreOwner: ViewModelStoreOwner,
) : SavedStateRegistry.SavedStateProvider {
    private var restored = false
    private var restoredState: Bundle? = null

    // created on first use
    private val lazyViewModel: Lazy<SavedStateHandlesVM> = lazy {
        viewModelStoreOwner.createSavedStateHandlesViewModel()
    }

    private fun viewModel(): SavedStateHandlesVM = lazyViewModel.value

    override fun saveState(): Bundle {
        val result = Bundle()
        // Restored state not yet claimed through consumeRestoredStateForKey() is carried into the
        // new save so it is not lost; live handles then overwrite equal keys.
        restoredState?.let { result.putAll(it) }
        viewModel().handles.forEach { (key, handle) ->
            val savedState = handle.savedStateProvider().saveState()
            if (savedState != Bundle.EMPTY) {
                result.putBundle(key, savedState)
            }
        }
        // The next performRestore() call reads the restored state again.
        restored = false
        return result
    }

    fun consumeRestoredStateForKey(key: String): Bundle? {
        performRestore()
        val savedState = restoredState?.getBundle(key)
        // Each key is handed out once; asking again returns null.
        restoredState?.remove(key)
        if (restoredState?.isEmpty == true) {
            restoredState = null
        }
        return savedState
    }

    fun performRestore() {
        if (!restored) {
            restoredState = savedStateRegistry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider")
            restored = true
            // force the view model to be created.
            viewModel()
        }
    }
}
