// Stand-in for the IntelliJ Platform's project: a name, a base folder, a message bus and light services
// (one instance per class, made from its (Project) constructor). Not the real platform.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus

class Project(val name: String, val basePath: String?) {
    val messageBus = MessageBus()
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        // Builds any class with a (Project) constructor; the platform requires a registered
        // service.
        services[serviceClass] as T? ?: serviceClass.getDeclaredConstructor(Project::class.java).newInstance(this)
            .also { services[serviceClass] = it }
    }
}

/** Marks what works while indexes are being built. */
interface DumbAware
