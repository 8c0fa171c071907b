package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with the new name given, instead of asking the user for it. */
interface TestableRenamer {
    /**
     * Renames to newName at once, with no dialog.
     */
    fun performRename(newName: String)
}
