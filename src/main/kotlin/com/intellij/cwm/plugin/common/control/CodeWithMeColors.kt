package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
    private const val COLOR_BUCKETS = 8

    /** The bucket that the name gives, or the next free one when that is taken; when all are taken, the name's own. */
    fun calculateColorBucketForUser(userName: String, occupiedColorBuckets: List<Int>): Int {
        val preferred = Math.floorMod(userName.hashCode(), COLOR_BUCKETS)
        return (0 until COLOR_BUCKETS).map { (preferred + it) % COLOR_BUCKETS }
            .firstOrNull { it !in occupiedColorBuckets } ?: preferred
    }
}
