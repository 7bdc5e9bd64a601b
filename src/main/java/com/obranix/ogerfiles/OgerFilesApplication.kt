package com.obranix.ogerfiles

import android.app.Application
import android.content.Context

import androidx.work.Configuration

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.obranix.ogerfiles.core.AppContainer
import com.obranix.ogerfiles.core.work.OgerFilesWorkerFactory

/**
 * Manual DI entry point. The [AppContainer] is created lazily on first use.
 */
class OgerFilesApplication : Application(), SingletonImageLoader.Factory, Configuration.Provider {
    /**
     * Application-scoped container: owns OkHttp, repositories, and the transfer scheduler.
     */
    val container: AppContainer by lazy { AppContainer(this) }

    /**
     * Coil otherwise builds its own client without the token interceptors, so image requests would
     * go out unauthenticated.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        // Route Coil's network fetches through the token-bearing OkHttp stack instead of letting
        // Coil build a tokenless client.
        ImageLoader
            .Builder(context)
            .components {
                // The lambda defers reading container.okHttp until Coil's first network fetch, so
                // creating the image loader does not build the container.
                add(OkHttpNetworkFetcherFactory(callFactory = { container.okHttp }), Uri::class)
            }.build()

    /**
     * A getter, so each read builds a new Configuration; the worker factory receives the
     * Application to reach the container.
     */
    override val workManagerConfiguration: Configuration
        get() =
            Configuration
                .Builder()
                .setWorkerFactory(OgerFilesWorkerFactory(this))
                .build()
}
