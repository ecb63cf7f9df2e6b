// Stand-in for the IDE host's settings of the user who runs it.
package com.jetbrains.rdserver

object BackendUserSettings {
    val hostUserName: String get() = System.getProperty("user.name")
}
