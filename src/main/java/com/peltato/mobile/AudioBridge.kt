/*
 * Bridges a Flutter engine to Android call handling: Dart invokes call control, audio,
 * default-dialer and vendor settings actions over a method channel, and receives call lifecycle
 * events over an event channel. Call events come from two sources, outside callers of the notify
 * methods and a telephony state listener, and both go through the same main-thread posts and
 * volatile guard flags, so each event goes out once per call cycle. Events raised before Dart
 * listens are queued and flushed in order when a listener attaches. Outbound dialing resolves a
 * phone account and tries an ACTION_CALL intent before falling back to TelecomManager.placeCall.
 */
package com.peltato.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Method

/**
 * Platform channel bridge for call control (answer, reject, hangup) and audio routing.
 *
 * Call event detection uses two layers:
 *  1. CallService (InCallService).
 *  2. Telephony listener (PhoneStateListener on API ≤ 30, TelephonyCallback on API ≥ 31) —
 *     a second detection path for when InCallService is not bound.
 *     Requires READ_PHONE_STATE.
 *
 * Event emission is guarded by per-call volatile flags so that the same call
 * event is not emitted twice from both layers.
 */
class AudioBridge(private val context: Context, flutterEngine: FlutterEngine) {

    /**
     * Holds the two channel names, which must match the names the Dart side opens, and the
     * process-wide reference to the live bridge.
     */
    companion object {
        private const val TAG = "PeltaTo_AudioBridge"
        private const val CALL_CONTROL_CHANNEL = "com.peltato/call_control"
        private const val CALL_EVENTS_CHANNEL = "com.peltato/call_events"

        /**
         * Points at the most recently constructed bridge; only this class can assign it, and
         * dispose clears it only while it still refers to the bridge being disposed.
         */
        var instance: AudioBridge? = null
            private set
    }

    /**
     * Used for microphone mute and the wired headset query; notifyCallEnded also writes the mute
     * state back to false.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Every notify method posts its work here, so guard checks, flag updates and sink or buffer
     * access run one after another on the main looper instead of racing across threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until Dart starts listening and again after it cancels; while it is null, events are
     * appended to pendingCallEvents instead of being sent.
     */
    private var callEventSink: EventChannel.EventSink? = null
    /**
     * FIFO buffer with no size limit; emitCallEvent and the direct event senders append to it, and
     * onListen drains it from the front.
     */
    private val pendingCallEvents = ArrayDeque<Map<String, Any?>>()

    // One-flag-per-call-cycle guards. Reset to false when the complementary event fires,
    // allowing the next call cycle to emit its own events.
    @Volatile private var incomingCallEmitted = false
    /**
     * Set only by notifyCallAnswered and cleared only by notifyCallEnded, so a second answered
     * report in the same cycle, from either detection layer, is dropped.
     */
    @Volatile private var callAnsweredEmitted = false
    @Volatile private var callEndedEmitted = false

    // Last telephony call state — used to detect state transitions.
    @Volatile private var lastTelephonyCallState = TelephonyManager.CALL_STATE_IDLE

    // Keeps the legacy listener registered on API ≤ 30 referenced.
    @Suppress("DEPRECATION")
    private var legacyPhoneStateListener: PhoneStateListener? = null

    // Keeps the callback registered on API ≥ 31, so dispose can unregister it.
    private var telephonyCallback: TelephonyCallback? = null

    // Tracks whether we've already registered the phone-state listener.
    @Volatile private var phoneStateRegistered = false

    /**
     * Assigns instance before registering channels, so other components see the bridge as soon as
     * it exists. Phone state detection may return without registering if READ_PHONE_STATE is
     * missing; Dart can retry it later through retryPhoneStateDetection.
     */
    init {
        instance = this
        setupCallControlChannel(flutterEngine)
        setupCallEventsChannel(flutterEngine)
        setupPhoneStateDetection()
    }

    /**
     * Called when an outbound (non-gateway) call is answered.
     */
    fun notifyOutboundCallAnswered() {
        // Shares the call_answered guard with the inbound path, so an outbound answer also counts
        // as the single answer for the current cycle.
        notifyCallAnswered()
    }

    /**
     * @param caller real caller number/name. Pass null when not yet known.
     *               When the real caller arrives later, call upgradeIncomingCallCaller().
     */
    fun notifyIncomingCall(caller: String?) {
        // The guard is checked inside the post rather than before it. Example: InCallService and
        // the 300 ms telephony fallback both call this for one ring; the first post sets the flag,
        // and the second post sees it and returns without emitting.
        mainHandler.post {
            if (incomingCallEmitted) {
                Log.d(TAG, "notifyIncomingCall: already emitted for this call — skipping")
                return@post
            }
            // Clearing the ended guard here lets this ring's call_ended go out even though the
            // previous call's call_ended left that guard set.
            incomingCallEmitted = true
            callEndedEmitted = false
            Log.i(TAG, "notifyIncomingCall: emitting incoming_call caller=${caller ?: "Unknown"}")
            // With a null caller, emitCallEvent leaves the "caller" key out of the payload
            // entirely rather than sending a placeholder string.
            emitCallEvent("incoming_call", caller = caller)
        }
    }

    /**
     * Called when the real caller becomes known after incoming_call was emitted.
     *
     * Emits a special `incoming_call_upgrade` event so Dart can patch its record.
     */
    fun upgradeIncomingCallCaller(caller: String) {
        // The upgrade event itself goes out every time this runs; the flag check only decides
        // whether the cycle flags also need arming.
        mainHandler.post {
            if (!incomingCallEmitted) {
                // No prior incoming_call was emitted — mark this call cycle as having one
                Log.d(TAG, "upgradeIncomingCallCaller: nothing to upgrade — emitting fresh")
                // Arming the incoming guard here means a telephony RINGING fallback that fires
                // afterwards skips its own incoming_call, so Dart may see only the upgrade event
                // for this call.
                incomingCallEmitted = true
                callEndedEmitted = false
            }
            Log.i(TAG, "upgradeIncomingCallCaller: pushing real caller '$caller'")
            val event = mapOf("event" to "incoming_call_upgrade", "caller" to caller)
            // Builds its own payload instead of using emitCallEvent, but buffers into the same
            // queue, so its order relative to other events is kept while no listener is attached.
            callEventSink?.success(event) ?: run {
                pendingCallEvents.addLast(event)
            }
        }
    }

    /**
     * Called when an outbound dial fails.
     * Streams a "dial_failed" event with the reason to Dart.
     */
    fun notifyDialFailed(reason: String) {
        // Has no guard and touches no cycle flags, so every failed dial produces its own
        // dial_failed event.
        mainHandler.post {
            Log.i(TAG, "notifyDialFailed: reason='$reason'")
            val event = mapOf("event" to "dial_failed", "reason" to reason)
            callEventSink?.success(event) ?: run {
                pendingCallEvents.addLast(event)
            }
        }
    }

    /**
     * Reports a call that was missed while another call was in progress; it leaves the cycle flags
     * alone so the primary call's events are unaffected, and a null caller becomes the literal
     * "Unknown" here, unlike incoming_call.
     */
    fun notifySecondaryCallMissed(caller: String?) {
        mainHandler.post {
            Log.i(TAG, "notifySecondaryCallMissed: caller=${caller ?: "Unknown"}")
            val event = mapOf("event" to "secondary_call_missed", "caller" to (caller ?: "Unknown"))
            callEventSink?.success(event) ?: run {
                pendingCallEvents.addLast(event)
            }
        }
    }

    /**
     * Emits call_answered once per call cycle and re-arms the incoming_call guard.
     */
    fun notifyCallAnswered() {
        // Example cycle: incoming sets incoming=true and ended=false; answered sets answered=true
        // and clears incoming; ended sets ended=true and clears incoming and answered, ready for
        // the next call.
        mainHandler.post {
            if (callAnsweredEmitted) {
                Log.d(TAG, "notifyCallAnswered: already emitted for this call — skipping")
                return@post
            }
            // Clearing the incoming guard lets a later ring emit incoming_call again. Clearing the
            // ended guard opens the cycle for an outbound call, which has no incoming_call, so its
            // call_ended goes out once even though the previous call's was.
            callAnsweredEmitted = true
            incomingCallEmitted = false
            callEndedEmitted = false
            Log.i(TAG, "notifyCallAnswered: emitting call_answered")
            emitCallEvent("call_answered")
        }
    }

    /**
     * Emits call_ended once per call cycle and resets the incoming/answered flags
     * so the next call cycle can emit events again.
     */
    fun notifyCallEnded() {
        // A second ended report from the other detection layer finds callEndedEmitted still true
        // and is dropped, since only a new incoming or answered event clears it.
        mainHandler.post {
            if (callEndedEmitted) {
                Log.d(TAG, "notifyCallEnded: already emitted for this call — skipping")
                return@post
            }
            // Clears incoming and answered, but this guard stays set. It is cleared only by
            // notifyIncomingCall, upgradeIncomingCallCaller or notifyCallAnswered.
            callEndedEmitted = true
            incomingCallEmitted = false
            callAnsweredEmitted = false

            // Unmute the microphone once the call is over.
            try { audioManager.isMicrophoneMute = false } catch (e: Exception) {}

            Log.i(TAG, "notifyCallEnded: emitting call_ended")
            // Emitted after the unmute attempt, which swallows any exception, so a failure to
            // unmute never blocks call_ended.
            emitCallEvent("call_ended")
        }
    }

    /**
     * Each branch replies on the MethodChannel.Result exactly once; makeCall may reply later, from
     * a delayed main-thread task, instead of before the handler returns.
     */
    private fun setupCallControlChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CALL_CONTROL_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "answerCall" -> {
                        // Prefer InCallService path, fall back to TelecomManager.
                        val service = CallService.instance
                        // Tries InCallService first, then TelecomManager.acceptRingingCall; only
                        // when both are unavailable does Dart receive a NO_SERVICE error.
                        when {
                            service != null -> {
                                service.answerCall()
                                result.success(true)
                            }
                            tryAnswerWithTelecomManager() -> {
                                result.success(true)
                            }
                            else -> {
                                result.error("NO_SERVICE", "Cannot answer: InCallService not bound and TelecomManager failed", null)
                            }
                        }
                    }
                    "rejectCall" -> {
                        // Route through InCallService when bound.
                        val service = CallService.instance
                        // Unlike answerCall, a failed fallback here yields success(false) rather
                        // than an error, so Dart has to check the boolean.
                        if (service != null) {
                            service.rejectCall()
                            result.success(true)
                        } else {
                            // Fallback when InCallService is not bound.
                            result.success(tryEndCallWithTelecomManager())
                        }
                    }
                    "hangupCall" -> {
                        // Uses the same endCall fallback as rejectCall, so without a bound
                        // InCallService a reject and a hangup have the same effect.
                        val service = CallService.instance
                        if (service != null) {
                            service.hangupCall()
                            result.success(true)
                        } else {
                            result.success(tryEndCallWithTelecomManager())
                        }
                    }
                    "setMicrophoneMute" -> {
                        // A missing or non-boolean "muted" argument is treated as false, which
                        // unmutes the microphone.
                        val mute = call.argument<Boolean>("muted") ?: false
                        try {
                            audioManager.isMicrophoneMute = mute
                            Log.d(TAG, "setMicrophoneMute=$mute")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "setMicrophoneMute failed", e)
                            result.error("MUTE_FAILED", e.message, null)
                        }
                    }
                    "isWiredHeadsetConnected" -> {
                        result.success(audioManager.isWiredHeadsetOn)
                    }
                    "isDefaultDialer" -> {
                        result.success(isCurrentDefaultDialer())
                    }
                    "requestDefaultDialer" -> {
                        result.success(requestDefaultDialerRole())
                    }
                    "makeCall" -> {
                        // A missing number becomes an empty string, so it is rejected by the blank
                        // check below with NO_NUMBER.
                        val phoneNumber = call.argument<String>("phoneNumber") ?: ""
                        Log.i(TAG, "makeCall ENTER number='$phoneNumber'")
                        if (phoneNumber.isBlank()) {
                            Log.w(TAG, "makeCall: empty number")
                            result.error("NO_NUMBER", "Phone number required", null)
                            return@setMethodCallHandler
                        }

                        // Only CALL_PHONE gates dialing; the default dialer and activity values
                        // computed next are logged and not used to block the call.
                        val hasCallPermission = ActivityCompat.checkSelfPermission(
                            context, Manifest.permission.CALL_PHONE
                        ) == PackageManager.PERMISSION_GRANTED

                        val isDialer = isCurrentDefaultDialer()
                        val activity = MainActivity.currentActivity
                        Log.i(TAG, "makeCall: CALL_PHONE=$hasCallPermission, isDefaultDialer=$isDialer, hasActivity=${activity != null}")

                        if (!hasCallPermission) {
                            result.error("NO_PERMISSION", "CALL_PHONE permission not granted", null)
                            return@setMethodCallHandler
                        }

                        // Uri.fromParts stores the number as the scheme-specific part and escapes
                        // characters such as '#' instead of treating them as URI syntax.
                        val callUri = Uri.fromParts("tel", phoneNumber, null)
                        // A resumed Activity can start ACTION_CALL directly, so placeCallNow is
                        // told not to add FLAG_ACTIVITY_NEW_TASK.
                        if (activity != null) {
                            placeCallNow(activity, callUri, true, result)
                            return@setMethodCallHandler
                        }

                        // No resumed Activity: bring the app's MainActivity to the front
                        // (NEW_TASK | REORDER_TO_FRONT), then dial after a short delay.
                        Log.i(TAG, "makeCall: no resumed Activity — bringing MainActivity to front before dialing")
                        // Failure to bring the app forward is only logged; the delayed dial below
                        // still runs in either case.
                        try {
                            val launchIntent = context.packageManager
                                .getLaunchIntentForPackage(context.packageName)
                            if (launchIntent != null) {
                                launchIntent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                )
                                context.startActivity(launchIntent)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Could not bring MainActivity to front: ${e.message}")
                        }

                        // After 350 ms the current Activity is read again; if the app has resumed
                        // by then it dials from that Activity, otherwise it dials from the
                        // bridge's own context with FLAG_ACTIVITY_NEW_TASK.
                        mainHandler.postDelayed({
                            val resumedActivity = MainActivity.currentActivity
                            if (resumedActivity != null) {
                                placeCallNow(resumedActivity, callUri, true, result)
                                return@postDelayed
                            }
                            Log.w(TAG, "MainActivity still not resumed — falling back to context.startActivity")
                            placeCallNow(context, callUri, false, result)
                        }, 350L)

                        // Returns without replying; the delayed task above owns the Result and
                        // answers it through placeCallNow.
                        return@setMethodCallHandler
                    }
                    "retryPhoneStateDetection" -> {
                        // Retries the telephony-based detection path that may have been
                        // skipped at init (e.g. READ_PHONE_STATE not yet granted).
                        setupPhoneStateDetection()
                        // Reports true if detection is registered now or was registered earlier,
                        // and false if READ_PHONE_STATE is still missing or the TELEPHONY_SERVICE
                        // lookup threw.
                        result.success(phoneStateRegistered)
                    }
                    "openAppPermissionsSettings" -> {
                        // The detected vendor id picks a vendor helper; ids without one, such as
                        // the Samsung or stock entries, map to false and go straight to the
                        // generic screen.
                        val opened = when (getDeviceOemInfo()["id"] as? String) {
                            "miui" -> openMiuiPermissionEditor()
                            "coloros" -> openColorOsPermissions()
                            "funtouch" -> openVivoPermissions()
                            "emui" -> openHuaweiPermissions()
                            "transsion" -> openTranssionPermissions()
                            else -> false
                        }
                        // Fall back to AOSP app-details screen if the vendor-specific
                        // intent isn't available on this build.
                        result.success(opened || openAppDetailsSettings())
                    }
                    "openBatterySaverSettings" -> {
                        val opened = when (getDeviceOemInfo()["id"] as? String) {
                            "miui" -> openMiuiBatterySaver()
                            "coloros" -> openColorOsBatterySaver()
                            "funtouch" -> openVivoBatterySaver()
                            "emui" -> openHuaweiBatterySaver()
                            "transsion" -> openTranssionBatterySaver()
                            else -> false
                        }
                        // Falls back to the system battery optimization list, which is not
                        // specific to this app, when no vendor screen launched.
                        result.success(opened || openBatteryOptimizationSettings())
                    }
                    "getDeviceOem" -> {
                        // Returns the whole detection map, so Dart gets the id together with the
                        // display name, aggressive flag, manufacturer, model and SDK level.
                        result.success(getDeviceOemInfo())
                    }
                    "isMiui" -> {
                        result.success(isMiuiDevice())
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun setupCallEventsChannel(flutterEngine: FlutterEngine) {
        // This stream is the only route for call events to Dart; replies on the method channel
        // carry no events.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CALL_EVENTS_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is stored before the flush, and the flush loop removes entries
                    // until the queue is empty, so no buffered event is replayed on a later
                    // listen.
                    callEventSink = events
                    Log.i(TAG, "call_events: Flutter listener registered (${pendingCallEvents.size} buffered events)")
                    // Flush in FIFO order so ordering semantics are preserved.
                    while (pendingCallEvents.isNotEmpty()) {
                        val pending = pendingCallEvents.removeFirst()
                        Log.i(TAG, "call_events: flushing buffered event: $pending")
                        events?.success(pending)
                    }
                }

                override fun onCancel(arguments: Any?) {
                    // After cancellation, new events go back into pendingCallEvents until Dart
                    // listens again.
                    callEventSink = null
                    Log.i(TAG, "call_events: Flutter listener cancelled")
                }
            })
    }

    // ─── Phone state detection ────────────────────────────────────────────────────────────────

    /**
     * Registers telephony-based call state detection as a secondary path to InCallService.
     *
     * The method is idempotent: it will skip re-registration if already done.
     * Called both at init and from the "retryPhoneStateDetection" channel method.
     */
    @SuppressLint("MissingPermission")
    private fun setupPhoneStateDetection() {
        // The flag is set only after both the permission check and the service lookup pass, so an
        // early return leaves retries free to try again.
        if (phoneStateRegistered) return

        val hasPhoneState = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPhoneState) {
            Log.w(TAG, "setupPhoneStateDetection: READ_PHONE_STATE not granted yet — deferring (InCallService remains as detection path)")
            return
        }

        // If the telephony service lookup or cast throws, the method returns with the flag still
        // false.
        val tm = try { context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
                 catch (e: Exception) { Log.e(TAG, "setupPhoneStateDetection: TELEPHONY_SERVICE unavailable — ${e.message}"); return }

        // Set before the registration below, so a later retry returns early even when that
        // registration throws and is only logged.
        phoneStateRegistered = true

        // API 31 and later use TelephonyCallback; older releases use the deprecated
        // PhoneStateListener with LISTEN_CALL_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setupTelephonyCallback(tm)
        } else {
            @Suppress("DEPRECATION")
            val listener = object : PhoneStateListener() {
                @Deprecated("Overrides deprecated PhoneStateListener.onCallStateChanged")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // An empty number is turned into null so the RINGING fallback can use the
                    // CallService handle instead.
                    handleTelephonyCallState(state, phoneNumber?.takeIf { it.isNotEmpty() })
                }
            }
            // Stored so dispose can unregister it with LISTEN_NONE.
            legacyPhoneStateListener = listener
            try {
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            } catch (e: Exception) {
                Log.w(TAG, "PhoneStateListener.listen failed: ${e.message}")
            }
        }
        Log.d(TAG, "Phone state detection registered (API ${Build.VERSION.SDK_INT})")
    }

    @SuppressLint("MissingPermission")
    private fun setupTelephonyCallback(tm: TelephonyManager) {
        val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                // On API 31+ the state change callback doesn't carry a number, so
                // take it from CallService.currentCall when available.
                handleTelephonyCallState(state, CallService.currentCall?.details?.handle?.schemeSpecificPart)
            }
        }
        // Stored before registering so dispose can unregister it; if registration throws, the
        // unregister call in dispose still receives this object.
        telephonyCallback = cb
        try {
            // Context.getMainExecutor runs callbacks on the main thread, so state changes are
            // handled in the same order as the mainHandler posts.
            tm.registerTelephonyCallback(context.mainExecutor, cb)
        } catch (e: SecurityException) {
            Log.w(TAG, "registerTelephonyCallback denied — READ_PHONE_STATE missing or revoked: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "registerTelephonyCallback failed: ${e.javaClass.simpleName} — ${e.message}", e)
        }
    }

    private fun handleTelephonyCallState(state: Int, incomingNumber: String?) {
        // Only transitions matter; a repeated report of the current state returns at once and
        // emits nothing.
        val old = lastTelephonyCallState
        if (state == old) return
        lastTelephonyCallState = state
        Log.d(TAG, "Telephony call state: $old -> $state, number=${incomingNumber ?: "unknown"}")

        when (state) {
            // Going to IDLE from RINGING (missed or rejected) or from OFFHOOK (hung up) both
            // produce call_ended.
            TelephonyManager.CALL_STATE_IDLE -> {
                if (old != TelephonyManager.CALL_STATE_IDLE) {
                    Log.d(TAG, "Call ended (prev state=$old)")
                    notifyCallEnded()
                }
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                // Delay 300ms so InCallService can emit incoming_call with the real caller
                // first; if it did, the flag is set and nothing is emitted here.
                Log.d(TAG, "Telephony RINGING — deferring 300ms so InCallService can win with real caller (API 31+ has no number here)")
                // Example: RINGING arrives at t=0 and InCallService emits incoming_call at t=120
                // ms; at t=300 ms the flag is true and this fallback does nothing. Without
                // InCallService, the fallback emits at t=300 ms.
                mainHandler.postDelayed({
                    if (!incomingCallEmitted) {
                        // Uses the listener's number first (pre-31 only), then the current
                        // CallService call handle; if both are missing, incoming_call goes out
                        // with no caller.
                        notifyIncomingCall(incomingNumber
                            ?: CallService.currentCall?.details?.handle?.schemeSpecificPart)
                    }
                }, 300L)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Only RINGING to OFFHOOK counts as an answer; IDLE to OFFHOOK, an outbound dial,
                // emits nothing here and relies on notifyOutboundCallAnswered.
                if (old == TelephonyManager.CALL_STATE_RINGING) {
                    Log.d(TAG, "Call answered (telephony)")
                    notifyCallAnswered()
                }
            }
        }
    }

    // ─── Event emission helpers ───────────────────────────────────────────────────────────────

    private fun emitCallEvent(eventType: String, caller: String? = null) {
        // The payload always has "event"; "caller" is added only when it is non-null.
        val payload = mutableMapOf<String, Any?>("event" to eventType)
        if (caller != null) payload["caller"] = caller

        // The sink is read once into a local, so the null check and the send use the same
        // reference.
        val sink = callEventSink
        if (sink != null) {
            Log.i(TAG, "emitCallEvent: delivering '$eventType' caller=${caller ?: "n/a"} to Flutter")
            sink.success(payload)
        } else {
            Log.w(TAG, "emitCallEvent: Flutter sink not ready — buffering '$eventType' (buffer size=${pendingCallEvents.size + 1})")
            pendingCallEvents.addLast(payload)
        }
    }

    // ─── OEM detection & deep-links ──────────────────────────────────────────────────────────

    /**
     * Detects the current device's OEM skin by reading SystemProperties keys and Build fields.
     * Returns a map with keys: id, display_name, aggressive, manufacturer, model, android_sdk.
     *
     * Checks run in order; the first match wins.
     */
    private fun getDeviceOemInfo(): Map<String, Any?> {
        // The reflective lookup runs on every call, so each channel method that needs the vendor
        // id detects it again from scratch.
        val systemPropertiesGet: Method? = try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "SystemProperties unavailable: ${e.message}")
            null
        }
        // Returns an empty string when the method is unavailable, the key is unset or the value is
        // not a String, which makes that check fail.
        fun prop(k: String): String = systemPropertiesGet?.invoke(null, k) as? String ?: ""

        val manufacturer = Build.MANUFACTURER ?: ""
        val brand = Build.BRAND ?: ""

        // Branches are checked top to bottom and the first match wins. Example: manufacturer
        // "samsung" with none of the listed properties reaches the oneui branch, aggressive=false,
        // and then gets the generic settings screen because the channel handlers have no helper
        // for that id.
        return when {
            // Xiaomi → MIUI / HyperOS.
            prop("ro.miui.ui.version.name").isNotEmpty() ||
            prop("ro.mi.os.version.name").isNotEmpty() ->
                oem("miui", "MIUI / HyperOS", aggressive = true)

            // OPPO / Realme (ColorOS family).
            prop("ro.build.version.opporom").isNotEmpty() ||
            prop("ro.oppo.theme.version").isNotEmpty() ||
            prop("ro.build.version.realmeui").isNotEmpty() ||
            manufacturer.equals("OPPO", true) || manufacturer.equals("realme", true) ->
                oem("coloros", "ColorOS / Realme UI", aggressive = true)

            // Vivo / iQOO → Funtouch OS / OriginOS.
            prop("ro.vivo.os.version").isNotEmpty() ||
            prop("ro.vivo.os.name").isNotEmpty() ||
            manufacturer.equals("vivo", true) || manufacturer.equals("iQOO", true) ->
                oem("funtouch", "Funtouch OS / OriginOS", aggressive = true)

            // Huawei / Honor (EMUI or MagicOS).
            prop("ro.build.version.emui").isNotEmpty() ||
            prop("ro.build.version.magic").isNotEmpty() ||
            prop("hw_sc.build.platform.version").isNotEmpty() ||
            manufacturer.equals("HUAWEI", true) || manufacturer.equals("HONOR", true) ->
                oem("emui", "EMUI / MagicOS", aggressive = true)

            // Transsion group (Tecno / Infinix / itel).
            manufacturer.equals("TECNO", true) || manufacturer.equals("Infinix", true) ||
            manufacturer.equals("itel", true) || brand.equals("TECNO", true) ||
            brand.equals("Infinix", true) ->
                oem("transsion", "HiOS / XOS", aggressive = true)

            // Samsung — detected, but without a vendor-specific deep-link.
            manufacturer.equals("samsung", true) ->
                oem("oneui", "Samsung One UI", aggressive = false)

            else ->
                oem("stock", "Android", aggressive = false)
        }
    }

    /**
     * Fills the manufacturer, model and SDK level from Build at call time, so every vendor entry
     * returns the same six keys.
     */
    private fun oem(id: String, displayName: String, aggressive: Boolean): Map<String, Any?> =
        mapOf(
            "id" to id,
            "display_name" to displayName,
            "aggressive" to aggressive,
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "model" to (Build.MODEL ?: ""),
            "android_sdk" to Build.VERSION.SDK_INT
        )

    // Backs the "isMiui" channel method.
    private fun isMiuiDevice(): Boolean = getDeviceOemInfo()["id"] == "miui"

    // ── Vendor-specific permission-manager deep-links ───────────────────────────────────
    // Each returns true if it successfully launched an intent. They're best-effort; the
    // channel handler falls back to the AOSP settings screen if they fail.

    private fun openMiuiPermissionEditor(): Boolean = try {
        // An explicit component plus FLAG_ACTIVITY_NEW_TASK, because the bridge context may not be
        // an Activity.
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            putExtra("extra_pkgname", context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If the component is missing on this build, startActivity throws
        // ActivityNotFoundException, which is caught below and reported as false.
        context.startActivity(intent)
        Log.i(TAG, "openMiuiPermissionEditor: launched")
        true
    } catch (e: Exception) {
        Log.w(TAG, "openMiuiPermissionEditor failed: ${e.message}")
        false
    }

    private fun openMiuiBatterySaver(): Boolean = try {
        // Launches the vendor screen by explicit component and passes this app's package name so
        // the screen opens on this app.
        val intent = Intent().apply {
            setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            putExtra("package_name", context.packageName)
            putExtra("package_label", "Call Gateway")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Log.i(TAG, "openMiuiBatterySaver: launched")
        true
    } catch (e: Exception) {
        Log.w(TAG, "openMiuiBatterySaver failed: ${e.message}")
        false
    }

    /**
     * Candidates are passed to tryLaunchAny in priority order; the first one that launches stops
     * the search.
     */
    private fun openColorOsPermissions(): Boolean = tryLaunchAny("openColorOsPermissions", listOf(
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.FakeActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.privacypermissionsentry.PermissionTopActivity"
    ))

    private fun openColorOsBatterySaver(): Boolean = tryLaunchAny("openColorOsBatterySaver", listOf(
        "com.coloros.oppoguardelf" to "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
        "com.coloros.safecenter" to "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity",
        "com.oppo.safe" to "com.oppo.safe.SecureSafeMainActivity"
    ))

    private fun openVivoPermissions(): Boolean = tryLaunchAny("openVivoPermissions", listOf(
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
    ))

    private fun openVivoBatterySaver(): Boolean = tryLaunchAny("openVivoBatterySaver", listOf(
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.vivo.abe" to "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"
    ))

    private fun openHuaweiPermissions(): Boolean = tryLaunchAny("openHuaweiPermissions", listOf(
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
    ))

    private fun openHuaweiBatterySaver(): Boolean = tryLaunchAny("openHuaweiBatterySaver", listOf(
        "com.huawei.systemmanager" to "com.huawei.systemmanager.power.ui.HwPowerManagerActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
    ))

    private fun openTranssionPermissions(): Boolean = tryLaunchAny("openTranssionPermissions", listOf(
        "com.transsion.phonemaster" to "com.transsion.autostart.AutoStartManagerActivity",
        "com.cyin.himgr" to "com.cyin.himgr.autostart.AutoStartManagerActivity"
    ))

    private fun openTranssionBatterySaver(): Boolean = tryLaunchAny("openTranssionBatterySaver", listOf(
        "com.transsion.phonemaster" to "com.transsion.batterysaver.BatterySaverActivity",
        "com.cyin.himgr" to "com.transsion.powermanager.PowerManagerActivity"
    ))

    /**
     * Tries each (package, activity) candidate in order; returns true on first success.
     */
    private fun tryLaunchAny(label: String, candidates: List<Pair<String, String>>): Boolean {
        // Each candidate's failure is logged at debug level and the loop moves on; only a launch
        // that does not throw returns true.
        for ((pkg, cls) in candidates) {
            try {
                val intent = Intent().apply {
                    setClassName(pkg, cls)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.i(TAG, "$label: launched $pkg/$cls")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "$label: $pkg/$cls unavailable — ${e.javaClass.simpleName}")
            }
        }
        Log.w(TAG, "$label: no candidate activity available — falling back to AOSP")
        return false
    }

    /**
     * AOSP-level fallback: opens this app's "App info" screen.
     */
    private fun openAppDetailsSettings(): Boolean = try {
        // The "package:" URI points the App info screen at this app rather than at the general app
        // list.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.e(TAG, "openAppDetailsSettings failed: ${e.message}")
        false
    }

    private fun openBatteryOptimizationSettings(): Boolean = try {
        // Opens the system-wide battery optimization list; no package is passed, so the user has
        // to find the app there.
        val intent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.e(TAG, "openBatteryOptimizationSettings failed: ${e.message}")
        false
    }

    /**
     * Place the outbound call. Tries Intent.ACTION_CALL first,
     * falls back to TelecomManager.placeCall() if the Activity start throws.
     *
     * - ctx: the Context to use (MainActivity preferred)
     * - fromActivity: true if ctx is an Activity; otherwise FLAG_ACTIVITY_NEW_TASK is added
     */
    private fun placeCallNow(
        ctx: Context,
        callUri: Uri,
        fromActivity: Boolean,
        result: MethodChannel.Result,
    ) {
        // The safe cast yields null when the service is unavailable, and the account lookup below
        // then returns null as well.
        val telecom = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
        // A Uri without a scheme falls back to "tel" when looking up the outgoing account.
        val account: PhoneAccountHandle? = resolveDefaultOutgoingAccount(telecom, callUri.scheme ?: "tel")
        Log.i(TAG, "placeCallNow: phoneAccount=$account")
        try {
            // ACTION_CALL needs CALL_PHONE, which makeCall checks before calling here; the account
            // extra is added only when one was resolved.
            val intent = Intent(Intent.ACTION_CALL, callUri).apply {
                if (!fromActivity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (account != null) putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            }
            ctx.startActivity(intent)
            Log.i(TAG, "placeCallNow: Intent.ACTION_CALL launched from ${if (fromActivity) "Activity" else "Service"} context with account=${account != null}")
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "placeCallNow: Intent.ACTION_CALL threw (${e.javaClass.simpleName}: ${e.message}) — trying TelecomManager")
            // Reached only when startActivity threw; TelecomManager.placeCall receives the same
            // Uri and account inside a Bundle.
            try {
                if (telecom != null) {
                    val extras = Bundle().apply {
                        if (account != null) putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                    }
                    telecom.placeCall(callUri, extras)
                    Log.i(TAG, "placeCallNow: TelecomManager.placeCall succeeded with account=${account != null}")
                    result.success(true)
                } else {
                    // With no TelecomManager there is nothing to fall back to, so the original
                    // intent error message is sent to Dart.
                    result.error("CALL_FAILED", "Failed to place call: ${e.message}", null)
                }
            } catch (e2: Exception) {
                Log.e(TAG, "placeCallNow: Both Intent and TelecomManager failed", e2)
                result.error("CALL_FAILED", "Failed to place call: ${e2.message}", null)
            }
        }
    }

    /**
     * Returns the device's default outgoing PhoneAccountHandle for the given URI scheme,
     * or the first call-capable account if no default is set. Returns null if there is
     * no TelecomManager, no account, or the lookup fails.
     */
    @Suppress("DEPRECATION")
    private fun resolveDefaultOutgoingAccount(
        telecom: TelecomManager?,
        scheme: String,
    ): PhoneAccountHandle? {
        // A null TelecomManager means no account can be resolved; placeCallNow then dials without
        // an explicit account.
        telecom ?: return null
        return try {
            // Example: two SIMs with no default set; getDefaultOutgoingPhoneAccount returns null
            // and the first entry of callCapablePhoneAccounts is used.
            val default = telecom.getDefaultOutgoingPhoneAccount(scheme)
            if (default != null) return default
            val fallback = telecom.callCapablePhoneAccounts.firstOrNull()
            if (fallback != null) {
                Log.i(TAG, "resolveDefaultOutgoingAccount: no default, falling back to first call-capable account")
            }
            fallback
        } catch (se: SecurityException) {
            Log.w(TAG, "resolveDefaultOutgoingAccount: SecurityException — ${se.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "resolveDefaultOutgoingAccount: ${e.javaClass.simpleName} — ${e.message}")
            null
        }
    }

    private fun tryAnswerWithTelecomManager(): Boolean {
        return try {
            // acceptRingingCall exists from API 26 and needs ANSWER_PHONE_CALLS; without either,
            // the method returns false without trying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ANSWER_PHONE_CALLS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("DEPRECATION", "MissingPermission")
                telecom.acceptRingingCall()
                Log.d(TAG, "Call answered via TelecomManager")
                true
            } else {
                Log.w(TAG, "Cannot answer: ANSWER_PHONE_CALLS permission not granted or API < 26")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "TelecomManager.acceptRingingCall() failed", e)
            false
        }
    }

    private fun tryEndCallWithTelecomManager(): Boolean {
        return try {
            // endCall exists from API 28 and needs ANSWER_PHONE_CALLS, hence the higher version
            // floor than the answer path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ANSWER_PHONE_CALLS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("MissingPermission")
                telecom.endCall()
                Log.d(TAG, "Call ended via TelecomManager")
                true
            } else {
                Log.w(TAG, "Cannot end call: ANSWER_PHONE_CALLS permission not granted or API < 28")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "TelecomManager.endCall() failed", e)
            false
        }
    }

    private fun isCurrentDefaultDialer(): Boolean {
        return try {
            // From API 29 the dialer role is queried through RoleManager; older releases compare
            // the default dialer package name with this app's package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) == true
            } else {
                val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                @Suppress("DEPRECATION")
                telecom?.defaultDialerPackage == context.packageName
            }
        } catch (e: Exception) {
            Log.e(TAG, "isCurrentDefaultDialer check failed", e)
            false
        }
    }

    private fun requestDefaultDialerRole(): Boolean {
        // The role request needs an Activity to start from, so a bridge built with a non-Activity
        // context returns false here.
        if (context !is Activity) {
            Log.w(TAG, "requestDefaultDialerRole: context is not an Activity")
            return false
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                    Log.w(TAG, "Dialer role not available on this device")
                    return false
                }
                if (roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    Log.d(TAG, "App already holds dialer role")
                    true
                } else {
                    val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                    // Returns true once the role request screen is launched, not once the user
                    // grants the role.
                    context.startActivityForResult(roleIntent, 1234)
                    true
                }
            } else {
                // Before API 29 the change-default-dialer intent names this package as the
                // candidate dialer.
                val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).apply {
                    putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
                }
                context.startActivity(intent)
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "requestDefaultDialerRole failed", e)
            false
        }
    }

    /**
     * Undoes the registrations made in setupPhoneStateDetection so this bridge stops handling
     * telephony call state changes.
     */
    fun dispose() {
        // The identity check keeps a newer bridge registered if it replaced this one as instance
        // before this dispose ran.
        if (instance === this) instance = null
        // Unregisters the telephony path, so a disposed bridge no longer handles call states.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // At most one of the two listeners was stored during setup, so only that one is
        // unregistered; a null TelephonyManager skips both.
        telephonyCallback?.let { tm?.unregisterTelephonyCallback(it) }
        @Suppress("DEPRECATION")
        legacyPhoneStateListener?.let { tm?.listen(it, PhoneStateListener.LISTEN_NONE) }
    }
}
