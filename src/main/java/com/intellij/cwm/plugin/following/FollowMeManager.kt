/*
 * Tracks the users of a shared session and who follows whom, in reactive maps that other code can
 * observe. Registering a user gives it a color bucket, a model and a property record, and ties the
 * record's connected flag to the matching connectable user. When that user's lifetime ends, all of
 * this is undone and follow links to or from the user are dropped. Each follower has a single
 * target, moved one hop along when that target already follows someone else, and subclasses hear
 * of it through onFollowingRetargeted. Registration, lookups and follow changes first call the
 * subclass's assertIsDispatchThread, and the companion decodes the text used in log and assertion
 * messages.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

abstract class FollowMeManager(private val lifetime: Lifetime) {
    companion object {
        /**
         * Resolves the project-level service, so each project gets its own manager instance.
         */
        fun getInstance(project: Project): FollowMeManager = project.service()

        // per-position mask for the chunks of the encoded string blobs
        private val STRING_CHUNK_KEY = intArrayOf(91, 22, 2, 111, 33, 40, 60)

        // key shift selected by the first char of an encoded string
        private val STRING_KEY_TABLE = intArrayOf(
            227, 253, 42, 16, 51, 57, 35, 111, 246, 114, 212, 119, 6, 31, 75, 38,
            78, 252, 210, 143, 71, 4, 172, 160, 147, 235, 238, 140, 0, 214, 173, 132,
            90, 239, 47, 11, 223, 136, 254, 39, 70, 60, 250, 116, 59, 14, 120, 178,
            41, 83, 24, 62, 108, 241, 56, 169, 183, 221, 85, 102, 236, 81, 226, 191,
            26, 180, 144, 240, 201, 9, 219, 115, 110, 76, 74, 45, 139, 224, 211, 68,
            92, 190, 232, 106, 237, 48, 146, 166, 49, 174, 46, 255, 79, 107, 101, 15,
            186, 208, 25, 184, 165, 95, 125, 161, 157, 149, 228, 118, 207, 152, 69, 155,
            37, 113, 216, 145, 87, 103, 91, 99, 198, 55, 124, 220, 130, 1, 112, 213,
            80, 67, 84, 100, 29, 234, 66, 13, 109, 170, 204, 27, 242, 197, 7, 187,
            36, 150, 199, 177, 72, 251, 193, 195, 133, 54, 176, 63, 12, 82, 131, 93,
            206, 230, 88, 33, 182, 225, 175, 5, 247, 137, 43, 189, 58, 233, 231, 98,
            222, 194, 229, 52, 64, 127, 65, 123, 167, 89, 171, 10, 96, 156, 202, 22,
            32, 138, 141, 209, 179, 18, 158, 40, 134, 142, 94, 23, 154, 61, 151, 245,
            162, 77, 248, 19, 117, 2, 104, 153, 164, 17, 30, 20, 28, 53, 50, 243,
            159, 105, 73, 163, 244, 205, 181, 97, 168, 196, 126, 192, 121, 128, 217, 218,
            21, 34, 185, 215, 8, 148, 86, 3, 188, 44, 203, 122, 200, 129, 249, 135
        )

        /**
         * Filled once when the companion is initialised; decodeString reads its raw entries by
         * slot.
         */
        private val encodedStrings: Array<String?> = readEncodedStrings()
        /**
         * Cache of decoded results, parallel to encodedStrings, so each slot is decoded at most
         * once.
         */
        private val decodedStrings = arrayOfNulls<String>(33)

        private val LOG = Logger.getInstance(FollowMeManager::class.java)

        private fun readEncodedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(33)
            // The second blob is written after the first, starting at the index the first call
            // returns.
            val count = readStringBlob("", 8, 1, strings, 0)
            readStringBlob("", 13, 86, strings, count)
            return strings
        }

        // Reads length-prefixed, masked chunks from the blob into the array, starting at start; returns the next free index.
        private fun readStringBlob(blob: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = 0
            // An empty blob adds nothing and hands back start unchanged, so chained calls still
            // line up.
            if (blob.isEmpty()) return count
            while (true) {
                // Only the first chunk length comes from the caller; each later length is the char
                // code just before its chunk.
                val chars = blob.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The position index i restarts at zero for every chunk, so the 7-entry key
                    // repeats per chunk rather than across the blob.
                    chars[i] = (chars[i].code xor (mask xor STRING_CHUNK_KEY[i % 7])).toChar()
                }
                into[count++] = String(chars).intern()
                position += length
                if (position >= blob.length) return count
                // The length char is consumed and skipped here, so it never becomes part of a
                // decoded string.
                length = blob[position].code
                position++
            }
        }

        /**
         * Returns the cached value when present; otherwise decodes encodedStrings[slot] and caches
         * it, and returns an empty result for a null entry.
         */
        private fun decodeString(index: Int, key: Int, seed: Int): String {
            // Slot must land in 0..32, the size of both string arrays, or the lookup throws.
            val slot = (index xor seed xor 0x17f1) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]?.toCharArray() ?: return ""
            // Only the low byte of the first char picks the shift, keeping the index inside the
            // 256-entry table.
            val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
            val mixed = key xor seed
            // Even positions start from the low byte of key xor seed, odd positions from the
            // second byte; if the low byte is 16 and the shift is 42, 16 - 42 = -26 wraps to 230.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by three and mixes in the decoded char, so each
                    // key depends on all earlier output; 8 rotates to 1 before the xor.
                    evenKey = ((((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff)
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff)
                }
            }
            // Interning means repeated messages share one String instance.
            return String(chars).intern().also { decodedStrings[slot] = it }
        }
    }

    private var nextId = 0
    private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap()
    private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap()
    /**
     * Maps a follower to the single client it follows, so a follower holds at most one target.
     */
    private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap()
    private val myConnectableUsers: ViewableMap<ClientId, ConnectableUser> = ViewableMap()
    val telephonyUsersCounter = OptProperty(0)

    val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
    val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
    /**
     * Built from a fresh snapshot on every read, so it never changes after it is returned.
     */
    val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filter { it.value.connected.value }
    val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties
    val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

    protected abstract fun assertIsDispatchThread()
    protected abstract fun onFollowingRetargeted(
        transitiveFollowId: ClientId,
        who: ClientId,
        whomUser: RdUserModel
    )

    init {
        // Every user put into myUsers gets a connectable entry that starts as connected, for as
        // long as the manager's lifetime lasts.
        myUsers.flowInto(lifetime, myConnectableUsers) { user ->
            ConnectableUser(user, Property(true))
        }
    }

    /**
     * Held as a list, not a set, so equal buckets may appear twice; removal takes out one
     * occurrence.
     */
    private val occupiedColorBuckets: MutableList<Int> = ArrayList()

    /**
     * Registers the local client under the host's configured name, tied to the given lifetime.
     */
    protected fun initializeHostUser(lifetime: Lifetime) {
        registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
    }

    /**
     * Call once per client id per lifetime; a second registration of the same id trips the
     * assertion.
     */
    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        val seed = 73225661557462L.toInt()
        assertIsDispatchThread()
        assert(!myUsers.containsKey(clientId)) { decodeString(764138100 - 5457, -764138100 - -597, seed) + clientId }

        // The bucket is worked out against the buckets already taken, then recorded so later users
        // see it as taken.
        val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
        occupiedColorBuckets += colorBucket

        val rdUserId = RdUserId(clientId.value)
        val rdUserProperties = RdUserProperties().apply {
            // Bound to the registration lifetime; only the entry whose key value equals this
            // user's id drives the connected flag, and only while that entry exists.
            connectableUsers.view(lifetime) { userLifetime, user ->
                if (user.key.value == rdUserId.clientIdValue) {
                    user.value.connected.flowInto(userLifetime, connected)
                }
            }
        }
        // Properties are stored before the model so that code reacting to the user map can already
        // find them.
        myUserProperties[rdUserId] = rdUserProperties

        val rdUserModel = RdUserModel(rdUserId, userName, colorBucket)
        myUsers[clientId] = rdUserModel

        if (LOG.isDebugEnabled) LOG.debug(
            decodeString(764138100 - 5458, 764138100 + 7154, seed) + userName +
                decodeString(764138100 - 5459, 764138100 - 19442, seed) + clientId.value,
            null
        )
        // Undoes the registration in reverse: releases the color, removes the model and
        // properties, and drops links from and to this client.
        lifetime.onTermination {
            val terminationSeed = 74729946151347L.toInt()
            assertIsDispatchThread()
            assert(myUsers.containsKey(clientId)) {
                decodeString(1810207770 - 42427, -1810207770 - -44270, terminationSeed) + clientId.value
            }
            if (LOG.isDebugEnabled) LOG.debug(
                decodeString(1810207770 - 42430, 1810207770 - 39500, terminationSeed) + userName +
                    decodeString(1810207770 - 42429, 1810207770 - 52716, terminationSeed) + clientId.value,
                null
            )
            occupiedColorBuckets -= colorBucket
            myUsers -= clientId
            myUserProperties -= rdUserId
            myFollowers -= clientId

            // Iterates a copy so entries can be removed while looping; only direct followers of
            // this client are cut loose.
            myFollowers.toList().forEach { (who, whom) ->
                if (whom == clientId) {
                    myFollowers -= who
                }
            }
        }

    }

    /**
     * Throws IllegalStateException for an unknown client instead of returning null.
     */
    fun getUser(clientId: ClientId): RdUserModel {
        assertIsDispatchThread()
        return myUsers[clientId]
            ?: error(decodeString(1335341160 - 26827, -1335341160 - -41329, 30439768543332L.toInt()) + clientId)
    }

    /**
     * Unlike the ClientId overload, a missing entry gives null here.
     */
    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return userProperties[rdUserId]
    }

    /**
     * Converts the client id into an RdUserId and fails with an error when no properties exist.
     */
    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        assertIsDispatchThread()
        return userProperties[RdUserId(clientId.value)]
            ?: error(decodeString(1475454990 + 22423, -1475454990 - 21740, 139596502526046L.toInt()) + clientId)
    }

    /**
     * Both clients must be registered, since getUser throws otherwise; following oneself trips the
     * assertion.
     */
    fun registerFollower(who: ClientId, whom: ClientId) {
        val seed = 131605485224279L.toInt()
        assertIsDispatchThread()
        assert(who != whom) { decodeString(-902679090 - -24797, 902679090 - 32162, seed) + who }
        val whoUser = getUser(who)
        val whomUser = getUser(whom)
        LOG.info(
            decodeString(-902679090 - -24794, -902679090 - -44613, seed) + whoUser.name +
                decodeString(-902679090 - -24795, -902679090 - -28806, seed) + who +
                decodeString(-902679090 - -24808, 902679090 - 40873, seed) + whomUser.name +
                decodeString(-902679090 - -24809, 902679090 - 28162, seed) + whom
        )
        // Read before writing, so a link whom already had is seen before who's own link changes.
        val transitiveFollowId = followers[whom]
        // Written before any retargeting, so observers can see who linked to whom before the link
        // moves on.
        myFollowers[who] = whom
        transitiveFollowId ?: return
        // If whom already follows who, both links stay as they are, giving a mutual follow; for A
        // following B while B follows C, A ends up following C.
        if (transitiveFollowId != who) {
            myFollowers[who] = transitiveFollowId
            onFollowingRetargeted(transitiveFollowId, who, whomUser)
        }
    }

    /**
     * The user must still be registered, since getUser throws first; a client with no link is left
     * unchanged.
     */
    fun unregisterFollower(who: ClientId) {
        val seed = 94456181927367L.toInt()
        assertIsDispatchThread()
        val user = getUser(who)
        LOG.info(
            decodeString(1261155540 + 1361, -1261155540 - 3134, seed) + user.name +
                decodeString(1261155540 + 1358, -1261155540 - -6640, seed) + who +
                decodeString(1261155540 + 1359, 1261155540 + 1143, seed)
        )
        myFollowers -= who
    }

    fun isHostFollowingClient(whom: ClientId) = isFollowing(who = ClientId.localId, whom)
    fun isClientFollowingHost(who: ClientId) = isFollowing(who, whom = ClientId.localId)
    /**
     * Checks only the direct link, not a chain through other followers.
     */
    fun isFollowing(who: ClientId, whom: ClientId) = followers[who] == whom

    /**
     * True only when each client directly follows the other, as after a mutual follow.
     */
    fun isFullSyncBetween(user1: ClientId, user2: ClientId) = isFollowing(user1, user2) && isFollowing(user2, user1)
    fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
        isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

    /**
     * Scans the whole map and returns direct followers only, in the map's iteration order.
     */
    fun getFollowers(whom: ClientId) = followers.filter { it.value == whom }.map { it.key }

    /**
     * Same list with the local client removed.
     */
    fun getFollowersWithoutHost(whom: ClientId) = getFollowers(whom).filter { it != ClientId.localId }
}
