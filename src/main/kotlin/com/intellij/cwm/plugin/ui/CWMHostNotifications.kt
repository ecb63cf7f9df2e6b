package com.intellij.cwm.plugin.ui

object CWMHostNotifications {
    /** The display id of each balloon that the host shows. */
    enum class DisplayId(val value: String) {
        FOLLOWING_RETARGETED("cwm.following.retargeted"),
    }
}
