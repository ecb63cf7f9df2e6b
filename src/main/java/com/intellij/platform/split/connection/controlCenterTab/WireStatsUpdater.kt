/*
 * Refreshes the model's transport speed text by formatting, through the presentation utility, the
 * wires the registry service reports as registered.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService

internal suspend fun ConnectionConfigInternalWidgetModel.updateWireStats() {
  transportSpeedStateProperty.set(
    WireStatsPresentationUtil.getWireStatsPresentableText(
      WireStatsRegistryService.getInstance().getRegisteredWires()
    )
  )
}
