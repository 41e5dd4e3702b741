/*
 * Shows the assistant web page, loaded from a string resource with JavaScript enabled, and
 * repurposes the shared header so the menu button closes the activity and the assistant button is
 * hidden.
 */
package com.dallatix.lamborghini.activity

import android.os.Bundle
import android.view.View

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.support.LamborghiniActivity

import kotlinx.android.synthetic.main.activity_assistant.*

class AssistantActivity : LamborghiniActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistant)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        webView.loadUrl(getString(R.string.assistant_url))
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        btnMenu.setImageResource(R.drawable.chiudi_bianco)
        btnAssistant.visibility = View.GONE
    }

    override fun onMenuClicked() {
        finish()
    }
}
