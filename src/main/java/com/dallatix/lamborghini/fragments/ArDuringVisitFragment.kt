/*
 * Shows a start button that hands control to the host only when the device supports ARCore and the
 * ARCore services report installed; otherwise an unsupported-device toast appears. The host is
 * found in onAttach through getTarget and is told of the click through the listener interface, so
 * the fragment must be attached before any click reaches it.
 */
package com.dallatix.lamborghini.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.dallatix.lamborghini.R
import com.dallatix.utilities.ARCoreSupport
import com.dallatix.utilities.BaseFragment
import com.google.ar.core.ArCoreApk

class ArDuringVisitFragment : BaseFragment() {
    private var callback: IArDuringVisitListener? = null

    companion object {
        fun newInstance() = ArDuringVisitFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.fragment_visit_ar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        val arCoreSupport = ARCoreSupport(ctx)

        val startArButton = requireView().findViewById<Button>(R.id.btnStartAr)
        startArButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Support is checked again on each click, and any install status other than
                // INSTALLED ends the click without a callback.
                if(arCoreSupport.isArSupported() == ARCoreSupport.ARSUPPORT.SUPPORTED) {
                    if (arCoreSupport.requestARCorePlayServicesInstall(requireActivity()) == ArCoreApk.InstallStatus.INSTALLED) {
                        callback?.onStartArClicked()
                    }
                } else {
                    Toast.makeText(context, getString(R.string.device_not_supported), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A null or non-implementing result from getTarget makes the cast throw during attach.
        @Suppress("CAST_NEVER_SUCCEEDS")
        this.callback = getTarget(IArDuringVisitListener::class.java) as IArDuringVisitListener
    }

    /**
     * Implemented by the host that moves on into AR once both checks pass.
     */
    interface IArDuringVisitListener {
        fun onStartArClicked()
    }
}
