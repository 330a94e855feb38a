/*
 * A list with one reusable iterator that tracks its position in iterIndex. Single-position inserts
 * and removals shift that index, so a loop neither skips nor repeats an element when the list
 * changes under it.
 */
package se.rx.scenegl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

// ArrayList that allows removal and insertion while iterating with its single shared iterator
public class SafeList<E> extends ArrayList<E> {

    /**
     * This flag is cleared only when hasNext() returns false. A loop that stops early leaves it
     * set, so the next iterator() call throws.
     */
    private boolean iterating = false;
    /**
     * The index of the element that next() returns; it is -1 until the first iterator() call.
     */
    private int iterIndex = -1;

    final SafeIterator safeIterator = new SafeIterator();

    @Override
    public Iterator<E> iterator() {
        if (iterating) {
            throw new ConcurrentModificationException("Already iterating!");
        }

        iterating = true;
        iterIndex = 0;
        return safeIterator;
    }

    /**
     * Removing before the cursor shifts it back. E.g. with iterIndex 3, remove(1) moves the old
     * element 3 to index 2, so iterIndex becomes 2. Removing at the cursor leaves it in place, so
     * next() returns the element that moved up.
     */
    @Override
    public E remove(int index) {
        if (index < iterIndex) {
            iterIndex--;
        }
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        int index = indexOf(o);

        if (index == -1) {
            return false;
        }

        // Going through remove(int) keeps the cursor adjustment. Appending with add(E) is not
        // adjusted, so elements added at the end are still visited in the same pass.
        remove(index);

        return true;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);

        if (index < iterIndex) {
            iterIndex++;
        }
    }

    /**
     * These bulk or copying operations throw; only add(int, E) and remove(int) keep iterIndex in
     * step.
     */
    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    private class SafeIterator implements Iterator<E> {

        @Override
        public boolean hasNext() {
            boolean hasNext = iterIndex < size();
            if (!hasNext) {
                iterating = false;
            }
            return hasNext;
        }

        @Override
        public E next() {
            return get(iterIndex++);
        }

        @Override
        public void remove() {
            // Removes the element that next() returned last and throws if none has been returned
            // yet. The outer remove then moves the cursor back by one, so the following element is
            // not skipped.
            if (iterIndex - 1 < 0) {
                throw new IllegalStateException();
            }
            SafeList.this.remove(iterIndex - 1);
        }
    }
}
