/*
 * Encodes and decodes the app's JSON messages on the meeting's data channel. Outgoing messages are
 * built by getInternalMessage from this account's id, a list of receiver account ids and an
 * optional body, then passed to the injected send function. Receivers are resolved from roster
 * attendee ids through userIdOf. Incoming messages enter through onDataMessageReceived. It drops
 * those not addressed to this account, then dispatches by message type: chat goes to the optional
 * listener, every other type goes to the ControlListener.
 */
package cz.dorvezo.softphone.chime.handler

import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessage
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessageObserver
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.utils.MessageType
import cz.dorvezo.softphone.chime.utils.convertChatMessageToJson
import cz.dorvezo.softphone.chime.utils.convertMeetingLockedToJson
import cz.dorvezo.softphone.chime.utils.convertScreenSharingLockedToJson
import cz.dorvezo.softphone.chime.utils.getInternalMessage
import cz.dorvezo.softphone.chime.utils.getInternalPermissionChangedMessage

/**
 * Sends and receives the app's messages over the meeting's data channel: chat messages and the moderators' commands.
 * A message names its receivers by account id; one without receivers is for everyone.
 */
class DataMessageHandler(
    private val selfUserId: String,
    private val userIdOf: (attendeeId: String) -> String?,
    private val send: (message: String) -> Unit,
    private val controlListener: ControlListener
) : DataMessageObserver {

    /** Receives the chat messages. */
    interface Listener {
        fun onMessageReceived(senderUserId: String?, body: Json.Dict?)
    }

    /** Receives the commands for this attendee. */
    interface ControlListener {
        fun onMuteRequested(senderUserId: String)

        fun onDisableVideoRequested(senderUserId: String)

        fun onKicked(senderUserId: String)

        fun onMeetingTerminated(senderUserId: String)

        fun onMeetingLocked(senderUserId: String, locked: Boolean)

        fun onScreenSharingLocked(senderUserId: String, locked: Boolean)

        fun onPermissionChanged(senderUserId: String, moderators: Json.Array)
    }

    companion object {
        private val LOG = Log(DataMessageHandler::class.java)
    }

    /**
     * Optional. Chat messages that arrive while it is null are dropped.
     */
    var listener: Listener? = null

    /** Mutes the attendee, or everyone else without an attendee. */
    fun sendToggleMicMessage(attendeeId: String? = null) {
        // If receiversOf cannot resolve the attendee, it returns null and the message is not sent
        // at all.
        send(MessageType.TOGGLE_MIC, receiversOf(attendeeId) ?: return)
    }

    fun sendToggleVideoMessage(attendeeId: String) {
        send(MessageType.TOGGLE_VIDEO, receiversOf(attendeeId) ?: return)
    }

    fun sendKickAttendeeMessage(attendeeId: String) {
        send(MessageType.KICK_ATTENDEE, receiversOf(attendeeId) ?: return)
    }

    fun sendTerminateMeetingMessage() {
        send(MessageType.TERMINATE_MEETING, emptyList())
    }

    fun sendMeetingLockedMessage(locked: Boolean) {
        send(MessageType.MEETING_LOCKED, emptyList(), convertMeetingLockedToJson(locked))
    }

    fun sendScreenSharingLockedMessage(locked: Boolean) {
        send(MessageType.SCREEN_SHARING_LOCKED, emptyList(), convertScreenSharingLockedToJson(locked))
    }

    fun sendPermissionChangedMessage(moderators: Json.Array) {
        // Uses a separate builder that places moderators at the top level of the message, which is
        // where onDataMessageReceived reads them.
        send(getInternalPermissionChangedMessage(MessageType.PERMISSION_CHANGED, selfUserId, emptyList(), moderators))
    }

    fun sendChatMessage(message: ChimeChatMessage) {
        send(MessageType.CHAT_MESSAGE, emptyList(), convertChatMessageToJson(message))
    }

    private fun receiversOf(attendeeId: String?): List<String>? {
        // No attendee gives an empty receiver list. An attendee without a known account gives
        // null, which is logged so callers can skip sending.
        if (attendeeId == null) return emptyList()
        val userId = userIdOf(attendeeId)
        if (userId == null) LOG.warning("No attendee %s to send a message to", attendeeId)
        return userId?.let { listOf(it) }
    }

    private fun send(type: MessageType, receivers: List<String>, body: Json.Dict? = null) {
        send(getInternalMessage(type, selfUserId, receivers, body))
    }

    override fun onDataMessageReceived(dataMessage: DataMessage) {
        // Text that is not a JSON object, or that lacks a string senderAccountId, is ignored
        // without logging.
        val message = Json.parse(dataMessage.text())?.asDict() ?: return
        val senderUserId = message["senderAccountId"]?.asString() ?: return
        val receivers = message["receivers"]?.asArray()?.map { it.asString() }
        // With no receivers field the message is accepted. Otherwise this account must be listed.
        // For example, receivers ["a","b"] with selfUserId "c" is dropped.
        if (receivers != null && selfUserId !in receivers) return
        // The body is optional. Only chat and the two lock messages read it.
        val body = message["body"]?.asDict()
        when (MessageType.from(message["messageType"]?.asString())) {
            MessageType.CHAT_MESSAGE -> listener?.onMessageReceived(senderUserId, body)
            MessageType.TOGGLE_MIC -> controlListener.onMuteRequested(senderUserId)
            MessageType.TOGGLE_VIDEO -> controlListener.onDisableVideoRequested(senderUserId)
            MessageType.KICK_ATTENDEE -> controlListener.onKicked(senderUserId)
            MessageType.TERMINATE_MEETING -> controlListener.onMeetingTerminated(senderUserId)
            MessageType.MEETING_LOCKED ->
                controlListener.onMeetingLocked(senderUserId, body?.get("meetingLocked")?.asBool() ?: false)
            MessageType.SCREEN_SHARING_LOCKED ->
                controlListener.onScreenSharingLocked(senderUserId, body?.get("lockedScreenSharingSession")?.asBool() ?: false)
            MessageType.PERMISSION_CHANGED ->
                message["moderators"]?.asArray()?.let { controlListener.onPermissionChanged(senderUserId, it) }
            // A missing or unrecognised messageType maps to null and is only logged.
            null -> LOG.warning("Unknown data message %s", dataMessage.text())
        }
    }
}
