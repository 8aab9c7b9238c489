package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * Provides a {@link SavedStateRegistry}.
 */
public interface e_2 extends LifecycleOwner {
    /**
     * Returns the {@link SavedStateRegistry}.
     */
    SavedStateRegistry p0();
}
