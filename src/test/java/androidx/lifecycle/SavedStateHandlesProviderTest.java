/*
 * Robolectric tests of how SavedStateHandlesProvider treats restored state. Each key's restored
 * bundle is handed out once. saveState then writes back the restored entries nobody claimed, along
 * with the live handles that hold data.
 */
package androidx.lifecycle;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.savedstate.SavedStateRegistry;

@RunWith(RobolectricTestRunner.class)
public class SavedStateHandlesProviderTest {
    private final ViewModelStoreOwner owner = new ViewModelStoreOwner() { };

    private static Bundle state(int v) {
        Bundle b = new Bundle();
        b.putInt("v", v);
        return b;
    }

    private SavedStateHandlesProvider provider() {
        Bundle restored = new Bundle();
        restored.putBundle("k1", state(1));
        restored.putBundle("k2", state(2));
        Bundle saved = new Bundle();
        // The provider reads its restored map from under this registry key; k1 and k2 hold v=1 and
        // v=2.
        saved.putBundle("androidx.lifecycle.internal.SavedStateHandlesProvider", restored);
        return new SavedStateHandlesProvider(new SavedStateRegistry(saved), owner);
    }

    @Test
    public void restoredStateIsHandedOutOncePerKey() {
        SavedStateHandlesProvider p = provider();
        assertEquals(1, p.consumeRestoredStateForKey("k1").getInt("v"));
        assertNull(p.consumeRestoredStateForKey("k1"));
    }

    @Test
    public void saveKeepsUnclaimedStateAndNonEmptyLiveHandles() {
        SavedStateHandlesProvider p = provider();
        p.consumeRestoredStateForKey("k1");
        // Handles are registered in the owner's SavedStateHandlesViewModel, the place saveState
        // reads live handles from.
        Map<String, SavedStateHandle> handles = SavedStateHandlesKt.createSavedStateHandlesViewModel(owner).getHandles();
        handles.put("k3", new SavedStateHandle(state(3)));
        // An empty handle is left out of the save, so only k2 (restored but never claimed) and k3
        // remain; k1 was consumed above.
        handles.put("k4", new SavedStateHandle(new Bundle()));
        Bundle saved = p.saveState();
        assertEquals(Set.of("k2", "k3"), saved.keySet());
        assertEquals(3, saved.getBundle("k3").getInt("v"));
    }
}
