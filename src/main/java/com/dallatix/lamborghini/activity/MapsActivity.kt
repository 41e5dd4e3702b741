/*
 * Hosts MapFragment and turns the header's menu button into a close button: its icon is swapped,
 * the assistant button is hidden, and a menu click finishes the activity.
 */
package com.dallatix.lamborghini.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.fragments.MapFragment
import com.dallatix.lamborghini.support.LamborghiniActivity

class MapsActivity : LamborghiniActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_map)
        this.openFragment(MapFragment.newInstance(), MapFragment::class.java.simpleName, false, false, false)
        this.findViewById<ImageButton>(R.id.btnMenu)!!.setImageResource(R.drawable.chiudi_bianco)
        this.findViewById<ImageButton>(R.id.btnAssistant)!!.visibility = View.GONE
    }

    override fun onMenuClicked() {
        this.finish()
    }
}
