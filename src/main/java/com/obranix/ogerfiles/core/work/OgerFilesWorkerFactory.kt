package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

import com.obranix.ogerfiles.OgerFilesApplication
import com.obranix.ogerfiles.core.emulation.CloudSaves
import com.obranix.ogerfiles.core.emulation.SaveUpload

// Routes WorkManager to the app's hand-built dependency container for OgerFiles' own workers, and
// defers to the default factory for anything else (system-internal workers resolve normally). Needed
// because WorkManager can't construct workers with constructor arguments unaided.
class OgerFilesWorkerFactory(private val application: OgerFilesApplication) : WorkerFactory() {
    /**
     * The class name is matched against the one WorkManager stored with the request, so renaming
     * or moving a worker leaves already-queued work unmatched here.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? {
        val container = application.container
        return when (workerClassName) {
            UploadWorker::class.java.name ->
                UploadWorker(appContext, workerParameters, container.files, container.transferLog)
            DownloadWorker::class.java.name ->
                DownloadWorker(appContext, workerParameters, container.files, container.transferLog)
            // TransferWorker needs nothing from the container.
            TransferWorker::class.java.name -> TransferWorker(appContext, workerParameters)
            // hasSession is run each time SaveUpload calls it, not once here. A null or blank
            // token counts as signed out.
            SaveUploadWorker::class.java.name ->
                SaveUploadWorker(
                    appContext,
                    workerParameters,
                    SaveUpload(
                        CloudSaves(container.okHttp, container.apiBaseUrl, container.json),
                        hasSession = { !container.tokenProvider.currentToken().isNullOrBlank() },
                    ),
                )
            else -> null // a system-internal worker — let the default factory handle it
        }
    }
}
