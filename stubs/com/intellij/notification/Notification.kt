// Stand-in for the IDE host: a balloon, shown in the project to the client that is current when it is notified.
package com.intellij.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val content: String) {
    var displayIdValue: String? = null
        private set

    var shownTo: ClientId? = null
        private set

    fun setDisplayId(displayId: String): Notification = apply { displayIdValue = displayId }

    fun notify(project: Project) {
        shownTo = ClientId.current
        project.notifications += this
    }
}
