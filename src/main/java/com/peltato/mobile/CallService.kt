package com.peltato.mobile

import android.content.Context
import android.os.Build
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

/**
 * CallService — Android InCallService.
 * Must be set as default Dialer app to receive call callbacks.
 *
 * Relies on a direction flag set at onCallAdded time (or armed from
 * onStateChanged), and falls back to call_direction on STATE_ACTIVE when
 * neither flag is set.
 */
class CallService : InCallService() {

    companion object {
        private const val TAG = "PeltaTo_CallService"
        /**
         * This is set in onCreate and cleared in onDestroy. It is null while the service is not
         * bound.
         */
        var instance: CallService? = null
            private set

        /**
         * This holds only the primary call. It is written only inside this class.
         */
        var currentCall: Call? = null
            private set
    }

    /**
     * Each flag is set once the call's direction is known. Both are cleared on disconnect, and
     * each is cleared when its call becomes active.
     */
    private var waitingForInboundAnswer: Boolean = false
    private var waitingForOutboundAnswer: Boolean = false

    // Secondary calls (call-waiting): calls that arrive while another call is
    // already in progress, keyed by the Call object, with the caller number
    // if known.
    private val secondaryCalls = HashMap<Call, String?>()
    // Secondary calls that became STATE_ACTIVE (answered on the phone), so
    // their disconnect is not reported as missed. Cleared when the secondary
    // is removed.
    private val secondaryCallAnswered: HashSet<Call> = HashSet()

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            super.onStateChanged(call, state)
            Log.d(TAG, "Call state changed: $state")

            if (state == Call.STATE_RINGING) {
                waitingForInboundAnswer = true
                Log.d(TAG, "Inbound call ringing — emitting incoming_call")
                AudioBridge.instance?.notifyIncomingCall(getCallerNumber(call))
            }

            // If we see STATE_DIALING/STATE_CONNECTING and neither flag is set,
            // treat it as an outbound call and arm the flag so the STATE_ACTIVE
            // branch below can still emit call_answered.
            if (state == Call.STATE_DIALING || state == Call.STATE_CONNECTING) {
                // An already-set direction wins. A call first seen as RINGING keeps the inbound
                // flag, even if it later reports CONNECTING.
                if (!waitingForOutboundAnswer && !waitingForInboundAnswer) {
                    waitingForOutboundAnswer = true
                    Log.d(TAG, "Outbound state observed via onStateChanged — arming waitingForOutboundAnswer")
                }
            }

            if (state == Call.STATE_DISCONNECTED) {
                val cause = call.details?.disconnectCause
                val code = cause?.code
                val reason = cause?.reason
                val rawDescription = cause?.description
                val label = cause?.label
                Log.d(
                    TAG,
                    "Disconnected — code=$code reason=$reason desc=$rawDescription label=$label",
                )
                // Only report dial_failed if the call never got answered.
                if (waitingForOutboundAnswer) {
                    AudioBridge.instance?.notifyDialFailed(describeDisconnectCause(cause))
                }
                currentCall = null
                waitingForInboundAnswer = false
                waitingForOutboundAnswer = false
            }

            if (state == Call.STATE_ACTIVE) {
                when {
                    // Outbound is checked first, so if both flags are set, only
                    // notifyOutboundCallAnswered fires. Each branch clears its own flag.
                    waitingForOutboundAnswer -> {
                        waitingForOutboundAnswer = false
                        Log.d(TAG, "Outbound call answered — emitting call_answered")
                        AudioBridge.instance?.notifyOutboundCallAnswered()
                    }
                    waitingForInboundAnswer -> {
                        waitingForInboundAnswer = false
                        Log.d(TAG, "Inbound call answered — emitting call_answered")
                        AudioBridge.instance?.notifyCallAnswered()
                    }
                    call === currentCall -> {
                        // No direction flag is set; fall back to call_direction.
                        val direction = try { call.details?.callDirection ?: Call.Details.DIRECTION_UNKNOWN } catch (_: Exception) { Call.Details.DIRECTION_UNKNOWN }
                        when (direction) {
                            Call.Details.DIRECTION_INCOMING -> {
                                Log.w(TAG, "STATE_ACTIVE with no flag (inferred inbound) — emitting call_answered")
                                AudioBridge.instance?.notifyCallAnswered()
                            }
                            else -> {
                                // Anything not known to be incoming is treated as outbound.
                                Log.w(TAG, "STATE_ACTIVE with no flag (inferred outbound) — emitting call_answered")
                                AudioBridge.instance?.notifyOutboundCallAnswered()
                            }
                        }
                    }
                }
            }
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) {
            super.onDetailsChanged(call, details)
            val resolved = getCallerNumber(call)
            // The "Unknown" placeholder and empty values never replace the caller already
            // reported.
            if (!resolved.isNullOrEmpty() && resolved != "Unknown") {
                Log.d(TAG, "onDetailsChanged — caller resolved to $resolved")
                AudioBridge.instance?.upgradeIncomingCallCaller(resolved)
            }
        }
    }

    // Lifecycle callback for calls that arrived while another call was active
    // (call-waiting). Emits secondary_call_missed if such a call disconnects
    // without having been answered on the phone.
    private val secondaryCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            super.onStateChanged(call, state)
            Log.d(TAG, "Secondary call state changed: $state")

            if (state == Call.STATE_ACTIVE) {
                // Answered on the phone. Mark answered so the disconnect
                // does not also emit a secondary_call_missed for this call.
                secondaryCallAnswered.add(call)
                Log.w(
                    TAG,
                    "Secondary call became ACTIVE — agent answered call-waiting on the phone. "
                        + "Tracking as answered (no missed report)."
                )
            }

            if (state == Call.STATE_DISCONNECTED) {
                // An answered secondary call is not reported as missed.
                if (secondaryCallAnswered.contains(call)) {
                    return
                }
                // The number cached at add time or by onDetailsChanged is preferred. A fresh
                // lookup may still return null.
                val caller = secondaryCalls[call] ?: getCallerNumber(call)
                Log.i(
                    TAG,
                    "Secondary call disconnected without answer — emitting secondary_call_missed (caller=${caller ?: "Unknown"})",
                )
                AudioBridge.instance?.notifySecondaryCallMissed(caller)
            }
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) {
            super.onDetailsChanged(call, details)
            val resolved = getCallerNumber(call)
            if (!resolved.isNullOrEmpty() && resolved != "Unknown") {
                // The cached caller is only overwritten by a real value, never cleared.
                secondaryCalls[call] = resolved
            }
        }
    }

    /**
     * Called when a new call is added to the Telecom system.
     * At this point, the call may be ringing (incoming) or connecting (outbound).
     */
    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val handleUri = try { call.details?.handle?.toString() } catch (_: Exception) { null }
        // This is DIRECTION_UNKNOWN on exception. It is null when details is null.
        val direction = try { call.details?.callDirection } catch (_: Exception) { Call.Details.DIRECTION_UNKNOWN }
        Log.i(TAG, "onCallAdded ENTER — state=${call.state} handle=$handleUri direction=$direction")

        // If a primary call is already in progress, this new call is a
        // call-waiting secondary. Track it, then reject or disconnect it.
        if (currentCall != null && call !== currentCall) {
            // This check runs before currentCall is assigned, so currentCall keeps the primary. A
            // secondary call is never stored there.
            val caller = getCallerNumber(call)
            secondaryCalls[call] = caller
            Log.w(TAG, "onCallAdded: SECONDARY call detected (call-waiting) — caller=${caller ?: "Unknown"}, primary still=${currentCall?.state}")
            // The callback is registered before the reject or disconnect below, so the
            // DISCONNECTED state it causes reaches secondaryCallback and can emit
            // secondary_call_missed.
            call.registerCallback(secondaryCallback)
            // RINGING calls are rejected (silences the call-waiting tone);
            // any other state is disconnected.
            try {
                if (call.state == Call.STATE_RINGING) {
                    // false sends no reject text message.
                    call.reject(false, null)
                    Log.i(TAG, "Secondary call rejected to silence call-waiting tone")
                } else {
                    call.disconnect()
                    Log.i(TAG, "Secondary call disconnected (state=${call.state}, not RINGING)")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to reject/disconnect secondary call: ${e.message}")
            }
            return
        }

        // Any call added while none is tracked becomes primary, whatever its state. States not
        // listed below arm no flag, so its STATE_ACTIVE relies on the callDirection fallback.
        currentCall = call
        when (call.state) {
            Call.STATE_RINGING -> {
                waitingForInboundAnswer = true
                Log.d(TAG, "Inbound call detected on add — emitting incoming_call")
                AudioBridge.instance?.notifyIncomingCall(getCallerNumber(call))
            }
            Call.STATE_SELECT_PHONE_ACCOUNT -> {
                // Outbound call waiting for a phone account: pick one so the
                // call can proceed.
                waitingForOutboundAnswer = true
                Log.i(TAG, "STATE_SELECT_PHONE_ACCOUNT — auto-selecting default outgoing account")
                autoSelectPhoneAccount(call)
            }
            Call.STATE_DIALING, Call.STATE_CONNECTING -> {
                waitingForOutboundAnswer = true
                Log.d(TAG, "Outbound call detected — waiting for remote answer")
            }
        }
        // The state at add time is handled by the when above. The callback only sees later
        // changes.
        call.registerCallback(callCallback)
    }

    /**
     * Choose a PhoneAccount for an outbound call and tell Telecom about it.
     *
     * Uses TelecomManager.getDefaultOutgoingPhoneAccount(); if that returns
     * null, falls back to the first call-capable account in the list.
     */
    private fun autoSelectPhoneAccount(call: Call) {
        val tm = getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
        if (tm == null) {
            Log.w(TAG, "autoSelectPhoneAccount: TelecomManager unavailable")
            return
        }
        // The handle's scheme (for example tel or sip) picks the matching default account. A call
        // with no handle is treated as tel.
        val scheme = call.details?.handle?.scheme ?: PhoneAccount.SCHEME_TEL
        val selected: PhoneAccountHandle? = try {
            tm.getDefaultOutgoingPhoneAccount(scheme)
                ?: tm.callCapablePhoneAccounts.firstOrNull()
        } catch (e: Exception) {
            Log.w(TAG, "autoSelectPhoneAccount: lookup failed — ${e.message}")
            null
        }
        if (selected == null) {
            Log.e(TAG, "autoSelectPhoneAccount: no PhoneAccount available — call will time out")
            return
        }
        try {
            // false means the chosen account is not saved as the default.
            call.phoneAccountSelected(selected, false)
            Log.i(TAG, "autoSelectPhoneAccount: selected $selected, call should proceed to DIALING")
        } catch (e: Exception) {
            Log.e(TAG, "autoSelectPhoneAccount: phoneAccountSelected threw — ${e.message}", e)
        }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // Membership in secondaryCalls alone decides the path. Entries stay until this removal.
        val isSecondary = secondaryCalls.containsKey(call)
        Log.d(TAG, "onCallRemoved — isSecondary=$isSecondary")
        if (isSecondary) {
            call.unregisterCallback(secondaryCallback)
            secondaryCalls.remove(call)
            secondaryCallAnswered.remove(call)
            // Do NOT emit call_ended and do NOT clear currentCall — the
            // primary is still in progress.
            return
        }
        call.unregisterCallback(callCallback)
        // The identity check keeps currentCall if a different call is removed.
        if (currentCall === call) currentCall = null
        // call_ended is emitted for every non-secondary removal, even when the DISCONNECTED
        // handler already cleared currentCall.
        AudioBridge.instance?.notifyCallEnded()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.d(TAG, "CallService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        Log.d(TAG, "CallService destroyed")
    }

    // ── Helper ───────────────────────────────────────────────────────────────

    /**
     * Best-effort human-readable disconnect reason: a symbolic name for the
     * code, followed by the first non-empty description, label or reason.
     */
    private fun describeDisconnectCause(cause: DisconnectCause?): String {
        // A missing cause gives the bare "unknown" with no extras.
        if (cause == null) return "unknown"

        val codeLabel = when (cause.code) {
            DisconnectCause.ERROR -> "error"
            DisconnectCause.LOCAL -> "cancelled_by_you"
            DisconnectCause.REMOTE -> "ended_by_recipient"
            DisconnectCause.MISSED -> "no_answer"
            DisconnectCause.REJECTED -> "rejected_by_recipient"
            DisconnectCause.BUSY -> "busy"
            DisconnectCause.RESTRICTED -> "restricted"
            DisconnectCause.OTHER -> "other"
            DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED -> "no_connection_manager"
            DisconnectCause.ANSWERED_ELSEWHERE -> "answered_elsewhere"
            DisconnectCause.CALL_PULLED -> "call_pulled"
            else -> "code_${cause.code}"
        }

        // Nulls are dropped and blank strings skipped after trimming. For example, REMOTE with an
        // empty description and label "Call ended" gives "ended_by_recipient: Call ended".
        val extras = listOfNotNull(
            cause.description?.toString()?.trim(),
            cause.label?.toString()?.trim(),
            cause.reason?.trim(),
        ).firstOrNull { it.isNotEmpty() }

        return if (extras != null) "$codeLabel: $extras" else codeLabel
    }

    private fun getCallerNumber(call: Call): String? {
        return try {
            val details = call.details ?: return null

            // The handle number wins over display names. For example, tel:+15551234 gives
            // "+15551234".
            details.handle?.schemeSpecificPart?.trim()
                ?.takeIf { it.isNotEmpty() }?.let { return it }

            // Prefer contactDisplayName over callerDisplayName.
            // Only available on API 30+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                details.contactDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }

            details.callerDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get caller number", e)
            null
        }
    }

    /**
     * Accept the current incoming call.
     */
    fun answerCall() {
        currentCall?.let { call ->
            if (call.state == Call.STATE_RINGING) {
                call.answer(VideoProfile.STATE_AUDIO_ONLY)
                Log.d(TAG, "Call answered programmatically")
            }
        }
    }

    /**
     * Reject / disconnect the current call in whatever state it's in:
     * reject() while RINGING, disconnect() otherwise.
     */
    fun rejectCall() {
        // This is a no-op when no primary call is tracked.
        val call = currentCall ?: return
        if (call.state == Call.STATE_RINGING) {
            call.reject(false, null)
            Log.d(TAG, "Call rejected (RINGING)")
        } else {
            call.disconnect()
            Log.d(TAG, "Call disconnected (state=${call.state})")
        }
    }

    /**
     * Hang up the current call.
     */
    fun hangupCall() {
        currentCall?.let { call ->
            call.disconnect()
            Log.d(TAG, "Call disconnected")
        }
    }
}
