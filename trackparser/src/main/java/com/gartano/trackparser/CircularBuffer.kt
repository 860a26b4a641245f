package com.gartano.trackparser

/**
 * Holds the last capacity elements added; once full, each add drops the oldest.
 */
class CircularBuffer<T>(private val capacity: Int) {
    private val elements = ArrayDeque<T>(capacity)

    fun add(element: T) {
        // With capacity 0 the deque is empty yet counts as full, so removeFirst throws on the
        // first add.
        if (elements.size == capacity) {
            elements.removeFirst()
        }
        elements.addLast(element)
    }

    fun isFull(): Boolean {
        return elements.size == capacity
    }

    /**
     * The held elements, oldest first.
     */
    fun getLastElements(): List<T> {
        return elements.toList()
    }
}
