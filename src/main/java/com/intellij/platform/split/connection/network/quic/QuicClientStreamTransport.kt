/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, calling the quiche
 * native library through JNA. The constructor subscribes to the peer's datagrams and queues them
 * in socketReceivedDatagrams, creates the quiche connection, and starts a daemon thread that runs
 * the connection loop. Each loop pass waits on wakeupQueue or the quiche timer, feeds queued
 * datagrams to quiche, updates myConnectionState, and copies readable stream data into
 * receivedQueue. It then writes toSendQueue to stream 4 and flushes outgoing packets to the
 * socket. When the lifetime ends, the constructor's handler joins that thread, and the thread
 * frees the native connection on its way out.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.C.B
import com.intellij.platform.split.connection.C.N
import com.intellij.platform.split.connection.C.c
import com.intellij.platform.split.connection.C.r
import com.intellij.platform.split.connection.C.w
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.getQuicheErrorName
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration
) : QuicStreamTransport() {
  /**
   * Used as the prefix of every log line: a stored string followed by the peer address.
   */
  override val name: String = decrypt(-718263600 - 23931, 718263600 + (-22106).toChar().code, 125751629181322L.toInt()) + peer
  private val myConnectionState = c()

  /**
   * Filled by the socket callback and drained only by the QUIC thread, which is the only place
   * these bytes reach quiche_conn_recv.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Gets one fresh array per stream read, holding only the bytes read, with no stream ID attached.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Consumed by the QUIC thread; unsent remainders go back to the front through addToSendQueue, so
   * byte order is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * The Boolean values are never read; any element ends the loop's timed poll early, and extra
   * elements just cause extra passes.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * If the socket has no local address yet, the !! makes the constructor throw here.
   */
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr
  /**
   * Assigned in init only after the socket subscriptions exist, so datagrams that arrive before
   * the thread starts wait in socketReceivedDatagrams.
   */
  private val connection: PointerByReference

  override val connected: c get() = myConnectionState

  init {
    // Logs every state change together with the value it replaced.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(F(previous.asNullable, current))
    }

    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled)
        logger.trace(name + decrypt(-617077560 - -(-15500).toChar().code, -617077560 - -26667, 4259990525136L.toInt()) + peer.printToString() + decrypt(-617077560 - -(-15499).toChar().code, -617077560 - -(-22548).toChar().code, 4259990525136L.toInt()) + datagramBytes.size)
      // Each datagram is stored and the loop is woken, so it is handed to quiche within one pass
      // rather than after the quiche timer.
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      // Datagrams from other addresses are only traced
      if (logger.isTraceEnabled)
        logger.trace(name + decrypt(-1837208190 - -(-9264).toChar().code, 1837208190 - (-14541).toChar().code, 80765022860722L.toInt()) + address.printToString() + decrypt(-1837208190 - -(-9251).toChar().code, -1837077120 + -(-86).toChar().code, 80765022860722L.toInt()) + datagramBytes.size)
    }

    // Trigger the first iteration of the QUIC loop
    wakeupQueue.add(true)
    connection = quicConnection()

    if (logger.isTraceEnabled)
      logger.trace(name + decrypt(-718263600 - 23930, 718263600 + 15474, 125751629181322L.toInt()))

    // Daemon, so it does not keep the JVM alive; priority 10 is Thread.MAX_PRIORITY.
    val quicThread = thread(isDaemon = true, name = decrypt(-718263600 - 23929, 718263600 + 22531, 125751629181322L.toInt()) + peer, priority = 10) {
      this.quicThread()
    }

    // Nothing is put on wakeupQueue here, so the loop sees the ended lifetime only after its
    // current poll returns, which can take up to one timeout or one second. The state is set to
    // r.z after the join.
    lifetime.onTermination {
      if (logger.isTraceEnabled)
        logger.trace(name + decrypt(-986826030 - -3156, -986826030 - 1955, 34161183062983L.toInt()))
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.C(r.z)
    }
  }

  /**
   * Builds the quiche config and starts the client handshake; the returned pointer is used and
   * finally freed only by quicThread.
   */
  private fun quicConnection(): PointerByReference {
    // A random 16-byte source connection ID, new for each transport.
    val scid = Random.nextBytes(16)

    val config = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      // Passes two application protocol names for quiche to offer during the handshake.
      setSupportedProtocols(arrayOf(decrypt(-1534567560 + -(-25969).toChar().code, 1534567560 + (-17677).toChar().code, 71913397812283L.toInt()), decrypt(-1534567560 + -(-25968).toChar().code, 1534567560 + 27175, 71913397812283L.toInt())))
    }

    // hostName is quiche's server name for the TLS handshake; the socket addresses are passed as
    // native sockaddr pointers with their sizes.
    return Quiche.library.quiche_connect(
      hostName, scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
  }

  /**
   * Owns the connection for its whole life. Every exit from the loop, whether by break, interrupt
   * or any other throwable, reaches the finally block that frees it.
   */
  private fun quicThread() {
    // Native block backing quiche_send_info; it is reused for every packet and cleared when the
    // thread ends.
    val sendInfo = Memory(512L)

    try {
      // Holds stream reads and outgoing packets alike; the two uses never overlap, because each
      // pass reads streams before it flushes.
      val qbuf = ByteBuffer.allocate(65536)
      // One byte in which quiche_conn_stream_recv reports whether the stream's fin was reached.
      val finBuffer = ByteBuffer.allocate(1)
      logger.info(name + decrypt(-590339280 - -(-31330).toChar().code, 590339280 - (-14409).toChar().code, 19623115265055L.toInt()))

      while (c.z.F(myConnectionState)) {
        if (logger.isTraceEnabled)
          logger.trace(name + decrypt(-590339280 - -(-31335).toChar().code, -590339280 - -(-19736).toChar().code, 19623115265055L.toInt()) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decrypt(-590339280 - -(-31336).toChar().code, 590339280 - (-19403).toChar().code, 19623115265055L.toInt()))
        val timeoutNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        // When quiche has no timer armed it returns the largest unsigned 64-bit value, which reads
        // as negative in a Kotlin Long, so the wait falls back to one second. A timer due in 25 ms
        // gives a 25 000 000 ns wait.
        val wakeupNanos = if (timeoutNanos < 0L) 1_000_000_000L else timeoutNanos

        // The result is ignored: a wakeup and an expired timer lead to the same pass.
        wakeupQueue.poll(wakeupNanos, TimeUnit.NANOSECONDS)

        // Checked again after waiting, so a pass that started before termination does no more
        // native work.
        if (lifetime.isNotAlive || !c.z.F(myConnectionState)) {
          logger.info(name + decrypt(-590339280 - -(-31333).toChar().code, 590339280 - (-12971).toChar().code, 19623115265055L.toInt()) + myConnectionState.value + decrypt(-590339280 - -(-31334).toChar().code, 590339280 - 31219, 19623115265055L.toInt()) + lifetime.isAlive)
          break
        }

        // Feed the datagrams received from the peer into the connection
        while (true) {
          val datagram = socketReceivedDatagrams.poll() ?: break
          if (logger.isTraceEnabled)
            logger.trace(name + decrypt(-590339280 - -(-31323).toChar().code, 590339280 - 29502, 19623115265055L.toInt()) + datagram.first.printToString() + decrypt(-590339280 - -(-31324).toChar().code, -590339280 - -(-13262).toChar().code, 19623115265055L.toInt()) + datagram.second.size.toNativeSize())
          // Every datagram is described as coming from the peer and arriving at the local address,
          // which matches the per-peer subscription that queued it.
          val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(), localSockAddress.quicheSockAddr, localSockAddress.size())
          val bytesRead = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagram.second), datagram.second.size.toNativeSize(), recvInfo).toLong()
          assertQuicheError(decrypt(-590339280 - -(-31321).toChar().code, -590339280 - -(-25340).toChar().code, 19623115265055L.toInt()), bytesRead)
        }

        // Called on every pass, including those woken by wakeupQueue before the timer ran out.
        Quiche.library.quiche_conn_on_timeout(connection)

        // Moves N.z to w.z the first time quiche reports the handshake complete.
        if (myConnectionState.value == N.z) {
          val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          if (logger.isTraceEnabled)
            logger.trace(name + decrypt(-590339280 - -(-31322).toChar().code, -590339280 - -32675, 19623115265055L.toInt()) + isEstablished)
          if (isEstablished) {
            myConnectionState.set(w.z)
          }
        }

        val isClosed = Quiche.library.quiche_conn_is_closed(connection).toBoolean()

        // A closed connection ends the loop only from w.z (becoming r.z) or N.z (becoming a
        // failure with a timeout exception); in any other state the pass goes on unchanged.
        if (isClosed) {
          val state = myConnectionState.value
          if (state == w.z) {
            myConnectionState.set(r.z)
            break
          }

          if (state == N.z) {
            val e = QuicTimeoutException(decrypt(-590339280 - -(-31327).toChar().code, 590339280 - (-24697).toChar().code, 19623115265055L.toInt()))
            myConnectionState.set(B(e))
            break
          }
        }

        // Process readable streams.
        if (c.z.C(myConnectionState)) {
          // The readable-stream iterator belongs to the caller and is freed in finally, even when
          // a read throws.
          Quiche.library.quiche_conn_readable(connection).run {
            try {
              while (true) {
                val streamIdR = LongByReference()
                if (!Quiche.library.quiche_stream_iter_next(this, streamIdR).toBoolean()) {
                  break
                }
                // Reads at most qbuf's 65536 bytes from each stream listed by the iterator.
                val recv = Quiche.library.quiche_conn_stream_recv(connection, streamIdR.value, qbuf, qbuf.capacity().toNativeSize(), finBuffer).toLong()
                assertQuicheError(decrypt(-590339280 - -(-31328).toChar().code, 590339280 - (-30326).toChar().code, 19623115265055L.toInt()), recv)
                if (logger.isTraceEnabled)
                  logger.trace(name + decrypt(-590339280 - -(-31325).toChar().code, 590339280 - 32435, 19623115265055L.toInt()) + streamIdR.value + " " + recv + decrypt(-590339280 - -(-31326).toChar().code, -590339280 - -27331, 19623115265055L.toInt()))
                // copyOf keeps only the filled bytes: a 1200-byte read yields a 1200-byte array.
                receivedQueue += qbuf.array().copyOf(recv.toInt())

                // On the peer's fin the connection is closed as an application close with code 0
                // and no reason. The break leaves only the stream loop, so the flush below still
                // sends the close packets that quiche queues.
                if (finBuffer.get(0).toBoolean()) {
                  logger.info(name + decrypt(-590339280 - -(-31315).toChar().code, -590339280 - -(-30984).toChar().code, 19623115265055L.toInt()))

                  val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0L, Pointer.NULL, 0.toNativeSize())
                  if (closeResult < 0) {
                    logger.warn(decrypt(-590339280 - -(-31316).toChar().code, -590339280 - -(-13460).toChar().code, 19623115265055L.toInt()) + getQuicheErrorName(closeResult))
                  }
                  myConnectionState.set(r.z)
                  break
                }
              }
            } finally {
              Quiche.library.quiche_stream_iter_free(this)
            }
          }
        }

        val isConnectionEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val isEarlyDataMode = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
        if (logger.isTraceEnabled)
          logger.trace(name + decrypt(-590339280 - -(-31313).toChar().code, -590339280 - -(-31146).toChar().code, 19623115265055L.toInt()) + isConnectionEstablished + decrypt(-590339280 - -(-31314).toChar().code, 590339280 - (-9017).toChar().code, 19623115265055L.toInt()) + isEarlyDataMode)

        // Writing is allowed during 0-RTT early data as well as after the handshake.
        if (isConnectionEstablished || isEarlyDataMode) {
          var toWrite = toSendQueue.poll()

          while (toWrite != null) {
            // All outgoing data goes to stream ID 4, a client-initiated bidirectional stream in
            // QUIC numbering (low two bits 00); fin is never set from this side.
            val streamId = 0x4L
            val bytesWritten = Quiche.library.quiche_conn_stream_send(
              connection, streamId, toWrite, toWrite.size.toNativeSize(),
              false.toByte()
            ).toLong()

            // Done means the stream has no send capacity now; the whole chunk goes back to the
            // front of the queue and writing stops for this pass.
            if (bytesWritten.isQuicheErrDone()) {
              if (logger.isTraceEnabled)
                logger.trace(decrypt(-590339280 - -(-31319).toChar().code, 590339280 - (-30186).toChar().code, 19623115265055L.toInt()) + toWrite.size)
              addToSendQueue(toWrite)
              break
            }

            assertQuicheError(decrypt(-590339280 - -(-31320).toChar().code, 590339280 - (-17882).toChar().code, 19623115265055L.toInt()), bytesWritten)
            // For a 1000-byte chunk with 600 bytes accepted, the last 400 bytes go to the front
            // and are polled straight back for another try. Only when 0 bytes are accepted does
            // the loop stop, so that it does not spin.
            when {
              bytesWritten > toWrite.size.toLong() -> throw IOException(decrypt(-590339280 - -(-31317).toChar().code, 590339280 - (-14909).toChar().code, 19623115265055L.toInt()) + bytesWritten + decrypt(-590339280 - -(-31318).toChar().code, -590339280 - -26096, 19623115265055L.toInt()) + toWrite.size)
              bytesWritten < toWrite.size.toLong() -> {
                if (logger.isTraceEnabled)
                  logger.trace(name + decrypt(-590339280 - -(-31307).toChar().code, -590339280 - -(-27503).toChar().code, 19623115265055L.toInt()) + bytesWritten + decrypt(-590339280 - -(-31308).toChar().code, 590339280 - (-21335).toChar().code, 19623115265055L.toInt()) + toWrite.size)
                val bytesLeft = toWrite.copyOfRange(bytesWritten.toInt(), toWrite.size)
                addToSendQueue(bytesLeft)
                if (bytesWritten == 0L) {
                  break
                }
              }
            }

            toWrite = toSendQueue.poll()
          }
        }

        // Flush all outgoing packets to the peer
        while (true) {
          // Rewound because quiche writes through the buffer's backing memory, not through its
          // position.
          qbuf.rewind()
          if (logger.isTraceEnabled)
            logger.trace(name + decrypt(-590339280 - -(-31305).toChar().code, -590339280 - -(-17868).toChar().code, 19623115265055L.toInt()) + qbuf.capacity() + decrypt(-590339280 - -(-31306).toChar().code, 590339280 - (-10747).toChar().code, 19623115265055L.toInt()) + qbuf.printToString())

          // Each call fills qbuf with at most one packet; the loop continues until quiche reports
          // Done.
          val written = Quiche.library.quiche_conn_send(connection, qbuf, qbuf.capacity().toNativeSize(), quiche_send_info(sendInfo)).toLong()
          if (logger.isTraceEnabled)
            logger.trace(name + decrypt(-590339280 - -(-31311).toChar().code, -590339280 - -(-11304).toChar().code, 19623115265055L.toInt()) + written + decrypt(-590339280 - -(-31312).toChar().code, -590339280 - -(-16782).toChar().code, 19623115265055L.toInt()))

          when {
            written.isQuicheErrDone() -> break
            else -> assertQuicheError(decrypt(-590339280 - -(-31309).toChar().code, -590339280 - -(-18154).toChar().code, 19623115265055L.toInt()), written)
          }

          if (logger.isTraceEnabled)
            logger.trace(name + decrypt(-590339280 - -(-31310).toChar().code, -590339280 - -27749, 19623115265055L.toInt()) + written + decrypt(-590339280 - -(-31299).toChar().code, -590339280 - -(-26418).toChar().code, 19623115265055L.toInt()))

          try {
            if (logger.isTraceEnabled)
              logger.trace(name + decrypt(-590339280 - -(-31300).toChar().code, 590339280 - 28131, 19623115265055L.toInt()) + written + decrypt(-590339280 - -(-31297).toChar().code, 590339280 - (-22166).toChar().code, 19623115265055L.toInt()) + localSocket.localAddress.printToString() + decrypt(-590339280 - -(-31298).toChar().code, -590339280 - -(-28344).toChar().code, 19623115265055L.toInt()) + peer.printToString())

            // Only the bytes written are sent. A send IOException is logged and the loop moves to
            // the next packet, so one failed datagram does not end the connection.
            localSocket.send(qbuf.array().copyOf(written.toInt()), peer)
          } catch (e: IOException) {
            logger.warn(name + decrypt(-590339280 - -(-31301).toChar().code, -590339280 - -(-28722).toChar().code, 19623115265055L.toInt()) + e.message, e)
          }
        }
      }
    } catch (e: InterruptedException) {
      logger.info(name + decrypt(-590339280 - -(-31291).toChar().code, -590339280 - -(-19479).toChar().code, 19623115265055L.toInt()))
    } catch (throwable: Throwable) {
      logger.warn(name + decrypt(-590339280 - -(-31289).toChar().code, -590339280 - -(-27265).toChar().code, 19623115265055L.toInt()) + throwable.message, throwable)
      // Any other failure, including a thrown assertion or the over-write IOException, is
      // published as state B(throwable).
      myConnectionState.set(B(throwable))
    } finally {
      // Runs on every exit path; after this the connection pointer must not be used.
      Quiche.library.quiche_conn_free(connection)
      sendInfo.clear()
      logger.info(name + decrypt(-590339280 - -(-31292).toChar().code, -590339280 - -(-9749).toChar().code, 19623115265055L.toInt()))
    }
  }

  /**
   * Puts the chunk at the front, so it is sent before data queued later, and wakes the loop so the
   * retry does not wait for the quiche timer.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  /**
   * Holds the tables and caches that decrypt uses to produce the log text, names and protocol list
   * used above.
   */
  private companion object {
    /**
     * Seven per-position masks, chosen by i % 7 in unpack.
     */
    private val XOR_KEYS = intArrayOf(42, 45, 113, 121, 18, 84, 93)

    /**
     * 256 entries indexed by the low byte of a stored string's first character, giving the shift
     * that decrypt subtracts from both of its starting keys.
     */
    private val SUBSTITUTION = intArrayOf(
      25, 188, 12, 239, 210, 176, 103, 255, 183, 225,
      92, 157, 70, 151, 115, 71, 120, 28, 246, 76,
      110, 33, 116, 26, 197, 119, 95, 8, 204, 186,
      219, 202, 141, 208, 223, 20, 117, 83, 187, 251,
      17, 94, 84, 207, 241, 153, 49, 38, 147, 77,
      201, 180, 100, 16, 108, 5, 181, 144, 64, 214,
      45, 11, 111, 31, 51, 152, 13, 52, 97, 209,
      66, 43, 146, 129, 18, 57, 130, 2, 135, 93,
      234, 222, 63, 230, 136, 132, 73, 175, 124, 211,
      90, 126, 131, 104, 15, 228, 199, 190, 24, 137,
      218, 21, 161, 54, 35, 113, 53, 67, 37, 165,
      143, 36, 102, 55, 224, 74, 227, 198, 159, 123,
      182, 50, 200, 195, 30, 193, 168, 167, 78, 118,
      194, 6, 173, 249, 98, 212, 158, 56, 252, 163,
      60, 238, 177, 19, 148, 61, 106, 114, 58, 189,
      226, 242, 9, 236, 185, 244, 41, 69, 206, 121,
      162, 254, 253, 23, 59, 172, 4, 240, 205, 88,
      40, 125, 150, 179, 87, 47, 133, 32, 46, 3,
      250, 29, 14, 122, 203, 10, 82, 81, 62, 112,
      79, 42, 221, 0, 192, 39, 184, 220, 191, 91,
      105, 178, 233, 215, 156, 96, 245, 65, 34, 247,
      107, 145, 160, 196, 237, 109, 149, 155, 216, 217,
      75, 48, 99, 169, 86, 171, 154, 174, 128, 127,
      243, 80, 213, 139, 138, 166, 134, 229, 68, 231,
      235, 27, 1, 232, 142, 170, 248, 7, 44, 101,
      164, 72, 140, 22, 89, 85
    )

    /**
     * Parallel arrays of 60 slots; decryptedStrings is filled lazily by decrypt and then served
     * from the cache.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(60)
      // unpack returns the next free index, so the second call continues filling the same array
      // where the first call stopped.
      val count = unpack("", 8, 77, strings, 0)
      unpack("", 33, 20, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    // Splits a blob of length-prefixed chunks and unmasks each chunk
    private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor XOR_KEYS[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          return count
        }
        length = blob[position].code
        position++
      }
    }

    // Decodes the string at the index derived from id and key, caching the result
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // The slot comes from id xor key xor 0x3cda, kept to 16 bits; callers pass id and key pairs
      // that land inside the 60 filled slots.
      val index = (id xor key xor 0x3cda) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        // The low byte of seed xor key starts the even-position key and the next byte starts the
        // odd-position key, each reduced by shift and wrapped into 0..255. For a low byte of 10
        // and a shift of 30, 10 - 30 = -20 becomes 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // (k ushr 3) or (k shl 5), masked to 0xff, rotates the 8-bit key right by 3; XOR with
            // the decoded character makes each next key depend on the output so far.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot return the same instance without
        // decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
