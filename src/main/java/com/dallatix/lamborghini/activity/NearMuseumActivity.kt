/*
 * Shows a screen whose button opens a maps search for a fixed pair of coordinates in whichever app
 * handles the URL. It records an event only when the screen was opened with the
 * IS_FROM_NOTIFICATION extra set.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication

class NearMuseumActivity : LamborghiniActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_nearmuseum)

        // Defaults to false, so a plain launch without the extra sends no event.
        val isFromNotification = this.intent.getBooleanExtra("IS_FROM_NOTIFICATION", false)
        if (isFromNotification) LamborghiniApplication.sendFirebaseEvent("Notifica Prossimità Visualizzata")

        this.findViewById<TextView>(R.id.btnTakeMeThere)!!.setOnClickListener {
            val url = "https://www.google.com/maps/search/?api=1&query=44.659167, 11.124972"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            this.startActivity(i)
        }
    }
}
