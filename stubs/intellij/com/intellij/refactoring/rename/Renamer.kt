// Stand-in for the IntelliJ Platform's renamer: what the IDE's rename offers and performs. Not the real platform.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}
