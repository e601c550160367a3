package androidx.lifecycle;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import t0.c_2;

@RunWith(RobolectricTestRunner.class)
public class W2Test {
    private final ViewModelStoreOwner owner = new ViewModelStoreOwner() { };

    private static Bundle state(int v) {
        Bundle b = new Bundle();
        b.putInt("v", v);
        return b;
    }

    private w_2 provider() {
        Bundle restored = new Bundle();
        restored.putBundle("k1", state(1));
        restored.putBundle("k2", state(2));
        Bundle saved = new Bundle();
        saved.putBundle("androidx.lifecycle.internal.SavedStateHandlesProvider", restored);
        return new w_2(new c_2(saved), owner);
    }

    @Test
    public void restoredStateIsHandedOutOncePerKey() {
        w_2 p = provider();
        assertEquals(1, p.b("k1").getInt("v"));
        assertNull(p.b("k1"));
    }

    @Test
    public void saveKeepsUnclaimedStateAndNonEmptyLiveHandles() {
        w_2 p = provider();
        p.b("k1");
        Map<String, SavedStateHandle> handles = SavedStateHandlesKt.createSavedStateHandlesViewModel(owner).f();
        handles.put("k3", new SavedStateHandle(state(3)));
        handles.put("k4", new SavedStateHandle(new Bundle()));
        Bundle saved = p.a();
        assertEquals(Set.of("k2", "k3"), saved.keySet());
        assertEquals(3, saved.getBundle("k3").getInt("v"));
    }
}
