// Stand-in for the IntelliJ Platform's logger: writes to standard error; debug output when the system
// property idea.log.debug is set. Not the real platform.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    fun isDebugEnabled(): Boolean = System.getProperty("idea.log.debug") != null
    fun debug(message: String) { if (isDebugEnabled()) log("DEBUG", message, null) }
    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
    /**
     * Only prints. The platform's test logger fails the test on an error.
     */
    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic fun getInstance(category: String) = Logger(category)
        @JvmStatic fun getInstance(type: Class<*>) = Logger("#" + type.name)
    }
}
