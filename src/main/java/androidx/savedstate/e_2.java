package androidx.savedstate;

import androidx.lifecycle.o_2;

/**
 * Provides a {@link c_2}.
 */
public interface e_2 extends o_2 {
    /**
     * Returns the {@link c_2}.
     */
    c_2 p0();
}
