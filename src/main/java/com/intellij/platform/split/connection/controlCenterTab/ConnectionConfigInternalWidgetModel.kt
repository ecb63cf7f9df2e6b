/*
 * Backs an internal connection-settings widget by exposing reactive properties for ping readouts,
 * ping delays, wire connection state and transport timeouts. It keeps them in step with a
 * persisted widget state, a settings service and the live wires. Construction loads stored values
 * into the duration properties and then subscribes them so later edits are written back. It also
 * starts the UI delay processor and ties the enabled flag to the service. Ping delay edits flow to
 * the current session's ping session or to the UI delay processor, and transport edits flow to
 * TransportConfig setters.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.ConnectionState
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.transport.TransportConfig
import com.intellij.platform.split.connection.wire.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto

import kotlin.time.Duration
import kotlin.time.DurationUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.jetbrains.annotations.ApiStatus

/**
 * Subclass overrides of componentState, getWireStorage, getUiPings and getDirectPings are used by
 * this class's initializers and init block, so they must work before the subclass's own fields are
 * set.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Holds the string table and shared helpers; the decoded-string cache is shared by every
   * instance.
   */
  companion object {
    // Encrypted string table, unpacked from segments of length-prefixed, XOR-masked chunks
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(26).also { table ->
      var count = 0
      // Each triple gives a segment, the length of its first chunk and the segment's XOR key.
      // Every later chunk is preceded by one char whose code is that chunk's length, and chunks
      // fill table slots in order across both segments.
      for ((segment, firstLength, key) in listOf(Triple("", 8, 122), Triple("", 13, 83))) {
        var position = 0
        var length = firstLength
        while (true) {
          table[count++] = unmask(segment.substring(position, position + length), key, ::poolMask)
          position += length
          if (position >= segment.length) break
          // Reads the length prefix; the increment below skips it, so the next chunk starts right
          // after the prefix char.
          length = segment[position].code
          position++
        }
      }
    }

    /**
     * Cache of decoded entries, indexed like the table; a slot stays null until decryptString
     * first fills it.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    private val logger: Logger = logger<Companion>()

    /**
     * Leaves five units, milliseconds through days, out of the seven DurationUnit entries.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    /**
     * Decoded once at class load with its own seven-position mask and used as the prefix of the
     * trace message in subscribeOnProxyState.
     */
    private val stateChangedTracePrefix: String = unmask("", 12) {
      when (it) { 0 -> 32; 1 -> 74; 2 -> 112; 3 -> 88; 4 -> 119; 5 -> 82; else -> 45 }
    }

    /**
     * Mask for the table chunks; unmask calls it with i % 7, so only positions 0 to 6 occur and
     * the else branch serves position 6.
     */
    private fun poolMask(position: Int): Int =
      when (position) { 0 -> 99; 1 -> 91; 2 -> 5; 3 -> 123; 4 -> 64; 5 -> 9; else -> 91 }

    // XORs every char with the key combined with a position-dependent mask
    private fun unmask(text: String, key: Int, mask: (Int) -> Int): String {
      val chars = text.toCharArray()
      for (i in chars.indices) {
        // The effective key for char i is key xor mask(i % 7), so the pattern repeats every seven
        // chars, and applying the same call twice returns the input.
        chars[i] = (chars[i].code xor (key xor mask(i % 7))).toChar()
      }
      return String(chars).intern()
    }

    // Decrypts an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // The id and salt are XORed with a fixed constant and cut to 16 bits. The result must fall
      // in 0..25, the table size, or the array access throws.
      val index = (id xor salt xor 0xfffffd41.toInt()) and 0xffff
      // Later calls for the same index return the cached string, whatever seed they pass.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first char's low byte selects an offset from substitutionOffset, which both starting
      // keys subtract.
      val offset = substitutionOffset(chars[0].code and 0xff)
      val mixed = seed xor salt
      // evenKey starts from the low byte of seed xor salt and oddKey from its second byte, each
      // minus the offset and wrapped into 0..255. For example, mixed 0x1234 with offset 0x40 gives
      // evenKey 0x34 - 0x40 = -12, plus 256 = 244, and oddKey 0x12 - 0x40 = -46, plus 256 = 210.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char the key is rotated right by three bits within a byte and XORed with
          // the just-decoded char, so every char depends on those before it at the same parity;
          // key 0x01, for instance, rotates to 0x20 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }

    /**
     * Inputs come from value and 0xff, so 255 is the only input that reaches the else branch.
     */
    private fun substitutionOffset(value: Int): Int = when (value) {
      0 -> 140; 1 -> 62; 2 -> 52; 3 -> 92; 4 -> 108; 5 -> 189; 6 -> 234; 7 -> 70; 8 -> 227; 9 -> 54
      10 -> 206; 11 -> 172; 12 -> 96; 13 -> 47; 14 -> 191; 15 -> 24; 16 -> 151; 17 -> 163; 18 -> 201; 19 -> 146
      20 -> 223; 21 -> 198; 22 -> 187; 23 -> 21; 24 -> 197; 25 -> 9; 26 -> 235; 27 -> 211; 28 -> 122; 29 -> 247
      30 -> 192; 31 -> 210; 32 -> 34; 33 -> 95; 34 -> 99; 35 -> 175; 36 -> 220; 37 -> 124; 38 -> 36; 39 -> 28
      40 -> 78; 41 -> 209; 42 -> 37; 43 -> 4; 44 -> 109; 45 -> 82; 46 -> 104; 47 -> 63; 48 -> 228; 49 -> 150
      50 -> 32; 51 -> 161; 52 -> 102; 53 -> 254; 54 -> 71; 55 -> 103; 56 -> 88; 57 -> 134; 58 -> 153; 59 -> 207
      60 -> 22; 61 -> 89; 62 -> 84; 63 -> 188; 64 -> 29; 65 -> 233; 66 -> 162; 67 -> 123; 68 -> 56; 69 -> 224
      70 -> 130; 71 -> 170; 72 -> 129; 73 -> 168; 74 -> 59; 75 -> 65; 76 -> 132; 77 -> 251; 78 -> 149; 79 -> 3
      80 -> 242; 81 -> 68; 82 -> 11; 83 -> 15; 84 -> 27; 85 -> 152; 86 -> 226; 87 -> 180; 88 -> 79; 89 -> 115
      90 -> 5; 91 -> 125; 92 -> 229; 93 -> 50; 94 -> 205; 95 -> 31; 96 -> 69; 97 -> 160; 98 -> 200; 99 -> 106
      100 -> 135; 101 -> 186; 102 -> 214; 103 -> 117; 104 -> 57; 105 -> 243; 106 -> 158; 107 -> 113; 108 -> 147; 109 -> 219
      110 -> 2; 111 -> 230; 112 -> 252; 113 -> 212; 114 -> 116; 115 -> 216; 116 -> 97; 117 -> 8; 118 -> 33; 119 -> 238
      120 -> 44; 121 -> 245; 122 -> 126; 123 -> 246; 124 -> 121; 125 -> 53; 126 -> 10; 127 -> 105; 128 -> 55; 129 -> 6
      130 -> 213; 131 -> 127; 132 -> 237; 133 -> 72; 134 -> 190; 135 -> 86; 136 -> 174; 137 -> 169; 138 -> 73; 139 -> 173
      140 -> 77; 141 -> 30; 142 -> 248; 143 -> 83; 144 -> 184; 145 -> 196; 146 -> 177; 147 -> 215; 148 -> 240; 149 -> 145
      150 -> 141; 151 -> 26; 152 -> 75; 153 -> 164; 154 -> 178; 155 -> 157; 156 -> 138; 157 -> 110; 158 -> 39; 159 -> 195
      160 -> 193; 161 -> 64; 162 -> 167; 163 -> 41; 164 -> 1; 165 -> 204; 166 -> 165; 167 -> 239; 168 -> 179; 169 -> 0
      170 -> 14; 171 -> 119; 172 -> 203; 173 -> 7; 174 -> 74; 175 -> 136; 176 -> 221; 177 -> 111; 178 -> 185; 179 -> 20
      180 -> 13; 181 -> 249; 182 -> 19; 183 -> 171; 184 -> 250; 185 -> 42; 186 -> 114; 187 -> 60; 188 -> 253; 189 -> 51
      190 -> 67; 191 -> 232; 192 -> 98; 193 -> 16; 194 -> 128; 195 -> 49; 196 -> 159; 197 -> 218; 198 -> 183; 199 -> 91
      200 -> 148; 201 -> 94; 202 -> 100; 203 -> 61; 204 -> 101; 205 -> 118; 206 -> 35; 207 -> 156; 208 -> 225; 209 -> 208
      210 -> 142; 211 -> 93; 212 -> 217; 213 -> 18; 214 -> 80; 215 -> 255; 216 -> 236; 217 -> 12; 218 -> 166; 219 -> 144
      220 -> 48; 221 -> 66; 222 -> 40; 223 -> 131; 224 -> 87; 225 -> 202; 226 -> 194; 227 -> 38; 228 -> 244; 229 -> 181
      230 -> 137; 231 -> 154; 232 -> 176; 233 -> 25; 234 -> 85; 235 -> 241; 236 -> 45; 237 -> 76; 238 -> 139; 239 -> 107
      240 -> 222; 241 -> 143; 242 -> 231; 243 -> 58; 244 -> 155; 245 -> 133; 246 -> 112; 247 -> 182; 248 -> 90; 249 -> 43
      250 -> 81; 251 -> 199; 252 -> 120; 253 -> 17; 254 -> 23
      else -> 46
    }
  }

  // pings configs
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Mirrors the direct ping source for the model's lifetime, turning each Int into display text
   * through delayPresentation.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  /**
   * Same as pingsDirectProperty, but fed from the UI ping source.
   */
  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  /**
   * Holds the direct delay after toTransportDelay; its listener in init and the connect listeners
   * on each wire push it to ping sessions.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Edits are in milliseconds. When toKotlinDurationOrNull yields null nothing is called, and
   * valid entries reach onDirectPingDelayChanged. The .toInt() on the Long argument keeps only its
   * low 32 bits.
   */
  val delayPingDirectProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    propertyName = decryptString(-836619810 - 22237, -836619810 - 43392, 22570889782853L.toInt()),
    unit = DurationUnit.MILLISECONDS,
    onChange = { entry -> entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) } }
  )

  /**
   * Valid UI delay entries go to the UI delay processor via onUiPingDelayChanged.
   */
  val delayPingUiProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    propertyName = decryptString(-836619810 - 22236, 836619810 + 45154, 22570889782853L.toInt()),
    unit = DurationUnit.MILLISECONDS,
    onChange = { entry -> entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) } }
  )

  /**
   * Kept apart from the transport properties, so a subclass overriding connectionConfigProperties
   * still has these reset by resetConfiguration.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )

  // transport configs
  val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * Starts as the Disconnected text and, if the current client's wire exists, follows its
   * connection state on the EDT. Without that wire it logs an error and keeps the initial text.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectionState.Disconnected.toString()).apply {
    val wireStorage = getWireStorage()
    val jbWire = wireStorage.getOrNull(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (jbWire == null) {
      logger.error(decryptString(-836619810 - 22235, 836619810 + 37063, 22570889782853L.toInt()))
    }
    else {
      jbWire.transport.connection.state.adviseSuspend(lifetime, Dispatchers.EDT) { state ->
        set(state.toString())
      }
      // Connect listeners go on every stored wire, not only the current client's, and each checks
      // the service's enabled flag at the moment of connecting.
      wireStorage.getAll().forEach { entry ->
        entry.transport.connection.connected.advise(lifetime) { connected ->
          // pushes the current one-side delay to a wire once it connects
          if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
            entry.transport.connection.pingSession?.pingDelay?.setDelay(delayPingDirectOneSideProperty.value)
          }
        }
      }
    }
  }

  /**
   * Lazy, but the _connectionConfigProperties initializer below reads it during construction, so
   * it is built then anyway.
   */
  private val connectionIdleTimeoutProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      propertyName = TransportConfig.connectionIdleTimeoutKey,
      onChange = { entry -> entry.toKotlinDurationOrNull()?.let { TransportConfig.setConnectionIdleTimeout(it) } }
    )
  }

  private val pingsIntervalProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      propertyName = TransportConfig.pingsIntervalKey,
      onChange = { entry -> entry.toKotlinDurationOrNull()?.let { TransportConfig.setPingsInterval(it) } }
    )
  }

  private val transportLifetimeTerminationDelayProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      propertyName = TransportConfig.transportLifetimeTerminationDelayKey,
      onChange = { entry -> entry.toKotlinDurationOrNull()?.let { TransportConfig.setTransportLifetimeTerminationDelay(it) } }
    )
  }

  /**
   * Touches all three lazy transport properties; connectionConfigProperties returns this array
   * unless a subclass overrides it.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties

  /**
   * Built anew on each read, so resetConfiguration sees the current override of
   * connectionConfigProperties.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>> get() = _pingDelayProperties + connectionConfigProperties

  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getWireStorage(): WireStorage

  /**
   * Declared before init, so it exists when init launches it and when delay edits reach
   * onUiPingDelayChanged.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Listens on the application bus for the given lifetime; each message sets enabledProperty, and
   * the listener registered in init then stores it in the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      override fun onStateChanged(state: Boolean) {
        logger.trace { "$stateChangedTracePrefix$state" }
        enabledProperty.set(state)
      }
    })
  }

  init {
    // Stored values are loaded before the change subscriptions on the next line are set up, so
    // write-back starts from what was loaded.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    // Keeps the service's isEnabled flag equal to enabledProperty; the connect and delay pushes
    // read that flag.
    enabledProperty.adviseNotNull(lifetime) { isEnabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = isEnabled
    }
    // Each new one-side delay goes to the current client's ping session when one exists and the
    // widget is enabled; with no session it only logs.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val pingSession = getWireStorage().getPingSession(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (pingSession == null) {
        logger.info(decryptString(-505668060 - 14469, -505668060 - 40372, 2976918018249L.toInt()))
      }
      else if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        pingSession.pingDelay.setDelay(delay)
      }
    }
  }

  fun startWireStatsUpdater(lifetime: Lifetime) {
    // Each 500 ms tick starts a UI child job to refresh wire stats without waiting for it. The
    // loop ends once the lifetime's coroutine is no longer active.
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          wireStatsUpdate(getWireStorage())
        }
        delay(500)
      }
    }
  }

  open fun resetConfiguration() {
    // Only properties that differ from their defaults are reset, covering the ping delays and
    // whatever connectionConfigProperties returns.
    _allConfigProperties.forEach { if (!it.isDefault) it.reset() }
  }

  /**
   * Each edited duration is written into its matching field of componentState, so the stored state
   * follows the widget.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    // Converts with toTransportDelay before storing; the listener registered in init then pushes
    // the result.
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  // below one second the value is shown in milliseconds, otherwise in seconds
  private fun delayPresentation(value: Int): String =
    if (value < 1000) {
      // Example: 250 becomes " 250", padded to four chars, followed by the decoded suffix.
      value.toString().padStart(4) + decryptString(612359040 - 44513, -612359040 + 52414, 64110364512468L.toInt())
    }
    else {
      // Example: 1500 is formatted from 1.5 with the decoded pattern and padded to five chars
      // before its suffix.
      decryptString(612359040 - 44514, 612359040 - 47300, 64110364512468L.toInt()).format(value / 1000.0).padStart(5) +
      decryptString(612359040 - 44520, -612359040 + 56118, 64110364512468L.toInt())
    }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    // Writes the stored Long as text, so 250 becomes "250", and copies the unit.
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    // Text that isn't a whole Long, such as "1.5" or an empty entry, is saved as 0.
    this.subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }
}
