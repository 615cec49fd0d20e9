/*
 * LIFO pool: release pushes onto the front and acquire takes from the front, so the most recently
 * released buffer is reused first. Null is never stored.
 */
package com.welnelin.systemmonitor.pool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Released buffers wait here to be reused. It is shared by parallel threads, so every access locks.
 */
public final class BufferPool<T> {
    private final Deque<T> buffers = new ArrayDeque<>();

    /**
     * @return a released buffer, or null when none is left
     */
    public synchronized T acquire() {
        return buffers.poll();
    }

    public synchronized void release(T buffer) {
        if (buffer != null) {
            buffers.push(buffer);
        }
    }
}
