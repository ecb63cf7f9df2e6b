/*
 * Finds the public address a UDP socket is seen from by sending STUN binding requests to one or
 * more servers over that socket. getStunnedAddress starts one worker thread per server through
 * maintainStunServerConnection. Each worker resolves the server, registers a reply handler for
 * packets from that server, then resends the same encoded request every pingDelay until the
 * lifetime ends. The handler reads the mapped address from each reply and completes the per-server
 * future, and the first success completes the shared result within a timeout. Log and thread-name
 * text comes from a string table that decrypt resolves on demand and caches.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.ReflectionTable
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

object StunConnector {
  // XOR masks applied to the packed string table, chosen by position within an entry
  private val STRING_MASKS = intArrayOf(43, 107, 83, 72, 83, 96, 122)

  // Start offsets of the per-entry decryption keys, chosen by the first encrypted char
  private val DECRYPTION_SHIFTS = intArrayOf(
    13, 108, 3, 4, 77, 89, 93, 59, 255, 25,
    191, 200, 95, 91, 43, 240, 22, 67, 66, 232,
    152, 57, 109, 199, 242, 198, 112, 197, 23, 185,
    31, 157, 205, 209, 143, 84, 116, 203, 119, 1,
    105, 196, 251, 48, 146, 195, 110, 244, 234, 252,
    107, 18, 81, 16, 62, 26, 171, 75, 47, 46,
    7, 243, 238, 69, 148, 8, 213, 173, 5, 253,
    181, 132, 65, 44, 137, 219, 72, 10, 0, 224,
    52, 166, 237, 58, 12, 230, 184, 33, 136, 76,
    156, 183, 194, 182, 201, 149, 168, 135, 174, 120,
    29, 186, 121, 17, 100, 130, 53, 42, 2, 32,
    118, 169, 27, 131, 54, 176, 225, 82, 73, 247,
    236, 222, 88, 35, 78, 151, 178, 207, 94, 217,
    60, 147, 170, 208, 101, 167, 126, 231, 241, 37,
    172, 85, 38, 139, 218, 175, 39, 180, 20, 235,
    214, 159, 138, 233, 134, 210, 83, 122, 34, 36,
    40, 106, 71, 127, 41, 249, 102, 129, 145, 245,
    45, 165, 125, 124, 63, 15, 50, 144, 155, 96,
    19, 206, 92, 153, 226, 216, 111, 220, 24, 141,
    87, 86, 28, 150, 79, 177, 215, 190, 192, 211,
    133, 254, 221, 55, 70, 21, 51, 98, 227, 142,
    30, 6, 128, 164, 80, 56, 104, 49, 123, 223,
    248, 246, 68, 61, 64, 161, 229, 202, 188, 193,
    204, 154, 11, 115, 114, 14, 90, 99, 189, 113,
    160, 179, 187, 9, 103, 74, 212, 117, 158, 228,
    97, 140, 250, 162, 163, 239,
  )
  /**
   * Kotlin object properties initialize in declaration order, so STRING_MASKS must stay above this
   * line because unpackStrings reads it while this property is being set.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Cache parallel to encryptedStrings, so every index decrypt computes must fall below 38.
   */
  private val decryptedStrings: Array<String?> = arrayOfNulls(38)

  private val logger: Logger = Logger.getInstance(javaClass)
  /**
   * One stack shared by every call, used here only to encode the binding request.
   */
  private val stunStack: StunStack = StunStack()

  public fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits are kept, and decrypt mixes them into both the table index and the
    // per-entry keys.
    val key = 121065306328972L.toInt()
    // Completed by the reply handler, or completed exceptionally when the worker fails. Any later
    // complete call is ignored, so only the first mapped address is kept.
    val future = CompletableFuture<InetSocketAddress>()
    val localAddress = socket.localAddress
    val name = decrypt(1231814651, 1231794395, key) + localAddress
    // Daemon thread, so a worker that is still pinging does not keep the JVM alive.
    val thread = thread(isDaemon = true, name = name) Thread@{
      val threadKey = 69243093037460L.toInt()
      try {
        logger.info(decrypt(369705450, -369704806, threadKey) + stunTurnUrl)
        // The name is resolved on the worker thread, so a failed lookup ends up in the Throwable
        // branch and fails the future.
        val address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // A lifetime that has already ended returns before any handler is registered, which leaves
        // the future incomplete.
        if (lifetime.isNotAlive) {
          logger.debug(name + decrypt(369705449, -369713585, threadKey))
          return@Thread
        }
        // The handler is registered before the first send so that an early reply is not lost.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { handledAddress -> future.complete(handledAddress) }
        // The request with its CHANGE-REQUEST attribute is built and encoded once, and the same
        // bytes are resent on every iteration.
        val maintainConnectionRequest = TurnRequestCreator.create(decrypt(369705448, -369695096, threadKey)) {
          val request = MessageFactory.createBindingRequest()
          val changeRequestAttr = AttributeFactory.createChangeRequestAttribute()
          request.putAttribute(changeRequestAttr)
          request
        }.encode(stunStack)

        // Thread.interrupted clears the interrupt flag while it checks it, and the loop also stops
        // once the lifetime is no longer alive.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(
              decrypt(369705463, -369716439, threadKey) + stunTurnUrl.protocol.name +
              decrypt(369705462, -369716557, threadKey) + socket.localAddress +
              decrypt(369705461, -369720110, threadKey) + address)
          }

          // Ping the server once per pingDelay
          try {
            // A failed send is only logged at debug level, so one transient error does not stop
            // the pinging.
            socket.send(maintainConnectionRequest, address)
          }
          catch (t: Throwable) {
            logger.debug(
              decrypt(369705460, 369712650, threadKey) + stunTurnUrl.protocol.name +
              decrypt(369705459, -369696035, threadKey) + socket.localAddress +
              decrypt(369705458, -369692959, threadKey) + address +
              decrypt(369705457, -369695976, threadKey) + t.message,
              t)
          }

          // An interrupt during this sleep raises InterruptedException, which ends the loop
          // through the branch below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (ie: InterruptedException) {
        // Interruption is treated as a normal stop: it is only traced and the future is left as it
        // is.
        if (logger.isTraceEnabled) {
          logger.trace(name + decrypt(369705456, 369694795, threadKey))
        }
      }
      catch (t: Throwable) {
        logger.error(name + decrypt(369705471, -369710325, threadKey) + t.message, t)
        // Failing the future lets the whenComplete callbacks in getStunnedAddress log this server
        // as failed.
        future.completeExceptionally(t)
      }
    }

    // Ties the worker to the lifetime, so ending the lifetime also joins the thread.
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(thread) }

    return future
  }

  public suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val key = 122129360024289L.toInt()
    val future = CompletableFuture<InetSocketAddress?>()
    // Start time, read through a reflectively resolved call
    val getStunnedAddressStartTime = try {
      // Start reading from a reflectively resolved call. Subtracting it from the later reading
      // gives the elapsed value that is logged. InvocationTargetException is unwrapped so that the
      // real cause propagates.
      ReflectionTable.method(-921610960957826523L, 122129360024289L).invoke(null, *ReflectionTable.arguments()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A nested lifetime lets the finally block stop every per-server worker and handler at once,
    // after an answer, a timeout or an exception.
    val scope = lifetime.createNested()
    try {
      // Shadows the parameter so that each connection is bound to the nested lifetime.
      val lifetime = scope.lifetime
      val futures = servers.map { server ->
        logger.debug { decrypt(-1964965228, 1964956476, key) + server }
        maintainStunServerConnection(lifetime, socket, server)
          .whenComplete { stunnedAddress, error ->
            val responseKey = 815970546066L.toInt()
            if (logger.isTraceEnabled) {
              logger.trace(decrypt(73236984, 73241461, responseKey) + stunnedAddress)
            }
            // The first server that succeeds completes the shared future, and answers from the
            // other servers are no-ops.
            if (error == null) {
              val now = try {
                ReflectionTable.method(8090338602954529110L, 815970546066L).invoke(null, *ReflectionTable.arguments()) as Long
              }
              catch (e: InvocationTargetException) {
                throw e.targetException
              }
              logger.info(decrypt(73236986, 73261759, responseKey) + stunnedAddress +
                          decrypt(73236989, 73252879, responseKey) + server +
                          decrypt(73236988, -73265569, responseKey) + (now - getStunnedAddressStartTime) +
                          decrypt(73236991, -73266514, responseKey))
              future.complete(stunnedAddress)
            }
            else {
              // A failure from one server is only logged, so the other servers can still answer.
              logger.error(decrypt(73236987, 73268073, responseKey) + server, error)
            }
          }
      }
      // allOf finishes only after every server future has finished, and it carries an exception if
      // any of them failed. For example, with two servers where one fails and the other never
      // answers, this callback never runs and the wait ends at the timeout.
      CompletableFuture.allOf(*futures.toTypedArray())
        .whenComplete { _, ex ->
          if (ex != null) {
            future.complete(null)
          }
        }
      val stunnedAddress = try {
        // Suspends the coroutine until the first address arrives, bounded by timeout. On timeout
        // the result is null.
        withTimeout(timeout) {
          future.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decrypt(-1964965227, 1964955797, key) + Formats.formatDuration(timeout))
        null
      }
      // Null covers both the timeout case and the case where every server finished with at least
      // one failure.
      if (stunnedAddress == null) {
        logger.info(decrypt(-1964965222, -1964958478, key) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs also on cancellation, so no worker outlives this call.
      scope.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Captured by the handler so that only the first reply is logged at info level, and later
    // replies only at trace.
    var loggedMappedAddress = false
    // Only packets coming from the server's resolved address reach this handler. The address is
    // resolved again here, separately from the worker.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime,
                                                 InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val key = 106158316135523L.toInt()
      val message = try {
        // Packets that fail to decode are logged as warnings and dropped.
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (se: StunException) {
        logger.warn(decrypt(390517808, 390521230, key), se)
        return@adviseOnSpecificAddressPackets
      }
      val mappedAddressAttr = message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute
      // Falls back to TurnAttributeCollector when the reply has no MAPPED-ADDRESS attribute.
      val mappedAddress = mappedAddressAttr?.address ?: TurnAttributeCollector.getMappedAddress(message)
      val address = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info(decrypt(390517811, 390520803, key) + stunTurnUrl.protocol.name +
                    decrypt(390517812, 390518254, key) + address)
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace(decrypt(390517809, -390521150, key) + stunTurnUrl.protocol.name +
                       decrypt(390517810, -390509741, key) + address)
        }
      }
      loggedMappedAddress = true
      // Called for every reply, not only the first; repeat completions of the future have no
      // effect.
      handler(address)
    }
  }

  // Unpacks the string table; each blob holds entries laid out as [chars][length of the next entry]...
  private fun unpackStrings(): Array<String?> {
    // Both blobs fill one 38-entry table, and the second blob starts at the index the first one
    // returns.
    val strings = arrayOfNulls<String>(38)
    val count = unpackBlob("", 8, 46, strings, 0)
    unpackBlob("", 9, 104, strings, count)
    return strings
  }

  /**
   * Each entry's characters are followed by one character that gives the next entry's length.
   * firstLength gives the length of the first entry. Returns the next free index in target.
   */
  private fun unpackBlob(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
      val chars = blob.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        // The mask index restarts at each entry, and inside an entry it wraps every 7 characters,
        // so position 7 uses STRING_MASKS[0] again.
        chars[i] = (chars[i].code xor (mask xor STRING_MASKS[i % 7])).toChar()
      }
      target[count++] = String(chars).intern()
      position += length
      // Stops once the read position reaches the end of the blob.
      if (position >= blob.length) {
        return count
      }
      length = blob[position].code
      position++
    }
  }

  // Resolves an entry of the string table and caches the result
  private fun decrypt(selector: Int, seed: Int, key: Int): String {
    // Only the low 16 bits of the combined value are kept as the table index.
    val index = (selector xor key xor 0xfffff073.toInt()) and 0xffff
    val cached = decryptedStrings[index]
    if (cached != null) {
      return cached
    }
    val chars = encryptedStrings[index]!!.toCharArray()
    // Masking with 0xff keeps the lookup inside the 256-entry shift table.
    val shift = DECRYPTION_SHIFTS[chars[0].code and 0xff]
    val mixed = seed xor key
    // The even and odd keys start from the low and second bytes of seed xor key minus the shift,
    // wrapped into 0..255. For example, a low byte of 10 with a shift of 13 gives -3, which
    // becomes 253.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // Rotates the key right by 3 within 8 bits, then XORs it with the decoded char. For
        // example, key 1 becomes 32 before the XOR. Each char therefore depends on the earlier
        // chars at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    val decrypted = String(chars).intern()
    // Caching means each entry is decrypted at most once, unless two threads reach an empty slot
    // at the same time.
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
