/*
 * Publishes a wire state by setting its string form on a string property.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.wire.WireState
import com.jetbrains.rd.util.reactive.Property

internal suspend fun Property<String>.updateWireConnectionState(wireState: WireState) {
  set(wireState.toString())
}
