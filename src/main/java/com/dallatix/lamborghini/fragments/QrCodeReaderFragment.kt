/*
 * Wraps a QRCodeReaderView that scans with the back camera and hands each decoded text to a host
 * implementing IQrCodeReaderListener, which onAttach finds through getTarget. The camera follows
 * the fragment lifecycle, starting in onResume and stopping in onPause, and it also stops after
 * each successful read. start and stop let the host restart or halt scanning, and all of these
 * need the view to exist, because requireView throws otherwise.
 */
package com.dallatix.lamborghini.fragments

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.dallatix.lamborghini.R
import com.dallatix.utilities.BaseFragment

class QrCodeReaderFragment : BaseFragment(), QRCodeReaderView.OnQRCodeReadListener {

    interface IQrCodeReaderListener {
        fun onCodeDetected(code : String)
    }

    private var callback: IQrCodeReaderListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_qrcode_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Decoding, autofocus, torch and camera choice are set here once per view; onResume then
        // starts the camera.
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).setOnQRCodeReadListener(this)
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).setQRDecodingEnabled(true)
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).setAutofocusInterval(2000L); // Set autofocus interval to 2s
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).setTorchEnabled(false); // Set torch enabled/disabled
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).setBackCamera(); // Use the back camera by default
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        callback = getTarget(IQrCodeReaderListener::class.java) as IQrCodeReaderListener
    }

    override fun onQRCodeRead(text: String, points: Array<out PointF>) {
        // The camera is stopped before the callback, so no further reads arrive until start() or
        // the next onResume.
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).stopCamera()
        callback?.onCodeDetected(text);
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).startCamera()
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).stopCamera()
    }

    /**
     * Call only between onViewCreated and onDestroyView, since requireView throws
     * IllegalStateException outside that span.
     */
    fun start() {
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).startCamera()
    }

    fun stop() {
        requireView().findViewById<QRCodeReaderView>(R.id.qrCodeReaderView).stopCamera()
    }

    companion object {
        fun newInstance(): QrCodeReaderFragment = QrCodeReaderFragment()
    }
}
