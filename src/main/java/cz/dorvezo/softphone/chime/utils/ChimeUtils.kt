/*
 * Helpers for the meeting feature. They build the JSON payloads for internal messages, moderator
 * lists, chat messages and lock flags, and make random message ids and passwords from one shared
 * SecureRandom. They also parse and format dates in the service's GMT patterns and the user's
 * patterns, write meeting invitation text, and cover small UI tasks: clipboard, soft keyboard,
 * toasts and dialog state. The two string-returning internal-message builders start from the
 * Dict-returning getInternalMessage, add their optional part, and serialize the result. Invitation
 * text flows from getMeetingEventDescription to getAggregatedMeetingInfo, which calls
 * getFormattedMeetingId for the displayed id.
 */
package cz.dorvezo.softphone.chime.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.data.PasswordRequiredType
import cz.dorvezo.util.ToastUtil

import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.random.asKotlinRandom

/**
 * Each dial-in number is put on its own line after a blank line, indented by three spaces.
 */
const val NUMBER_NEW_LINE_FORMAT = "\n\n   "
const val POUND_SIGN = '#'
const val SPACE_CHAR = ' '

/**
 * One SecureRandom, wrapped as a kotlin.random.Random so List.random can use it; every generated
 * message id and password draws from it.
 */
private val secureRandom = SecureRandom().asKotlinRandom()

internal fun getColor(isPressState: Boolean, activeColor: Int, inactiveColor: Int) = AndroidUtil.getColor(
    if (isPressState) activeColor
    else inactiveColor
)

/**
 * True only for position 0 when itemCount is odd: itemCount 3 at position 0 gives true, and
 * itemCount 4 gives false for every position.
 */
internal fun showLargeViewAtPosition(itemCount: Int, position: Int): Boolean = if (itemCount % 2 == 1) position == 0 else false

internal fun getLayoutManager(context: Context, orientation: Int) = LinearLayoutManager(context, orientation, false)

fun copyText(text: String) {
    val clipboard = AndroidUtil.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The copied text serves as both the clip label and its content.
    val clip = ClipData.newPlainText(text, text)
    clipboard.setPrimaryClip(clip)
}

/**
 * The alphabet has 62 characters (upper case, lower case and digits), and the default length is
 * 23.
 */
fun getMessageId(messageIdLength: Int = 23) = generateAlphaNumericText(('A'..'Z') + ('a'..'z') + ('0'..'9'), messageIdLength)

/**
 * Uses lower case letters and digits only, 36 characters, with a default length of 8.
 */
fun getAlphaNumericPassword(passwordLength: Int = 8) = generateAlphaNumericText(('a'..'z') + ('0'..'9'), passwordLength)

fun generateAlphaNumericText(allowedChars: List<Char>, length: Int): String {
    // Each position is picked on its own. A length of zero or less gives an empty string because
    // the range is empty. An empty allowedChars list makes random throw NoSuchElementException.
    return (1..length).map { allowedChars.random(secureRandom) }.joinToString("")
}

/**
 * Every element must be a Dict with string "id" and "displayName" entries, or the !! calls throw.
 * The third constructor argument is cloudUserName, or an empty string when it is null.
 */
fun getModeratorsFromJson(moderators: Json.Array): Array<ChimeMeetingModerator> {
    val meetingModerators = mutableListOf<ChimeMeetingModerator>()
    moderators.forEach {
        val dict = it.asDict()!!
        val id = dict["id"]!!.asString()!!
        val displayName = dict["displayName"]!!.asString()!!
        meetingModerators.add(ChimeMeetingModerator(id, displayName, cloudUserName ?: ""))
    }
    return meetingModerators.toTypedArray()
}

/**
 * Writes only id and displayName for each moderator, in the same keys that getModeratorsFromJson
 * reads.
 */
fun convertModeratorsToJson(moderators: Array<ChimeMeetingModerator>): Json.Array {
    val moderatorsJson = Json.Array()
    moderators.forEach {
        Json.Dict().apply {
            this.put("id", it.id)
            this.put("displayName", it.displayName)
            moderatorsJson.add(this)
        }
    }
    return moderatorsJson
}

/**
 * The 'Z' in both service patterns is a quoted literal, so it sets no zone; the parse and format
 * helpers force GMT themselves.
 */
const val DATE_FORMAT_MILLI_SERVICE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
const val DATE_FORMAT_SERVICE = "yyyy-MM-dd'T'HH:mm:ss'Z'"
const val DATE_FORMAT_USER = "MMMM dd, yyyy"
const val DATE_TIME_FORMAT_USER = "$DATE_FORMAT_USER / HH:mm"
fun convertChatMessageToJson(chatMessage: ChimeChatMessage): Json.Dict {
    return Json.Dict().apply {
        // createdAt is written in the seconds-precision service pattern, so any milliseconds are
        // dropped.
        val lastDate = chatMessage.createdAt.toDate()
        this.put("displayName", chatMessage.displayName)
        this.put("createdAt", getStringDateServer(lastDate))
        this.put("chatMessageId", chatMessage.id)
        this.put("content", chatMessage.content)
    }
}

fun convertMeetingLockedToJson(isMeetingLocked: Boolean): Json.Dict {
    return getJson("meetingLocked", isMeetingLocked)
}

fun convertScreenSharingLockedToJson(isLocked: Boolean) = getJson("lockedScreenSharingSession", isLocked)

/**
 * Produces a dict with one boolean entry, for example {"meetingLocked": true} from
 * convertMeetingLockedToJson(true).
 */
fun getJson(key: String, isLocked: Boolean): Json.Dict {
    return Json.Dict().apply {
        this.put(key, isLocked)
    }
}

/**
 * Adds the body under "body" only when it is non-null, then serializes the whole envelope to a
 * string.
 */
fun getInternalMessage(messageType: MessageType, senderUserId: String, receivers: List<String>, body: Json.Dict? = null): String {
    val dictMessage = getInternalMessage(messageType, senderUserId, receivers)
    body?.let {
        dictMessage.put("body", it)
    }

    return dictMessage.toString(false)
}

/**
 * Same envelope as above, but the optional array goes under "moderators" instead of "body".
 */
fun getInternalPermissionChangedMessage(
    messageType: MessageType,
    senderUserId: String,
    receivers: List<String>,
    moderators: Json.Array? = null,
): String {
    val dictMessage = getInternalMessage(messageType, senderUserId, receivers)
    moderators?.let {
        dictMessage.put("moderators", it)
    }

    return dictMessage.toString(false)
}

/**
 * Each call makes a new 23-character messageId, so two envelopes never share an id unless the
 * random draw repeats.
 */
fun getInternalMessage(messageType: MessageType, senderUserId: String, receivers: List<String>): Json.Dict {
    val dictMessage = Json.Dict()

    dictMessage.run {
        put("messageId", getMessageId())
        put("messageType", messageType.type)
        put("senderAccountId", senderUserId)

        val jsonReceivers = Json.Array()
        receivers.forEach {
            jsonReceivers.add(it)
        }

        // An empty receiver list leaves out the "receivers" key entirely rather than writing an
        // empty array.
        if (jsonReceivers.size() > 0) {
            put("receivers", jsonReceivers)
        }
    }

    return dictMessage
}

/**
 * An empty string returns the current time. Otherwise the seconds pattern is tried first, and only
 * a ParseException leads to the milliseconds pattern. A failure of that second parse propagates to
 * the caller.
 */
fun getParsedDate(stringDate: String): Date {
    return if (stringDate.isEmpty()) {
        Date()
    } else {
        try {
            getParsedDateServer(stringDate, DATE_FORMAT_SERVICE)
        } catch (e: ParseException) {
            getParsedDateServer(stringDate, DATE_FORMAT_MILLI_SERVICE)
        }
    }
}

/**
 * A new SimpleDateFormat is built per call and set to GMT, because the literal 'Z' does not tell
 * the parser the zone.
 */
fun getParsedDateServer(stringDate: String, pattern: String): Date = SimpleDateFormat(
    pattern,
    Locale.getDefault()
).apply {
    timeZone = TimeZone.getTimeZone("GMT")
}.parse(stringDate)!!

/**
 * Unlike the server helpers, the client parse and format use the device's default time zone.
 */
fun getParsedDateClient(stringDate: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.getDefault()).parse(stringDate)!!

fun getStringDateClient(date: Date, pattern: String): String = SimpleDateFormat(
    pattern,
    Locale.getDefault()
).format(date)

/**
 * Always emits the seconds pattern in GMT, which matches the first pattern getParsedDate tries.
 */
fun getStringDateServer(date: Date): String = SimpleDateFormat(DATE_FORMAT_SERVICE, Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("GMT")
}.format(date)

/**
 * False for a null fragment, a fragment with no dialog or a hidden dialog, and for one being
 * removed.
 */
internal fun isDialogFragmentShowing(dialogFragment: DialogFragment?) = dialogFragment?.dialog?.isShowing == true && dialogFragment?.isRemoving != true

fun hideSoftKeyboard(activity: Activity?) {
    // Does nothing when the activity is null or no view has focus; the focused view's window token
    // names the window to hide input from.
    activity?.currentFocus?.apply {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}

/**
 * Both name and role are needed for the attendee-specific message. Otherwise resId is shown only
 * when it is positive, so the default -1 shows nothing.
 */
fun showMeetingTerminateReason(displayName: String?, role: String?, terminatedByModerator: Boolean, resId: Int = -1) {
    if (displayName != null && role != null) {
        val formatResId = if (terminatedByModerator) R.string.chime_meeting_moderator_terminated else R.string.chime_meeting_moderator_dropped_attendee
        val displayRole = AndroidUtil.getResources().getString(R.string.chime_meeting_participant_role_placeholder, role)
        val formattedMessage = AndroidUtil.getResources().getString(formatResId, displayName, displayRole)

        ToastUtil.longToast(formattedMessage)
    } else if (resId > 0) {
        ToastUtil.longToast(resId)
    }
}

fun getMeetingEventDescription(data: ChimeScheduleMeetingData): String {
    // Incomplete data throws IllegalArgumentException. A non-empty user description is placed
    // before the room info through a pattern; otherwise only the room info is returned.
    return if (data.isValid()) {
        if (data.userDescription.isNotEmpty()) {
            AndroidUtil.getResources().getString(
                R.string.chime_meeting_calendar_event_description_pattern,
                data.userDescription,
                getAggregatedMeetingInfo(data.room!!),
            )
        } else {
            getAggregatedMeetingInfo(data.room!!)
        }
    } else {
        throw IllegalArgumentException("Can't generate description as provided uncompleted data.")
    }
}

fun getAggregatedMeetingInfo(room: ChimeMeetingRoom): String {
    // Every section starts empty, so parts that do not apply fill their placeholders in the final
    // pattern with empty strings.
    var dialInNumbersInfo = ""
    var oneClickDialInUrlInfo = ""
    var roomPassword = ""
    var pstnPassword = ""
    var pstnPinInfo = ""
    if (room.pstnPhoneNumbers.isNotEmpty()) {
        val dialInNumbers = StringBuilder()
        val oneClickDialInUrlNumbers = StringBuilder()
        // Each number adds two lines. The dial-in line holds the number and its description. The
        // one-click line holds the number, the room id through the dial-in URL pattern, then '#',
        // the PSTN password when one is required, and the description.
        room.pstnPhoneNumbers.forEach { fullPhoneNumber ->
            dialInNumbers.append(NUMBER_NEW_LINE_FORMAT).append(fullPhoneNumber.phoneNumber).append(SPACE_CHAR)
                .append(AndroidUtil.getResources().getString(R.string.chime_meeting_participant_role_placeholder, fullPhoneNumber.description))

            oneClickDialInUrlNumbers.append(NUMBER_NEW_LINE_FORMAT)
                .append(fullPhoneNumber.phoneNumber)
                .append(AndroidUtil.getResources().getString(R.string.chime_meeting_room_dial_in_url_pattern, "${room.id}"))
                .append(POUND_SIGN)

            if (room.passwordRequired != PasswordRequiredType.NotRequired) {
                oneClickDialInUrlNumbers.append(AndroidUtil.getResources().getString(R.string.chime_meeting_room_dial_in_url_pattern, "${room.pstnPassword}"))
            }
            oneClickDialInUrlNumbers.append(SPACE_CHAR)
                .append(AndroidUtil.getResources().getString(R.string.chime_meeting_participant_role_placeholder, fullPhoneNumber.description))
        }

        // Both number sections are filled in only when the room has at least one PSTN number.
        dialInNumbersInfo = AndroidUtil.getResources().getString(R.string.chime_meeting_dial_in_numbers_info, dialInNumbers)
        oneClickDialInUrlInfo = AndroidUtil.getResources().getString(R.string.chime_meeting_room_one_click_dial_in_url_info, oneClickDialInUrlNumbers)
    }
    // Any password type other than NotRequired adds both the room password and the PSTN password.
    if (room.passwordRequired != PasswordRequiredType.NotRequired) {
        roomPassword = AndroidUtil.getResources().getString(R.string.chime_meeting_room_password_info, room.password)
        pstnPassword = AndroidUtil.getResources().getString(R.string.chime_meeting_room_dial_in_password_info, "${room.pstnPassword}")
    }
    // A PIN of zero or less is left out.
    if (room.pstnPin > 0) {
        pstnPinInfo = AndroidUtil.getResources().getString(R.string.chime_meeting_room_dial_in_pin_info, room.pstnPin)
    }

    val meetingId = getFormattedMeetingId("${room.id}")
    return AndroidUtil.getResources().getString(
        R.string.chime_meeting_aggregated_meeting_room_info, meetingId, room.name, room.invitationLink,
        roomPassword, dialInNumbersInfo, pstnPinInfo, pstnPassword, oneClickDialInUrlInfo
    )
}

// Groups numeric ids as "### ### ####"; any remaining digits are appended unchanged.
public fun getFormattedMeetingId(meetingId: String): String {
    // Empty or non-numeric ids, and numbers beyond Long's range, are returned unchanged.
    if (meetingId.isNotEmpty() && meetingId.toLongOrNull() != null) {
        val formatter = "### ### ####"
        val builder = StringBuilder()
        var formatterPos = 0
        var meetingIdPos = 0
        // The loop stops when either the id or the pattern runs out. "12345" gives "123 45", and
        // "123" gives "123" with no trailing space because the loop ends before the separator.
        while (meetingIdPos < meetingId.length && formatterPos < formatter.length) {
            val formatChar = formatter[formatterPos]
            val idChar = meetingId[meetingIdPos]

            if (formatChar == POUND_SIGN) {
                builder.append(idChar)
                meetingIdPos++
            } else {
                builder.append(formatChar)
            }
            formatterPos++
        }
        // Digits past the tenth are added with no separator: "12345678901" gives "123 456 78901".
        while (meetingIdPos < meetingId.length) {
            builder.append(meetingId[meetingIdPos])
            meetingIdPos++
        }

        return builder.toString()
    }
    return meetingId
}

/**
 * A null or unlisted device type gives an empty string.
 */
fun getAudioDeviceName(mediaDeviceType: MediaDeviceType?): String = when (mediaDeviceType) {
    MediaDeviceType.AUDIO_BLUETOOTH -> AndroidUtil.getResources().getString(R.string.bluetooth)
    MediaDeviceType.AUDIO_WIRED_HEADSET -> AndroidUtil.getResources().getString(R.string.headset)
    MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> AndroidUtil.getResources().getString(R.string.speaker)
    MediaDeviceType.AUDIO_HANDSET -> AndroidUtil.getResources().getString(R.string.chime_meeting_audio_route_earphone)
    else -> ""
}
