package com.intellij.platform.rpc.split

import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import kotlinx.coroutines.CoroutineScope

// Runs the connection body in the current scope with the given transport.
internal fun connectBody(
    body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
    transport: Transport<TransportMessage>,
): suspend CoroutineScope.() -> Unit = { body(transport) }
