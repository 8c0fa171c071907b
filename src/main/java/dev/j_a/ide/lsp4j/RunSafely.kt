package dev.j_a.ide.lsp4j

/** Names the log category of failures that the client catches and only logs. */
object RunSafely
