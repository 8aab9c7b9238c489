package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

/**
 * Let the exception in DataStore propagate
 */
public final class RethrowingCorruptionHandler<T> implements CorruptionHandler<T> {
    @Override
    public Object handleCorruption(CorruptionException e, Continuation<? super T> continuation) {
        // The throw only satisfies the compiler; sneakyThrow always throws, so nothing is
        // returned.
        throw sneakyThrow(e);
    }

    // Rethrows the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased, so the CorruptionException passes through unwrapped and
        // undeclared.
        throw (E) thrown;
    }
}
