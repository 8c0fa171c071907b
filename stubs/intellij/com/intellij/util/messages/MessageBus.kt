// Stand-in for the IntelliJ Platform's message bus: topics, subscriptions and synchronous publishers.
// Not the real platform.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName
}

class MessageBus {
    internal val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

    /**
     * Only the no-argument form; there is no connect(Disposable) that ends with its parent.
     */
    fun connect() = MessageBusConnection(this)

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *(args ?: arrayOf()))
            for (listener in subscribers[topic].orEmpty()) {
                try { method.invoke(listener, *(args ?: arrayOf())) } catch (e: InvocationTargetException) { throw e.cause ?: e }
            }
            null
        } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    private val subscriptions = mutableListOf<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
        subscriptions += topic to handler
    }

    fun disconnect() = subscriptions.forEach { (topic, handler) -> bus.subscribers[topic]?.remove(handler) }
}
