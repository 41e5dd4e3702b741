package kotlinx.android.synthetic.main.activity_assistant

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageButton
import com.dallatix.lamborghini.R

// Hand-written view accessors for layout/activity_assistant.xml (the synthetic plugin no longer runs).
val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
val Activity.btnMenu: ImageButton get() = findViewById<ImageButton>(R.id.btnMenu)!!
val Activity.btnAssistant: ImageButton get() = findViewById<ImageButton>(R.id.btnAssistant)!!
