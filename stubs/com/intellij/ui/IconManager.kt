// Stand-in for the IDE host's icons: an icon stands for its resource, which must be there; nothing is drawn.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

open class ResourceIcon(val path: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = path
}

class IconManager private constructor() {
    fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
        checkNotNull(classLoader.getResource(path)) { "Icon resource not found: $path" }
        return ResourceIcon(path)
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The host's spinning progress icon. */
open class AnimatedIcon(name: String) : ResourceIcon(name) {
    class Default : AnimatedIcon("AnimatedIcon.Default") {
        companion object {
            @JvmField
            val INSTANCE = Default()
        }
    }
}
