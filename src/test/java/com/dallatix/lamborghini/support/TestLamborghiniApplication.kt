package com.dallatix.lamborghini.support

import org.robolectric.Shadows.shadowOf

/**
 * Picked by Robolectric for LamborghiniApplication: the host has no Play Store, so ARCore's install
 * service cannot be bound (as on a device without it) instead of answering with a null binder.
 */
class TestLamborghiniApplication : LamborghiniApplication() {
    override fun onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")
        super.onCreate()
    }
}
