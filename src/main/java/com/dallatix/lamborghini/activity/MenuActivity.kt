/*
 * Shows the app menu. The audio guide, AR and boutique entries open their screens only when
 * hasContent() is true; otherwise they open a DownloadFragment for the current language. Info,
 * language and privacy open directly. The entry that matches the calling_class extra is dimmed and
 * disabled, onResume marks the content-gated entries with a lock icon while content is missing,
 * and the header menu button becomes a close button.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication
import com.dallatix.virtuallyyours.core.support.LanguageManager

class MenuActivity : LamborghiniActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_menu)

        this.findViewById<TextView>(R.id.lblAudioGuide)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("AudioGuida")
            // hasContent() is checked on each click rather than once, so content that arrives
            // while the menu is open unlocks the entry at once.
            if (this.hasContent())
                this.startActivity(Intent(this, SheetActivity::class.java))
            else
                this.requestDownload()
        }
        this.findViewById<TextView>(R.id.lblAr)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("AR")
            if (this.hasContent())
                this.startActivity(Intent(this, ArActivity::class.java))
            else
                this.requestDownload()
        }
        this.findViewById<TextView>(R.id.lblBoutique)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("Boutique")
            if (this.hasContent())
                this.startActivity(Intent(this.context, BoutiqueActivity::class.java))
            else
                this.requestDownload()
        }

        // Unlike the gated entries, info and language open with no event and no content check.
        this.findViewById<TextView>(R.id.lblInfo)!!.setOnClickListener {
            this.startActivity(Intent(this.context, InfoActivity::class.java))
        }

        this.findViewById<TextView>(R.id.lblLanguage)!!.setOnClickListener {
            this.startActivity(Intent(this.context, LanguageActivity::class.java))
        }

        this.findViewById<TextView>(R.id.btnPrivacy)!!.setOnClickListener {
            LamborghiniApplication.sendFirebaseEvent("Privacy")
            this.startActivity(Intent(this.context, PrivacyActivity::class.java))
        }

        // Callers pass the simpleName of their own class, so the entry that would reopen the
        // current screen is set to half opacity and made unclickable. A missing extra gives null
        // and matches no branch.
        val callingClass = this.intent.getStringExtra("calling_class")
        if (callingClass == SheetActivity::class.java.simpleName) {
            // isClickable is set after the listeners because setOnClickListener makes a view
            // clickable again; doing it in the other order would re-enable the entry.
            this.findViewById<TextView>(R.id.lblAudioGuide).alpha = 0.5f
            this.findViewById<TextView>(R.id.lblAudioGuide).isClickable = false
        } else if (callingClass == ArActivity::class.java.simpleName) {
            this.findViewById<TextView>(R.id.lblAr).alpha = 0.5f
            this.findViewById<TextView>(R.id.lblAr).isClickable = false
        } else if (callingClass == BoutiqueActivity::class.java.simpleName) {
            this.findViewById<TextView>(R.id.lblBoutique).alpha = 0.5f
            this.findViewById<TextView>(R.id.lblBoutique).isClickable = false
        } else if (callingClass == InfoActivity::class.java.simpleName) {
            this.findViewById<TextView>(R.id.lblInfo).alpha = 0.5f
            this.findViewById<TextView>(R.id.lblInfo).isClickable = false
        } else if (callingClass == LanguageActivity::class.java.simpleName) {
            this.findViewById<TextView>(R.id.lblLanguage).alpha = 0.5f
            this.findViewById<TextView>(R.id.lblLanguage).isClickable = false
        }
    }

    /**
     * Downloads for LanguageManager's current language, whereas LanguageActivity downloads the
     * language just picked.
     */
    private fun requestDownload() {
        this.openFragment(DownloadFragment.newInstance(LanguageManager.getInstance().currentLanguage), "DownloadFragment", false, false, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the lock icon at the end of each label disappears once content
        // exists when the user returns from a download or another screen. Passing 0 as a drawable
        // id removes the icon.
        this.findViewById<TextView>(R.id.lblAudioGuide).setCompoundDrawablesWithIntrinsicBounds(0, 0, if (this.hasContent()) 0 else R.drawable.lucchetto, 0)
        this.findViewById<TextView>(R.id.lblAr).setCompoundDrawablesWithIntrinsicBounds(0, 0, if (this.hasContent()) 0 else R.drawable.lucchetto, 0)
        this.findViewById<TextView>(R.id.lblBoutique).setCompoundDrawablesWithIntrinsicBounds(0, 0, if (this.hasContent()) 0 else R.drawable.lucchetto, 0)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        this.findViewById<ImageButton>(R.id.btnMenu)!!.setImageResource(R.drawable.chiudi_bianco)
        this.findViewById<ImageButton>(R.id.btnAssistant)!!.visibility = View.GONE
    }

    override fun onMenuClicked() {
        this.finish()
    }
}
