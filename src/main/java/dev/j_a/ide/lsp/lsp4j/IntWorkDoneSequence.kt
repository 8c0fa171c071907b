package dev.j_a.ide.lsp.lsp4j

/** The sequence of the client's own work-done progress tokens; the client does not start progress of its own yet. */
class IntWorkDoneSequence
