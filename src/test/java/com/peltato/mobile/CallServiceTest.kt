/*
 * Drives CallService as the system's Telecom would and checks both the events Dart receives and
 * the requests CallService sends back. Telecom binds the service's IInCallService binder and
 * installs a proxy adapter that records every request as a method name with its arguments. It then
 * pushes each call as a ParcelableCall built from a builder kept per id. Every step idles the main
 * looper, so the service's handling has run before the next step or assertion. tearDown destroys
 * the service, closes the activity and clears CallService.currentCall, so that no state carries
 * from one test into the next.
 */
package com.peltato.mobile

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * Plays Telecom: binds CallService as Telecom does, sends each call as a ParcelableCall through its
 * states, and records what the app asks of Telecom through the in-call adapter.
 */
class Telecom(service: CallService) {
    /**
     * Every adapter request in order, as method name and arguments. For the per-call methods used
     * here, the first argument is the call id that asked filters on, and the second argument of
     * phoneAccountSelected is the chosen handle.
     */
    val requests = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Keeping the builders lets update change one field and resend the rest unchanged. add
     * replaces any earlier builder with the same id.
     */
    private val calls = HashMap<String, ParcelableCall.ParcelableCallBuilder>()
    /**
     * onBind with InCallService.SERVICE_INTERFACE returns the service's IInCallService binder,
     * which is how addCall and updateCall are played into it.
     */
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))

    init {
        // Records each request and does nothing else, so a call's state only changes when the test
        // sends the change itself.
        binder.setInCallAdapter(Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
            requests += method.name to (args?.toList() ?: emptyList()); null
        } as IInCallAdapter)
        // The service handles setInCallAdapter on the main looper, so the looper idles before any
        // call is added.
        Dart.idle()
    }

    fun add(id: String, state: Int, number: String? = null, direction: Int = Call.Details.DIRECTION_UNKNOWN) {
        // The handle is a tel Uri only when a number is given, so a call without one carries no
        // caller. The cause starts as UNKNOWN.
        calls[id] = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state).setCallDirection(direction)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN))
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        binder.addCall(calls.getValue(id).createParcelableCall())
        Dart.idle()
    }

    fun update(id: String, change: ParcelableCall.ParcelableCallBuilder.() -> Unit) {
        // apply mutates the stored builder, so every later update of this id keeps the change. For
        // example, a handle set here is still present in the disconnect.
        binder.updateCall(calls.getValue(id).apply(change).createParcelableCall())
        Dart.idle()
    }

    fun state(id: String, state: Int) = update(id) { setState(state) }

    fun disconnect(id: String, cause: DisconnectCause) = update(id) { setDisconnectCause(cause).setState(Call.STATE_DISCONNECTED) }

    /**
     * The names of the requests whose first argument is id; after answerCall on call "1",
     * asked("1") is ["answerCall"].
     */
    fun asked(id: String) = requests.filter { it.second.firstOrNull() == id }.map { it.first }
}

/** Call events from CallService, set up as Telecom binds it, reaching Dart through the bridge MainActivity made. */
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {

    /**
     * Built first, because launching MainActivity creates the bridge that CallService's events go
     * through; listen makes dart.events collect those events.
     */
    private val dart = Dart().apply { listen() }
    private val serviceController = Robolectric.buildService(CallService::class.java).create()
    private val telecom = Telecom(serviceController.get())
    private val ended = DisconnectCause(DisconnectCause.LOCAL)

    @After
    fun tearDown() {
        serviceController.destroy()
        dart.activityController.close()
        // currentCall is static on CallService, so it is reset by reflection; otherwise the next
        // test would start with this test's call.
        ReflectionHelpers.setStaticField(CallService::class.java, "currentCall", null)
    }

    private fun up(caller: String) = mapOf("event" to "incoming_call_upgrade", "caller" to caller)

    @Test
    fun incomingCallIsReportedUpgradedAnsweredAndEndedOnce() {
        telecom.add("1", Call.STATE_RINGING)
        // The number arrives only in this update, after incoming_call went out without a caller,
        // so it is sent as incoming_call_upgrade.
        telecom.update("1") { setHandle(Uri.parse("tel:+15551234")) }
        // With the service bound, answering goes to Telecom as the adapter's answerCall for call 1
        // and replies true.
        assertEquals(true, dart.call("answerCall")?.value)
        assertEquals(listOf("answerCall"), telecom.asked("1"))
        telecom.state("1", Call.STATE_ACTIVE)
        telecom.disconnect("1", DisconnectCause(DisconnectCause.REMOTE))
        // Every details change that carries the caller (a state change too) upgrades it again.
        assertEquals(listOf(mapOf("event" to "incoming_call"), up("+15551234"), mapOf("event" to "call_answered"),
            up("+15551234"), up("+15551234"), mapOf("event" to "call_ended")), dart.events)
        // After the disconnect the service holds no current call.
        assertNull(CallService.currentCall)
    }

    @Test
    fun outboundCallAnsweredThenHungUpIsNoDialFailure() {
        // An earlier call has ended, and no incoming call comes before the outbound one.
        telecom.add("0", Call.STATE_RINGING)
        telecom.disconnect("0", ended)
        telecom.add("1", Call.STATE_DIALING)
        telecom.state("1", Call.STATE_ACTIVE)
        // Resumed from hold, the call is not answered again.
        telecom.state("1", Call.STATE_HOLDING)
        telecom.state("1", Call.STATE_ACTIVE)
        assertEquals(true, dart.call("hangupCall")?.value)
        // Both hangupCall and rejectCall on an active call reach Telecom as disconnectCall.
        assertEquals(true, dart.call("rejectCall")?.value)
        assertEquals(listOf("disconnectCall", "disconnectCall"), telecom.asked("1"))
        telecom.disconnect("1", ended)
        // Call 0 gives incoming_call and call_ended. Call 1 gives call_answered only once despite
        // the hold, then call_ended, and no dial_failed because it became active.
        assertEquals(listOf("incoming_call", "call_ended", "call_answered", "call_ended"), dart.eventNames())
    }

    @Test
    fun outboundCallEndedBeforeAnswerIsADialFailureWithItsCause() {
        telecom.add("1", Call.STATE_CONNECTING, "+15551234")
        // REMOTE with the label "Call ended" is expected as the reason "ended_by_recipient: Call
        // ended"; the blank description does not appear in it.
        telecom.disconnect("1", DisconnectCause(DisconnectCause.REMOTE, "Call ended", " ", null))
        telecom.add("2", Call.STATE_NEW, "+15551234")
        // Call 2 passes through NEW and DIALING but never becomes active, so its end is also a
        // dial failure.
        telecom.state("2", Call.STATE_DIALING)
        // BUSY with no label gives the bare reason "busy".
        telecom.disconnect("2", DisconnectCause(DisconnectCause.BUSY))
        assertEquals(listOf(mapOf("event" to "dial_failed", "reason" to "ended_by_recipient: Call ended"),
            mapOf("event" to "dial_failed", "reason" to "busy")), dart.events.filter { it["event"] == "dial_failed" })
        // Each dial failure is still followed by its own call_ended.
        assertEquals(2, dart.eventNames().count { it == "call_ended" })
    }

    @Test
    fun incomingCallRejectedIsNoDialFailure() {
        telecom.add("1", Call.STATE_RINGING, "+15551234")
        assertEquals(true, dart.call("rejectCall")?.value)
        assertEquals(listOf("rejectCall"), telecom.asked("1"))
        telecom.disconnect("1", DisconnectCause(DisconnectCause.REJECTED))
        // The upgrade comes from the disconnect update, which still carries the caller. No
        // call_answered is sent, because the call never became active.
        assertEquals(listOf("incoming_call", "incoming_call_upgrade", "call_ended"), dart.eventNames())
    }

    @Test
    fun selectPhoneAccountPicksTheDefaultElseTheFirstCallCapable() {
        val tm = dart.app.getSystemService(TelecomManager::class.java)!!
        val sims = listOf("1", "2").map { PhoneAccountHandle(ComponentName("com.sim", "Sim"), it) }
        sims.forEach { tm.registerPhoneAccount(PhoneAccount.builder(it, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build()) }
        // With no default account, the first call-capable SIM, sims[0], is selected.
        telecom.add("1", Call.STATE_SELECT_PHONE_ACCOUNT, "+15551234")
        // Call 1 is ended first, so call 2 is added while no other call is current.
        telecom.disconnect("1", ended)
        // Once sims[1] is the default for tel, it is chosen over the first SIM.
        shadowOf(tm).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, sims[1])
        telecom.add("2", Call.STATE_SELECT_PHONE_ACCOUNT, "+15551234")
        assertEquals(listOf(sims[0], sims[1]), telecom.requests.filter { it.first == "phoneAccountSelected" }.map { it.second[1] })
    }

    @Test
    fun activeCallWithNoDirectionFlagIsAnsweredByItsDirection() {
        // Added on hold with only its direction set, the call is reported as answered when it goes
        // active, and no incoming_call is sent for it.
        telecom.add("1", Call.STATE_HOLDING, direction = Call.Details.DIRECTION_INCOMING)
        telecom.state("1", Call.STATE_ACTIVE)
        assertEquals(listOf("call_answered"), dart.eventNames())
    }

    @Test
    fun secondCallIsRejectedOrDisconnectedAndReportedMissedUnlessItBecameActive() {
        telecom.add("1", Call.STATE_RINGING, "+15550001")
        val primary = CallService.currentCall
        // Calls 2 and 3 arrive while call 1 is current: ringing call 2 is rejected, and dialing
        // call 3 is disconnected.
        telecom.add("2", Call.STATE_RINGING)
        telecom.add("3", Call.STATE_DIALING, "+15550003")
        assertEquals(listOf("rejectCall"), telecom.asked("2"))
        assertEquals(listOf("disconnectCall"), telecom.asked("3"))
        telecom.disconnect("2", DisconnectCause(DisconnectCause.REJECTED))
        // Call 3 becomes active before it ends, so it is not reported as missed. Neither secondary
        // call sends call_ended, and currentCall stays call 1.
        telecom.state("3", Call.STATE_ACTIVE)
        telecom.disconnect("3", ended)
        // Only call 2 is reported missed; because it had no number, its caller is "Unknown".
        assertEquals(listOf(mapOf("event" to "incoming_call", "caller" to "+15550001"),
            mapOf("event" to "secondary_call_missed", "caller" to "Unknown")), dart.events)
        assertEquals(primary, CallService.currentCall)
    }

    @Test
    fun callEndedIsSentOnceWhenTelephonyReportsTheCallToo() {
        shadowOf(dart.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With READ_PHONE_STATE granted, this registers the telephony listener alongside Telecom,
        // so both sources report the same call.
        dart.call("retryPhoneStateDetection")
        val telephony = shadowOf(dart.app.getSystemService(TelephonyManager::class.java))
        telecom.add("1", Call.STATE_RINGING, "+15551234")
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // Runs one second of looper time, past the telephony ringing delay. That report adds
        // nothing, because Telecom's incoming_call already went out.
        Dart.idle(java.time.Duration.ofSeconds(1))
        telecom.state("1", Call.STATE_ACTIVE)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // Telecom removes the call before the telephony state returns to IDLE.
        telecom.disconnect("1", ended)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        Dart.idle()
        // Each of incoming_call, call_answered and call_ended is sent once despite the two
        // sources. The two upgrades come from the active and disconnect updates.
        assertEquals(listOf("incoming_call", "call_answered", "incoming_call_upgrade", "incoming_call_upgrade", "call_ended"),
            dart.eventNames())
    }
}
