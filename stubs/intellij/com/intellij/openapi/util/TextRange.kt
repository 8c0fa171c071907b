// Stand-in for the IntelliJ Platform's text range. Not the real platform.
package com.intellij.openapi.util

/**
 * No start-before-end check, unlike the platform's constructor.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    override fun toString() = "($startOffset,$endOffset)"
}
