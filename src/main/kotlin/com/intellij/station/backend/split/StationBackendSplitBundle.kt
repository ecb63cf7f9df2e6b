/*
 * Formats messages by looking up a key in a resource bundle and filling its placeholders through
 * MessageFormat.
 */
package com.intellij.station.backend.split

import java.text.MessageFormat
import java.util.ResourceBundle

object StationBackendSplitBundle {
  private val bundle = ResourceBundle.getBundle("messages.StationBackendSplitBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
