/*
 * Implements the follow-me manager for one project: it lives with the project's lifetime,
 * registers the host user when built, checks the dispatch thread through the application, and
 * tells a retargeted follower by a balloon.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.notification.Notification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

/**
 * The project service registered for [FollowMeManager]; it lives as long as the project and starts with the host user.
 */
class FollowMeManagerImpl(private val project: Project) : FollowMeManager(project.lifetime) {
    init {
        initializeHostUser(project.lifetime)
    }

    override fun assertIsDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()

    /**
     * The balloon is raised under the follower's client id, so it is shown to that follower;
     * getUser throws for an unregistered leader before any balloon appears.
     */
    override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
        val leaderName = getUser(transitiveFollowId).name
        ClientId.withClientId(who) {
            Notification("Follow Me", "${whomUser.name} follows $leaderName, so you now follow $leaderName")
                .setDisplayId(CWMHostNotifications.DisplayId.FOLLOWING_RETARGETED.value)
                .notify(project)
        }
    }
}
