// Stand-in for the IDE host's logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

/**
 * Names its logger by the bare class name, unlike the IDE's Logger, which prefixes "#".
 */
class Logger private constructor(private val logger: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = logger.isLoggable(java.util.logging.Level.FINE)

    fun debug(message: String, t: Throwable?) = logger.log(java.util.logging.Level.FINE, message, t)

    fun info(message: String) = logger.info(message)

    companion object {
        fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
    }
}
