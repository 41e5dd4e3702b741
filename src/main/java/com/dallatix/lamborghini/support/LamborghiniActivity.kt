/*
 * Base activity that applies the current language and fonts to every screen and wires the shared
 * menu, assistant and home buttons. attachBaseContext runs before onCreate, and onPostCreate
 * attaches the button handlers after the subclass has set its layout. Every startActivity and
 * finish call gets a right slide transition, which a later overridePendingTransition call
 * replaces. Returning to HomeActivity clears the task, either from the home button or after an
 * update finishes.
 */
package com.dallatix.lamborghini.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.activity.AssistantActivity
import com.dallatix.lamborghini.activity.HomeActivity
import com.dallatix.lamborghini.activity.MenuActivity
import com.dallatix.lamborghini.activity.PermissionActivity
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.fragments.LanguageFragment
import com.dallatix.utilities.LocaleHelper
import com.dallatix.utilities.NetworkUtilities
import com.dallatix.virtuallyyours.cms.UpdateStatus
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.support.LanguageManager
import com.google.firebase.analytics.FirebaseAnalytics
import io.github.inflationx.viewpump.ViewPumpContextWrapper

open class LamborghiniActivity : PermissionActivity(), LanguageFragment.ILanguageListener, DownloadFragment.IDownloadFragment {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LamborghiniApplication.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val ibMenuButton = findViewById<ImageButton>(R.id.btnMenu)
        // findViewById returns null when a layout lacks one of these buttons, so the safe calls
        // leave that button unwired instead of failing.
        ibMenuButton?.setOnClickListener { onMenuClicked() }
        val ibAssistantButton = findViewById<ImageButton>(R.id.btnAssistant)
        ibAssistantButton?.setOnClickListener { onAssistantClicked() }
        val ibHomeButton = findViewById<ImageView>(R.id.btnHome)
        ibHomeButton?.setOnClickListener { onHomeClicked() }

    }

    open fun onMenuClicked() {
        LamborghiniApplication.sendFirebaseEvent("Menù")
        val intent = Intent(getContext(), MenuActivity::class.java)
        intent.putExtra("calling_class", this.javaClass.simpleName)
        startActivity(intent)
        // Called after startActivity, so this left slide replaces the right slide that the
        // startActivity override has just set.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    open fun onAssistantClicked() {
        LamborghiniApplication.sendFirebaseEvent("Chatbot")
        if (NetworkUtilities.isNetworkConnected(getContext())) {
            val intent = Intent(getContext(), AssistantActivity::class.java)
            startActivity(intent)
        } else {
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show()
        }
    }

    open fun onHomeClicked() {
        // The tap is ignored until a last update is stored for the current language.
        if (!hasContent()) return

        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so HomeActivity becomes its
        // only activity.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()

    }

    override fun attachBaseContext(newBase: Context) {
        val langCode = LanguageManager.getInstance().currentLanguage.code
        // The locale wrapper goes inside the ViewPump wrapper, so inflated views get both the
        // current language and the font interception. This runs before onCreate, so
        // LanguageManager must already have a current language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.wrap(newBase, langCode)))
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        // Back navigation is disabled
    }

    override fun onLanguageClicked(language: Language) {

    }

    fun hasContent(): Boolean {
        val lastUpdate = PathListJson.getLastUpdate(getContext(), LanguageManager.getInstance().currentLanguage.code)
        if (lastUpdate == null || lastUpdate.isEmpty()) {
            return false
        } else {
            return true
        }
    }

    override fun onUpdateExecuted(updateStatus: UpdateStatus) {
        // Reloads the current language by its code. The !! throws if no language with that code is
        // found, and the value of updateStatus is never read.
        LanguageManager.getInstance().currentLanguage = Language.QueryManager.getLanguage(LanguageManager.getInstance().currentLanguage.code)!!
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
        // Called after finish, so the fade replaces the slide that the finish override sets.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
