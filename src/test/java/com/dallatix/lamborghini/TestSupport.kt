package com.dallatix.lamborghini

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cmsserver.CmsServer
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.utilities.PreferenceHelper
import com.dallatix.virtuallyyours.cms.CmsHandlerListener
import com.dallatix.virtuallyyours.cms.CmsHandlerLocal
import com.dallatix.virtuallyyours.cms.UpdateStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the tests: the CMS stand-in, waiting on the main looper, reading screens. */
object TestSupport {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Starts the CMS stand-in on loopback and points the app's CMS_URL setting at it. */
    fun startCms(): CmsServer {
        val server = CmsServer(File("stubs/cmsserver/content"))
        PreferenceHelper.defaultPrefs(app).edit().putString(DownloadFragment.CMS_URL, server.start()).commit()
        return server
    }

    /** Runs the main looper until [done] holds (network answers arrive there). */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** One check through the app's CMS handler at [url], taking any update offered: the size offered and the outcome. */
    fun update(url: String): Pair<Long?, UpdateStatus> {
        var offered: Long? = null
        var status: UpdateStatus? = null
        lateinit var handler: CmsHandlerLocal
        handler = CmsHandlerLocal(app, url, object : CmsHandlerListener {
            override fun onRequestStarted() {}
            override fun onRequestEnded() {}
            override fun onUpdateAvailable(size: Long) {
                offered = size
                handler.startUpdate()
            }
            override fun onUpdateError(errorDetail: String, isMandatory: Boolean) = error(errorDetail)
            override fun onUpdateExecuted(updateStatus: UpdateStatus) { status = updateStatus }
            override fun onDownloadStarted() {}
            override fun onDownloadPercentage(percentage: Int) {}
            override fun onDownloadEnded(successfully: Boolean) {}
            override fun onLowDiskSpace() = error("low disk space")
        })
        handler.checkForUpdate()
        waitFor { status != null }
        return Pair(offered, status!!)
    }

    /** Downloads every language's content from the CMS stand-in. */
    fun downloadContent(server: CmsServer) = assertEquals(UpdateStatus.UPDATED, update(server.baseUrl).second)

    /** Waits until [activity] starts [target] (other starts, such as permission requests, are passed over). */
    fun waitForStart(activity: Activity, target: Class<*>): Intent {
        var started: Intent? = null
        waitFor {
            started = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == target.name }
            started != null
        }
        return started!!
    }

    /** Waits for the newest dialog to be an AlertDialog with buttons (not the loading one). */
    fun waitForButtonDialog(): AlertDialog {
        waitFor {
            val dialog = ShadowDialog.getLatestDialog()
            dialog is AlertDialog && dialog.isShowing &&
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility == View.VISIBLE
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The texts a view tree shows, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
