package com.dallatix.lamborghini.activity

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.dallatix.lamborghini.support.IUnityCom
import com.unity3d.player.UnityPlayer

/**
 * Hosts the Unity player full screen and passes the activity lifecycle on to it.
 */
class UnityLoaderActivity : Activity(), IUnityCom {

    private lateinit var unityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unityPlayer = UnityPlayer(this)
        setContentView(unityPlayer)
        unityPlayer.requestFocus()
        // Posted, so it runs once the player view has been laid out and shown.
        unityPlayer.post { onReady() }
    }

    override fun onReady() {
        Log.d(TAG, "Unity player ready")
    }

    override fun onExit() {
        finish()
    }

    override fun sendMessage(gameObject: String, functionName: String, message: String) {
        UnityPlayer.UnitySendMessage(gameObject, functionName, message)
    }

    override fun onResume() {
        super.onResume()
        unityPlayer.resume()
    }

    override fun onPause() {
        super.onPause()
        unityPlayer.pause()
    }

    override fun onDestroy() {
        unityPlayer.quit()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "UnityLoaderActivity"
    }
}
