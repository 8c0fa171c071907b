// Stand-in for the IntelliJ Platform's external annotator and annotation holder: the host runs the three
// steps and reads the annotations that the holder kept. Not the real platform.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfoType? = null
    open fun doAnnotate(collectedInfo: InitialInfoType): AnnotationResultType? = null
    open fun apply(file: PsiFile, annotationResult: AnnotationResultType, holder: AnnotationHolder) {}
}

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val ERROR = HighlightSeverity("ERROR")
        @JvmField val WARNING = HighlightSeverity("WARNING")
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING")
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
    }
}

class Annotation(val severity: HighlightSeverity, val message: String, val range: TextRange, val fixes: List<IntentionAction>)

class AnnotationHolder {
    val annotations = mutableListOf<Annotation>()

    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)

    inner class AnnotationBuilder internal constructor(private val severity: HighlightSeverity, private val message: String) {
        // Without a call to range, the annotation here covers the empty range at offset 0, where
        // the platform uses the range of the element being annotated.
        private var range = TextRange(0, 0)
        private val fixes = mutableListOf<IntentionAction>()
        fun range(range: TextRange) = apply { this.range = range }
        fun withFix(fix: IntentionAction) = apply { fixes += fix }
        fun create() { annotations += Annotation(severity, message, range, fixes) }
    }
}
