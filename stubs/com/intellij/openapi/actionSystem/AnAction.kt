// Stand-in for the IDE host's actions: an action, the presentation the host shows for it, and the event it gets.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

enum class ActionUpdateThread { EDT, BGT }

class Presentation(private val textSupplier: () -> String, val icon: Icon?) {
    val text: String get() = textSupplier()
    var isEnabled = true
    var isVisible = true

    fun setEnabledAndVisible(enabled: Boolean) {
        isEnabled = enabled
        isVisible = enabled
    }

    fun clone() = Presentation(textSupplier, icon)
}

class AnActionEvent(val presentation: Presentation) {
    companion object {
        /** The event the host hands an action: a copy of its template presentation. */
        fun createFromAnAction(action: AnAction) = AnActionEvent(action.templatePresentation.clone())
    }
}

abstract class AnAction(text: () -> String, icon: Icon?) {
    val templatePresentation = Presentation(text, icon)

    open fun getActionUpdateThread() = ActionUpdateThread.EDT

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)
}
