/*
 * Round-robin pool of delegates guarded by a single lock; every method takes the lock before
 * touching the list or the cursor.
 */
package appnet.hstp.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

class ServiceEngineDelegatePool<T extends ServiceEngineDelegate> {

    List<T> list = new ArrayList<>();
    int position;
    ReentrantLock lock = new ReentrantLock();

    void add(T t) {
        lock.lock();
        list.add(t);
        lock.unlock();
    }

    /**
     * Starts at position modulo size and returns the first valid delegate, removing invalid ones
     * it passes, then moves the cursor past the one chosen. For example, with three entries and
     * position 4 it checks index 1 first, and the next call starts at 2. Returns null once the
     * list is empty.
     */
    T get() {
        lock.lock();
        int size = list.size();
        T t = null;
        while (t == null && size > 0) {
            position = position % size;
            T tt = list.get(position);
            if (tt.isValid()) {
                t = tt;
            } else {
                list.remove(tt);
                size = list.size();
            }
            position++;
        }
        lock.unlock();
        return t;
    }

    void clear() {
        lock.lock();
        list.clear();
        lock.unlock();
    }

    boolean remove(T t) {
        lock.lock();
        boolean b = list.remove(t);
        lock.unlock();
        return b;
    }

    /**
     * Returns a snapshot so callers can iterate without holding the lock.
     */
    List<T> copyList() {
        lock.lock();
        List<T> list = new ArrayList<>(this.list);
        lock.unlock();
        return list;
    }
}
