/*
 * Exercises the call_control methods and the call_events stream through a real MainActivity
 * launch, with no CallService bound. Each test builds its own Dart, whose activity tearDown
 * closes. AudioBridge.instance gives direct access to the notify methods, so events can be raised
 * without Telecom. Tests idle the main looper for set times to pass delays such as the telephony
 * ringing delay and makeCall's delayed dial.
 */
package com.peltato.mobile

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import java.time.Duration

/** The call_control and call_events channels, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class GatewayTest {

    private val dart = Dart()
    private val app = dart.app
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @After
    fun tearDown() = dart.activityController.close()

    @Test
    fun appStartJoinsBothChannelsAndTracksTheResumedActivity() {
        val activity = dart.activityController.get()
        // setup has resumed the activity, so onResume has already set it.
        assertSame(activity, MainActivity.currentActivity)
        assertNotNull(AudioBridge.instance)
        assertEquals(Reply(notImplemented = true), dart.call("noSuchMethod"))
        dart.listen()
        // The event is posted, so the looper idles before the check.
        AudioBridge.instance!!.notifyCallEnded()
        Dart.idle()
        assertEquals(listOf("call_ended"), dart.eventNames())

        dart.activityController.pause()
        assertNull(MainActivity.currentActivity)
        // Destroying the activity cleans up the engine, whose bridge dispose leaves
        // AudioBridge.instance null.
        dart.activityController.stop().destroy()
        assertNull(AudioBridge.instance)
    }

    @Test
    fun answerRejectHangupWithoutCallServiceGoThroughTelecomManager() {
        // With no bound CallService and no ANSWER_PHONE_CALLS, answering fails with NO_SERVICE and
        // rejecting replies false.
        assertEquals("NO_SERVICE", dart.call("answerCall")?.code)
        assertEquals(false, dart.call("rejectCall")?.value)
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        // Once the permission is granted, answering and hanging up through TelecomManager both
        // succeed.
        assertEquals(true, dart.call("answerCall")?.value)
        assertEquals(true, dart.call("hangupCall")?.value)
    }

    @Test
    fun makeCallChecksNumberAndPermission() {
        // A blank or missing phoneNumber fails before the permission check, so both calls give
        // NO_NUMBER even without CALL_PHONE.
        assertEquals("NO_NUMBER", dart.call("makeCall", mapOf("phoneNumber" to "  "))?.code)
        assertEquals("NO_NUMBER", dart.call("makeCall")?.code)
        assertEquals("NO_PERMISSION", dart.call("makeCall", mapOf("phoneNumber" to "+15551234"))?.code)
    }

    @Test
    fun makeCallFromTheResumedActivityDialsWithTheDefaultAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val account = PhoneAccountHandle(android.content.ComponentName("com.sim", "Sim"), "1")
        // The shadow reports this account as the default for tel; makeCall attaches it as
        // EXTRA_PHONE_ACCOUNT_HANDLE.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultOutgoingPhoneAccount("tel", account)
        // The number goes in through Uri.fromParts, so the # is encoded as part of the number
        // rather than read as a fragment.
        assertEquals(true, dart.call("makeCall", mapOf("phoneNumber" to "*21#"))?.value)
        // The dial starts from the resumed activity itself, so it appears on the activity's
        // shadow, not on the application's.
        val dial = shadowOf(dart.activityController.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals(Uri.fromParts("tel", "*21#", null), dial.data)
        assertEquals(account, dial.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    }

    @Test
    fun makeCallWithNoResumedActivityBringsTheAppForwardThenDials() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Once paused, the activity no longer leaves MainActivity.currentActivity set.
        dart.activityController.pause()
        // There is no reply within 300 ms of looper time: the app is brought forward first, and
        // the dial is still pending.
        assertNull(dart.call("makeCall", mapOf("phoneNumber" to "+15551234"), Duration.ofMillis(300)))
        val front = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component?.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        // Another 60 ms, 360 ms in all, lets the pending dial start. Because it is sent from the
        // application and not an activity, it carries FLAG_ACTIVITY_NEW_TASK.
        Dart.idle(Duration.ofMillis(60))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertTrue(dial.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun microphoneAndHeadset() {
        assertEquals(true, dart.call("setMicrophoneMute", mapOf("muted" to true))?.value)
        // The AudioManager shadow keeps the mute state, so it can be read back here.
        assertTrue(audio.isMicrophoneMute)
        @Suppress("DEPRECATION")
        audio.isWiredHeadsetOn = true
        assertEquals(true, dart.call("isWiredHeadsetConnected")?.value)
        // call_ended unmutes the microphone.
        AudioBridge.instance!!.notifyCallEnded()
        Dart.idle()
        assertFalse(audio.isMicrophoneMute)
    }

    @Test
    fun defaultDialerRole() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_DIALER)
        // The role exists but is not held yet.
        assertEquals(false, dart.call("isDefaultDialer")?.value)
        assertEquals(true, dart.call("requestDefaultDialer")?.value)
        val prompt = shadowOf(dart.activityController.get()).nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_DIALER, prompt.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        assertEquals(1234, prompt.requestCode)

        // Once the role is held, the request still replies true but starts no prompt.
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        assertEquals(true, dart.call("isDefaultDialer")?.value)
        assertEquals(true, dart.call("requestDefaultDialer")?.value)
        assertNull(shadowOf(dart.activityController.get()).nextStartedActivityForResult)
    }

    @Test
    fun telephonyFallbackRegistersOnceWithPermissionAndReportsTransitions() {
        // Without READ_PHONE_STATE the listener cannot be registered, so the call replies false.
        assertEquals(false, dart.call("retryPhoneStateDetection")?.value)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(true, dart.call("retryPhoneStateDetection")?.value)
        // A repeated retry also replies true, and the events below still arrive once each.
        assertEquals(true, dart.call("retryPhoneStateDetection")?.value)
        dart.listen()
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // A telephony RINGING is reported only after a delay: nothing has arrived by 250 ms, and
        // incoming_call has arrived by 310 ms.
        Dart.idle(Duration.ofMillis(250))
        assertEquals(emptyList<Any>(), dart.eventNames())
        Dart.idle(Duration.ofMillis(60))
        assertEquals(listOf("incoming_call"), dart.eventNames())
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // OFFHOOK and then IDLE become call_answered and then call_ended.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        Dart.idle()
        assertEquals(listOf("incoming_call", "call_answered", "call_ended"), dart.eventNames())
    }

    @Test
    fun telephonyRingingSendsNothingWhenIncomingCallWasAlreadySent() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        dart.call("retryPhoneStateDetection")
        dart.listen()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        // incoming_call is sent directly while the telephony ringing delay is still pending, so
        // the delayed report later adds nothing.
        AudioBridge.instance!!.notifyIncomingCall("+15551234")
        Dart.idle(Duration.ofSeconds(1))
        assertEquals(listOf(mapOf("event" to "incoming_call", "caller" to "+15551234")), dart.events)
    }

    @Test
    fun oemFromBuildFieldsFallsBackToGenericScreens() {
        // No vendor system property is set, so the OEM is taken from the Build fields.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-A155")
        val oem = dart.call("getDeviceOem")?.value as Map<*, *>
        // android_sdk is the SDK level that this Robolectric run reports.
        assertEquals(mapOf("id" to "oneui", "display_name" to "Samsung One UI", "aggressive" to false,
            "manufacturer" to "samsung", "model" to "SM-A155", "android_sdk" to 35), oem)
        assertEquals(false, dart.call("isMiui")?.value)
        assertEquals(true, dart.call("openBatterySaverSettings")?.value)
        // This OEM has no vendor screen here, so both settings methods open the generic Android
        // screens.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, dart.call("openAppPermissionsSettings")?.value)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.peltato.mobile", details.dataString)
    }

    @Test
    fun oemFromSystemPropertyOpensTheVendorScreen() {
        // The vendor system property outweighs the OPPO manufacturer, so the id is miui.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        ShadowBuild.setManufacturer("OPPO")
        assertEquals("miui", (dart.call("getDeviceOem")?.value as Map<*, *>)["id"])
        assertEquals(true, dart.call("isMiui")?.value)
        assertEquals(true, dart.call("openAppPermissionsSettings")?.value)
        // Only the vendor screen starts, and no generic screen follows it.
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component?.packageName)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun eventsWithoutListenerAreKeptAndDeliveredInOrder() {
        val bridge = AudioBridge.instance!!
        // No listener is attached yet, so these events are kept in their order.
        bridge.notifyIncomingCall(null)
        bridge.upgradeIncomingCallCaller("+15551234")
        bridge.notifyDialFailed("busy")
        Dart.idle()
        // listen delivers the kept events at once, with no idle needed.
        dart.listen()
        assertEquals(listOf(mapOf("event" to "incoming_call"), mapOf("event" to "incoming_call_upgrade", "caller" to "+15551234"),
            mapOf("event" to "dial_failed", "reason" to "busy")), dart.events)

        dart.cancel()
        // After cancel, new events are kept until the next listen rather than dropped.
        bridge.notifySecondaryCallMissed(null)
        Dart.idle()
        assertEquals(3, dart.events.size)
        dart.listen()
        // A null caller is sent as "Unknown".
        assertEquals(mapOf("event" to "secondary_call_missed", "caller" to "Unknown"), dart.events.last())
    }
}
