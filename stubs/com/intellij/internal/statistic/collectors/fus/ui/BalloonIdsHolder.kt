// Stand-in for the IDE host's statistics: a part that lists the display ids of its balloons.
package com.intellij.internal.statistic.collectors.fus.ui

interface BalloonIdsHolder {
    fun getBalloonIds(): List<String>
}
