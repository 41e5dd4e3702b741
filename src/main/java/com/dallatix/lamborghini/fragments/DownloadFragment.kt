/*
 * Runs a content update check and download from a CMS and shows its progress, acting as the
 * listener that the handler calls back at each stage. onViewCreated builds a modal spinner and a
 * modal percentage dialog, restores and drops any backup left by an unfinished earlier update, and
 * then starts the check. The callbacks open and close those dialogs, ask the user to confirm sized
 * downloads or to retry, and pass the final status to the host found in onAttach.
 */
package com.dallatix.lamborghini.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.activity.InfoActivity
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.utilities.BaseActivity
import com.dallatix.utilities.BaseFragment
import com.dallatix.utilities.FileSystemUtilities
import com.dallatix.utilities.MessageDialog
import com.dallatix.utilities.PreferenceHelper
import com.dallatix.virtuallyyours.cms.BackupManager
import com.dallatix.virtuallyyours.cms.CmsHandlerListener
import com.dallatix.virtuallyyours.cms.CmsHandlerLocal
import com.dallatix.virtuallyyours.cms.UpdateStatus
import com.dallatix.virtuallyyours.core.models.Language

class DownloadFragment : BaseFragment(), CmsHandlerListener {
    companion object {
        const val TAG = "DownloadFragment"
        /** Setting that points the CMS base URL elsewhere (for example at a local CMS). */
        const val CMS_URL = "CMS_URL"

        /**
         * The language code travels in the arguments so it survives recreation of the fragment.
         */
        fun newInstance(language: Language) = DownloadFragment().apply {
            val args = Bundle()
            args.putString("language_code", language.code)
            arguments = args
        }
    }
    /**
     * Set in onViewCreated; dialog buttons and handler callbacks use it afterwards, so none of
     * them may run before the view exists.
     */
    private lateinit var cmsHandler: CmsHandlerLocal
    private var callback: IDownloadFragment? = null
    /**
     * Spinner shown around CMS requests and after a successful download; it is created in
     * onViewCreated, so each callback that uses it with !! relies on the view having been created
     * first.
     */
    private var mLoadingBar: Dialog? = null
    private var mProgressBarDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A null or non-implementing result from getTarget makes the cast throw during attach, so
        // callback is set on every attached instance.
        @Suppress("CAST_NEVER_SUCCEEDS")
        this.callback = getTarget(IDownloadFragment::class.java) as IDownloadFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments come from newInstance; a fragment created without them throws here.
        val bundle = arguments ?: throw NullPointerException()
        Language.QueryManager.getLanguage(bundle.getString("language_code"))

        // prepare loading dialog bar
        val lBuilder = AlertDialog.Builder(view.context)
        lBuilder.setView(R.layout.progress)
        this.mLoadingBar = lBuilder.create()
        // Back and outside taps cannot close it, so only the callbacks dismiss it.
        this.mLoadingBar!!.setCancelable(false)
        this.mLoadingBar!!.setCanceledOnTouchOutside(false)

        mProgressBarDialog =
            ProgressDialog(context, R.style.Progress)
        mProgressBarDialog?.apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setTitle(getString(R.string.downloading))
            progress = 0
            max = 100
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setProgressNumberFormat(null)
        }

        // A true flag means an update was marked started and never cleared; the backup is restored
        // and removed before the new check begins.
        if(AppPreference.getVirtuallyCmsUpdateStarted()) {
            // there was a previous cms update that crashed or was cancelled
            BackupManager.restoreBackup(view.context)
            // remove the backup in order to start a fresh download and not use the
            // previous one if something goes wrong
            BackupManager.removeBackup()
            // Cleared only after restore and removal, so a crash in between repeats the recovery
            // on the next start.
            AppPreference.setVirtuallyCmsUpdateStarted(false)
        }

        // The base URL comes from the CMS_URL setting and falls back to the built-in default
        // address, so getString never returns null here.
        this.cmsHandler = CmsHandlerLocal(
            view.context,
            PreferenceHelper.defaultPrefs(view.context).getString(CMS_URL, "https://cms.example/ncore/api/published/")!!,
            this
        )
        this.cmsHandler.checkForUpdate()
    }

    override fun onRequestStarted() {
        this.mLoadingBar!!.show()
    }

    override fun onRequestEnded() {
        this.mLoadingBar!!.dismiss()
    }

    override fun onUpdateAvailable(filesize: Long) {
        // A size of 0 starts the update with no prompt; any other size is shown in readable units
        // and waits for OK or Cancel.
        if (filesize == 0L) {
            this.cmsHandler.startUpdate()
        } else {
            AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(getString(R.string.contents_download_title))
                .setCancelable(false)
                .setMessage(
                    String.format(
                        getString(R.string.contents_download_body),
                        FileSystemUtilities.humanReadableByteCount(filesize, true)
                    )
                )
                .setPositiveButton(R.string.ok) { _, _ -> cmsHandler.startUpdate() }
                .setNegativeButton(R.string.cancel) { _, _ -> cmsHandler.skipUpdate() }
                .show()
        }
    }

    /**
     * Retry restarts the update and Cancel skips it; the dialog cannot be dismissed any other way.
     */
    override fun onLowDiskSpace() {
        val dialog = MessageDialog.newInstance(
            getString(R.string.warning),
            getString(R.string.no_space_available),
            getString(R.string.retry), getString(R.string.cancel),
            R.style.AlertDialogTheme
        )
        dialog.setCancelable(false)

        dialog.setTarget(object : MessageDialog.ErrorMessageDialogHandler {
            override fun onPositiveButtonClicked() {
                this@DownloadFragment.cmsHandler.startUpdate()
            }

            override fun onNegativeButtonClicked() {
                this@DownloadFragment.cmsHandler.skipUpdate()
            }
        })
        dialog.show(fragmentManager!!, "")
    }

    override fun onDownloadStarted() {
        this.mProgressBarDialog!!.show()
        // Reset on each start so a repeated download does not begin at the previous percentage.
        this.mProgressBarDialog!!.progress = 0
    }

    override fun onDownloadEnded(successfully: Boolean) {
        this.mProgressBarDialog!!.dismiss()
        // After a successful download the spinner stays up until onUpdateExecuted or onUpdateError
        // dismisses it.
        if(successfully) {
            this.mLoadingBar!!.show()
        }
    }

    override fun onDownloadPercentage(percentage: Int) {
        this.mProgressBarDialog!!.progress = percentage
    }

    override fun onUpdateError(errorDetail: String, isMandatory: Boolean) {
        Log.e(TAG, "onUpdateError: $errorDetail")
        // When detached the error is only logged, since the dialogs below need a context.
        if (this.context == null) return
        this.mLoadingBar!!.dismiss()
        // Mandatory errors block with a retry dialog; other errors only show a short toast.
        if (isMandatory) {
            val alertDialog: AlertDialog = AlertDialog.Builder(
                context!!, R.style.AlertDialogTheme
            ).create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(false)
            alertDialog.setTitle(R.string.download_needed_title)
            alertDialog.setMessage(context!!.getString(R.string.download_needed))
            alertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                context!!.getString(R.string.retry)
            ) { _, _ -> cmsHandler.checkForUpdate() }
            alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context!!.getString(R.string.cancel)
            ) { _, _ ->
                this.startActivity(
                    Intent(context, InfoActivity::class.java)
                )
            }
            alertDialog.show()
            // With both false, back and outside taps do not cancel the dialog, so the cancel
            // listener below runs only if the dialog is cancelled in code.
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            // The host activity must be a BaseActivity, or this cast throws.
            alertDialog.setOnCancelListener {
                (activity as BaseActivity)
                    .closeFragmentAtomic(this@DownloadFragment)
            }
        } else {
            Toast.makeText(context, R.string.error_toast_unable_to_check_updates, Toast.LENGTH_SHORT)
                .show()
        }

    }

    override fun onUpdateExecuted(updateStatus: UpdateStatus) {
        Log.i(TAG, "onUpdateExecuted")
        this.mLoadingBar!!.dismiss()
        // Dismisses the spinner left by a request or by onDownloadEnded, then passes the status to
        // the host.
        this.callback!!.onUpdateExecuted(updateStatus)
    }

    interface IDownloadFragment {
        fun onUpdateExecuted(updateStatus: UpdateStatus)
    }
}
