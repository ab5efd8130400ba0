package com.cleversolutions.basement

/**
 * Linked list of listeners, walked from getFirst() through getNext(). Clearing keeps the links of
 * the nodes, so a walk in progress goes on.
 */
class CallbackList<T> {

    class Node<T> internal constructor(private val item: T) {
        @Volatile
        internal var nextNode: Node<T>? = null

        fun getNext(): Node<T>? = nextNode

        fun getValue(): T = item
    }

    @Volatile
    private var head: Node<T>? = null

    fun getFirst(): Node<T>? = head

    @Synchronized
    fun add(item: T) {
        val node = Node(item)
        val first = head
        if (first == null) {
            head = node
            return
        }
        var last: Node<T> = first
        while (true) last = last.nextNode ?: break
        last.nextNode = node
    }

    @Synchronized
    fun clear() {
        head = null
    }
}
