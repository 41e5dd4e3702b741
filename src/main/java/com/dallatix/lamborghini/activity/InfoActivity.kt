/*
 * Shows an information screen with three buttons. Each button first passes its own label to
 * sendFirebaseEvent and then leaves the screen: booking opens a link from string resources in
 * whichever app handles it, calling opens the dialer, and the map button starts MapsActivity.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication

class InfoActivity : LamborghiniActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_info)
        // The !! makes a missing button fail with a null pointer error at startup instead of
        // leaving it without a listener.
        this.findViewById<TextView>(R.id.btnBook)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("Prenota")
            val url = this.getString(R.string.information_booking_link)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        this.findViewById<TextView>(R.id.btnCall)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("Contattaci")
            // ACTION_DIAL only fills the dialer with the number, after the tel: scheme is
            // prefixed, and leaves placing the call to the user.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + this.getString(R.string.information_phone_number))
            startActivity(intent)
        }
        this.findViewById<TextView>(R.id.btnMap)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("Mappa")
            startActivity(Intent(this.context, MapsActivity::class.java))
        }
    }
}
