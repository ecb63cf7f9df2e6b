/*
 * Supplies each CWMHostNotifications.DisplayId constant's value as the balloon ids this statistics
 * holder reports.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder: BalloonIdsHolder {
  /**
   * Builds a new list on every call, in enum declaration order.
   */
  override fun getBalloonIds(): MutableList<String> = CWMHostNotifications.DisplayId.values().map { it.value }.toMutableList()
}
