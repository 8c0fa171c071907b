// Stand-in for the IntelliJ Platform's refactoring texts: holds the keys that this project asks for.
// Not the real platform.
package com.intellij.refactoring

object RefactoringBundle {
    private val texts = mapOf("title.rename" to "Rename")
    @JvmStatic fun message(key: String): String = texts[key] ?: key
}
