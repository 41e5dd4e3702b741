/*
 * Shows the privacy text from string resources in a WebView, wrapped in a style block that applies
 * a bundled font, and turns the header menu button into a close button.
 */
package com.dallatix.lamborghini.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.support.LamborghiniActivity

class PrivacyActivity : LamborghiniActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_privacy)
    }

    /**
     * Prepends the style and adds body tags only when they are missing, matched
     * case-insensitively. For "<p>Hi</p>", the result is the style, then "<body>", then the
     * paragraph, then "</body>".
     */
    fun getStyledFont(html: String) : String {
        var top = "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"fonts/Roboto-Regular.ttf\")}body {font-family: CustomFont;font-size: medium;}img{display: inline;height: auto;max-width: 100%;}</style>"
        var openBody = if (!html.toLowerCase().contains("<body>")) "<body>" else ""
        var closeBody = if (!html.toLowerCase().contains("</body")) "</body>" else ""
        return top + openBody + html + closeBody
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val privacy = this.getStyledFont(this.getString(R.string.privacy_text))
        val webView = this.findViewById<WebView>(R.id.webViewPrivacy)
        // The asset base URL lets the style's relative fonts/Roboto-Regular.ttf resolve inside the
        // app's assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", privacy, "text/html", "UTF-8", null)
        webView.settings.javaScriptEnabled = true

        this.findViewById<ImageButton>(R.id.btnMenu)!!.setImageResource(R.drawable.chiudi_bianco)
        this.findViewById<ImageButton>(R.id.btnAssistant)!!.visibility = View.GONE
    }

    override fun onMenuClicked() {
        this.finish()
    }
}
