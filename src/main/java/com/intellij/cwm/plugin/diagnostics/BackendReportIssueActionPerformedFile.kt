/*
 * Callable wrapper that collects a project's logs into one file, or null, in which case the
 * progress caller skips the upload.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class BackendReportIssueActionPerformedFile(private val project: Project) {

  suspend operator fun invoke(scope: CoroutineScope) : File? =
    CWMBackendCollectZippedLogsWithRemoteAction().collectLogs(project, true)

}
