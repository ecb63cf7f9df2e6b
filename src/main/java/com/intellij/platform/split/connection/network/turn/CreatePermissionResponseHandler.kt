/*
 * Records the stored request's peer address with the TurnClient whenever a message is handled,
 * then returns that same message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.message.request.CreatePermissionRequest
import org.ice4j.message.Message

private class CreatePermissionResponseHandler(private val turnClient: TurnClient, private val request: CreatePermissionRequest) {
  suspend operator fun invoke(message: Message): Message {
    // The peer address comes from the request given at construction, not from the message.
    turnClient.updatePeerPermissions(request.transportPeerAddress)
    return message
  }
}
