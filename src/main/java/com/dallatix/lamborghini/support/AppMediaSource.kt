/*
 * Builds ExoPlayer media sources for URIs and resolves paths under the app contents directory.
 * Each source uses a data source factory built from the application context, with a user agent
 * derived from the package name. Paths are taken from the VirtuallyYoursConfigurator singleton.
 */
package com.dallatix.lamborghini.support

import android.net.Uri
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File

object AppMediaSource {

    fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(
            LamborghiniApplication.applicationContext(),
            Util.getUserAgent(
                LamborghiniApplication.applicationContext(),
                LamborghiniApplication.applicationContext().packageName
            )
        )
        return ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    /**
     * The !! throws a NullPointerException if the singleton's configurator has not been set when
     * this runs.
     */
    private fun getDataDir(): String {
        return VirtuallyYoursConfigurator.getInstance()
                .configurator!!.appContentsPath.path
    }

    fun appendDataDir(path: String) : String =
        File(getDataDir(),path).path
}
