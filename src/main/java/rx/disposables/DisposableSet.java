package rx.disposables;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A thread-safe container that can hold onto other disposables and dispose them.
 */
public final class DisposableSet implements Disposable, DisposableContainer {
    /**
     * Removes the item and disposes it.
     */
    @Override
    public boolean remove(Disposable item) {
        // The item is removed under the lock by delete but disposed outside it. When the item is
        // absent, or this set is already disposed, it is not disposed here and false is returned.
        if (delete(item)) {
            item.dispose();
            return true;
        }
        return false;
    }

    /**
     * Adds the item, or disposes it if this container is already disposed.
     */
    @Override
    public boolean add(Disposable item) {
        Objects.requireNonNull(item, "d is null");
        // The unlocked read of the volatile flag skips the lock once disposed. The check is
        // repeated inside because dispose may run between the two reads.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> list = this.items;
                    // The list is created on the first add and set back to null by dispose.
                    if(list == null) {
                        list = new LinkedList<>();
                        this.items = list;
                    }
                    list.add(item);
                    return true;
                }
            }
        }

        // Reached only once disposed, so a late item is disposed instead of being held. False
        // tells the caller it was not kept.
        item.dispose();
        return false;
    }

    /**
     * Removes the item without disposing it.
     */
    @Override
    public boolean delete(Disposable item) {
        Objects.requireNonNull(item, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> list = this.items;
            // Duplicates are allowed by add, so one call removes only one occurrence.
            if (list == null || !list.remove(item)) {
                return false;
            }
        }
        return true;
    }

    void disposeAll(List<Disposable> list) {
        if (list == null) {
            return;
        }
        List<Throwable> errors = null;
        // Every item is disposed even if earlier ones throw. Failures are rethrown after the loop:
        // a single one through ExceptionHelper.wrapOrThrow, several in one CompositeException.
        for (Disposable e : list) {
            try {
                e.dispose();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    /**
     * The items, or {@code null} if none were added or the object has been disposed.
     */
    List<Disposable> items;

    volatile boolean disposed;

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        List<Disposable> list;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list detached together under the lock, so a concurrent add
            // either adds first or sees disposed. Disposal itself runs after the lock is released.
            disposed = true;
            list = items;
            items = null;
        }

        disposeAll(list);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
