/*
 * Lets the user pick a language, then downloads content for it before moving on to HomeActivity.
 * LanguageFragment is shown first. A pick stores the language in mTmpLanguage and opens a
 * DownloadFragment for that language, whose result arrives in onUpdateExecuted. Only there is the
 * language made current, and the screen then finishes.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.ImageButton
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.fragments.LanguageFragment
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication
import com.dallatix.virtuallyyours.cms.UpdateStatus
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.support.LanguageManager

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils

class LanguageActivity : LamborghiniActivity(), DownloadFragment.IDownloadFragment {

    /**
     * Set in onLanguageClicked and read in onUpdateExecuted, so a language must have been picked
     * before an update result arrives.
     */
    private lateinit var mTmpLanguage: Language

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_language)
        this.openFragment(LanguageFragment.newInstance(), LanguageFragment::class.java.simpleName, false, false, false)

        this.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            this.finish()
        }

        val choose = this.getString(R.string.language_choose)
        val language = this.getString(R.string.language_thelanguage)
        // The label mixes two fonts. For example, with "Choose" and "language", characters 0 to 6
        // get the light face and characters 6 to 15, the joining space included, get the bold
        // face.
        var s = SpannableStringBuilder()
        s.append(choose).append(" ").append(language)
        var boldFont = CalligraphyTypefaceSpan(TypefaceUtils.load(this.assets, this.getString(R.string.RobotoBold)))
        s.setSpan(CalligraphyTypefaceSpan(TypefaceUtils.load(this.assets, this.getString(R.string.RobotoLight))), 0, choose.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(boldFont, choose.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.findViewById<TextView>(R.id.lblChooseLanguage).setText(s, TextView.BufferType.SPANNABLE)
    }

    override fun onLanguageClicked(language: Language) {
        // Language code "it" reports "Italiano"; any other code reports "Inglese".
        LamborghiniApplication.sendFirebaseEvent(if (language.code == "it") "Italiano" else "Inglese")
        mTmpLanguage = language
        this.openFragment(DownloadFragment.newInstance(mTmpLanguage), "DownloadFragment", false, false, false)
    }

    /**
     * Left empty, so the back key does nothing here and the close button is the way out.
     */
    override fun onBackPressed() {
    }

    override fun onUpdateExecuted(updateStatus: UpdateStatus) {
        // Any other status still leads to HomeActivity but keeps the language that was current
        // before.
        if (updateStatus == UpdateStatus.UPDATED || updateStatus == UpdateStatus.NOUPDATEAVAILABLE) {
            LanguageManager.getInstance().currentLanguage = mTmpLanguage
        }
        val homeActivity = Intent(this, HomeActivity::class.java)
        this.startActivity(homeActivity)
        // Finishing keeps this screen off the back stack behind HomeActivity.
        this.finish()
    }
}
