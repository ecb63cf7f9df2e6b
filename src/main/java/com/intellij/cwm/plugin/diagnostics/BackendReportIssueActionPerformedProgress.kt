package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class BackendReportIssueActionPerformedProgress(private val project: Project) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Collects the backend logs and uploads them under progress with the default size
    scope.reportProgress {
      val file = coroutineScope { BackendReportIssueActionPerformedFile(project)(this) } ?: return@reportProgress
      coroutineScope { BackendReportIssueActionPerformedUploadedLogsId(file)(this) }
    }
  }

}
