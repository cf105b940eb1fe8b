/*
 * Hosts the app's Flutter engine and the bridge on it. configureFlutterEngine creates an
 * AudioBridge once the engine is ready, and cleanUpFlutterEngine disposes it before the engine
 * goes. onResume and onPause keep the companion's currentActivity pointing at whichever instance
 * is in the foreground.
 */
package com.peltato.mobile

import android.app.Activity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's Flutter activity. It joins AudioBridge to the engine, so that both platform channels
 * answer, and keeps currentActivity for makeCall.
 */
class MainActivity : FlutterActivity() {

    companion object {
        /** This activity while it is resumed; null otherwise. */
        var currentActivity: Activity? = null
            private set
    }

    private var audioBridge: AudioBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // requestDefaultDialer starts the role prompt for a result, so the bridge gets the Activity.
        audioBridge = AudioBridge(this, flutterEngine)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        audioBridge?.dispose()
        audioBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onResume() {
        super.onResume()
        currentActivity = this
    }

    override fun onPause() {
        // Cleared only while it still points at this instance, so pausing one MainActivity never
        // drops another that has already been resumed.
        if (currentActivity === this) currentActivity = null
        super.onPause()
    }
}
