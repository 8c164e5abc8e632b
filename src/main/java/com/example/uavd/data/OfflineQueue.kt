package com.example.uavd.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineQueue<T> {
    private val pending = ArrayDeque<T>()
    // One flush at a time, so two callers never send the same head item.
    private val flushing = Mutex()

    @Synchronized
    fun enqueue(item: T) {
        pending.addLast(item)
    }

    @Synchronized
    fun size(): Int = pending.size

    @Synchronized
    private fun peek(): T? = pending.firstOrNull()

    @Synchronized
    private fun removeFirst() {
        if (pending.isNotEmpty()) {
            pending.removeFirst()
        }
    }

    // Sends queued items oldest first; stops at the first failed send and keeps that item queued.
    suspend fun flush(sender: suspend (T) -> Boolean) = flushing.withLock {
        while (true) {
            val item = peek() ?: break
            // Sender runs outside the lock, so enqueue is not blocked while it suspends.
            val success = sender(item)
            if (!success) {
                break
            }
            // Removed only after success, keeping a failed item first.
            removeFirst()
        }
    }
}
