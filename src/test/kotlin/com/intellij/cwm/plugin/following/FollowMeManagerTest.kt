/*
 * Tests the follow-me manager on a fresh project for each test instance: registration and colour
 * buckets, errors for unknown clients, following queries, retargeting through a follower, the
 * refusing assertions, and clean-up when a user's lifetime ends. Every test counts on the host
 * user being present from the start, since FollowMeManagerImpl registers it when constructed.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.statistics.CwmHostBalloonIdsHolder
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FollowMeManagerTest {
    private val project = Project("test").apply {
        registerService(FollowMeManager::class.java, FollowMeManagerImpl(this))
    }
    private val manager = FollowMeManager.getInstance(project)
    private val host = ClientId.localId
    private val alice = ClientId("alice")
    private val bob = ClientId("bob")

    /**
     * Each user gets its own nested lifetime under the project, returned so a test can end that
     * user alone; the name defaults to the client id's value.
     */
    private fun register(clientId: ClientId, name: String = clientId.value) =
        project.lifetime.createNested().also { manager.registerUser(it, clientId, name) }

    @Test
    fun `users register with their own colour and connected properties`() {
        register(alice, "Same")
        // Both users share one name, so they prefer the same colour bucket and the second must be
        // given a different one.
        register(bob, "Same")

        assertEquals(setOf(host, alice, bob), manager.users.keys)
        assertEquals("Same", manager.getUser(alice).name)
        assertNotEquals(manager.getUser(alice).colorBucket, manager.getUser(bob).colorBucket)
        assertEquals(setOf(host, alice, bob), manager.connectedUsers.keys)
        assertTrue(manager.getUserProperties(RdUserId(alice.value))!!.connected.value)

        // Turning the connectable user's flag off shows up in getUserProperties and connectedUsers
        // alike.
        manager.connectableUsers.getValue(alice).connected.value = false
        assertFalse(manager.getUserProperties(RdUserId(alice.value))!!.connected.value)
        assertEquals(setOf(host, bob), manager.connectedUsers.keys)
    }

    @Test
    fun `an unknown client is an error`() {
        val stranger = ClientId("stranger")
        assertThrows<IllegalStateException> { manager.getUser(stranger) }
        // The deprecated ClientId overload throws, while the RdUserId overload below returns null
        // for the same stranger.
        @Suppress("DEPRECATION")
        assertThrows<IllegalStateException> { manager.getUserProperties(stranger) }
        assertNull(manager.getUserProperties(RdUserId(stranger.value)))
        assertThrows<IllegalStateException> { manager.registerFollower(stranger, host) }
    }

    @Test
    fun `following and its queries`() {
        register(alice)
        register(bob)
        manager.registerFollower(host, alice)
        manager.registerFollower(bob, alice)

        assertTrue(manager.isHostFollowingClient(alice))
        assertFalse(manager.isClientFollowingHost(alice))
        assertEquals(listOf(host, bob), manager.getFollowers(alice))
        assertEquals(listOf(bob), manager.getFollowersWithoutHost(alice))

        manager.registerFollower(alice, host)
        assertTrue(manager.isFullSyncBetweenHostAndClient(alice))
        assertFalse(manager.isFullSyncBetween(bob, alice))
        // Mutual following between the host and Alice shows no balloon.
        assertTrue(project.notifications.isEmpty())

        // Ending the host's follow also ends the full sync with Alice.
        manager.unregisterFollower(host)
        assertFalse(manager.isHostFollowingClient(alice))
        assertFalse(manager.isFullSyncBetweenHostAndClient(alice))
    }

    @Test
    fun `a follower of a follower is retargeted to the leader and told by a balloon`() {
        register(alice, "Alice")
        register(bob, "Bob")
        manager.registerFollower(host, alice)
        // Bob asks to follow the host, who already follows Alice, so Bob ends up following Alice
        // and one balloon goes to Bob, naming Alice, with a display id among the known balloon
        // ids.
        manager.registerFollower(bob, host)

        assertTrue(manager.isFollowing(bob, alice))
        val balloon = project.notifications.single()
        assertEquals(bob, balloon.shownTo)
        assertTrue("Alice" in balloon.content)
        assertTrue(balloon.displayIdValue in CwmHostBalloonIdsHolder().getBalloonIds())
    }

    @Test
    fun `the assertions refuse following oneself and registering twice`() {
        register(alice)
        assertThrows<AssertionError> { manager.registerFollower(alice, alice) }
        assertThrows<AssertionError> { register(alice) }
    }

    @Test
    fun `a user whose lifetime ends is removed with its follows and colour`() {
        val aliceLifetime = register(alice, "Alice")
        val aliceBucket = manager.getUser(alice).colorBucket
        register(bob)
        manager.registerFollower(bob, alice)
        manager.registerFollower(alice, host)

        // Ending Alice's lifetime removes her entries and both follows that involve her, and frees
        // her colour bucket, which a new user with the same name then gets back.
        aliceLifetime.terminate()

        assertEquals(setOf(host, bob), manager.users.keys)
        assertEquals(setOf(host, bob), manager.connectableUsers.keys)
        assertNull(manager.getUserProperties(RdUserId(alice.value)))
        assertTrue(manager.followers.isEmpty())
        register(ClientId("alice2"), "Alice")
        assertEquals(aliceBucket, manager.getUser(ClientId("alice2")).colorBucket)
    }
}
