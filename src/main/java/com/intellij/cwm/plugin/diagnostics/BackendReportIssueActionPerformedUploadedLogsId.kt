/*
 * Callable wrapper that uploads one collected log file through LogUploader and returns the String
 * that uploadFile gives back.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.ide.logsUploader.LogUploader
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class BackendReportIssueActionPerformedUploadedLogsId(private val file: File) {

  suspend operator fun invoke(scope: CoroutineScope) : String =
    LogUploader.uploadFile(file.toPath())

}
