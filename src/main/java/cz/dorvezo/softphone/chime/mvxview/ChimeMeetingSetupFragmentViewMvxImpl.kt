/*
 * Shows and edits one meeting room's settings. The constructor inflates the layout, fills it from
 * the room and wires every control; most user actions are forwarded to the registered listeners.
 * Edits to the password, region, expiry date and dial-in password are recorded in nullable fields
 * through the edit-text `onChange` callback. When the user joins or cancels, `getChangedFields`
 * compares the current controls and recorded edits with `room` and sends the differences.
 * `onRoomUpdate` swaps in a new room, so later comparisons use the newer values.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingSetupBinding
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.adapter.DialInNumbersAdapter
import cz.dorvezo.softphone.chime.adapter.RoomModeratorsAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PasswordRequiredType
import cz.dorvezo.softphone.chime.utils.getAlphaNumericPassword
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.softphone.chime.utils.getParsedDate
import cz.dorvezo.softphone.chime.utils.getParsedDateClient
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.utils.getStringDateServer
import cz.dorvezo.softphone.chime.widget.ChimeDualButton
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import java.security.SecureRandom
import java.util.Date

/**
 * Implementation of [ChimeMeetingSetupFragmentViewMvx].
 */
internal class ChimeMeetingSetupFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    private var room: ChimeMeetingRoom,
    regionName: String,
    cloudUserName: String?,
) :
    BaseObservableViewMvx<ChimeMeetingSetupFragmentViewMvx.Listener>(),
    ChimeMeetingSetupFragmentViewMvx,
    ChimeEditText.Listener,
    RoomModeratorsAdapter.Listener {
    /**
     * Holds every view of the screen; it is inflated with attachToRoot false, so the caller
     * attaches `rootView` to the container.
     */
    private val chimeMeetingSetupBinding: ChimeMeetingSetupBinding
    private val roomModeratorsAdapter: RoomModeratorsAdapter
    /**
     * Assigned only when the room has dial-in numbers; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialInNumbersAdapter: DialInNumbersAdapter

    /**
     * Stays null until `onChange` reports the security password field; while null,
     * `getChangedFields` leaves the password out.
     */
    private var password: String? = null
    /**
     * Set only by `onRegionSelected`; null means the region is not sent as a change.
     */
    private var regionValue: String? = null
    /**
     * Server-formatted expiry string built in `onChange` from the date field's text; null skips
     * the expiry comparison.
     */
    private var expiresAt: String? = null
    /**
     * Starts at 0 and is copied from the room only when dial-in numbers exist, so an untouched
     * field reports no change.
     */
    private var pstnPassword: Long = 0L

    init {
        chimeMeetingSetupBinding =
            ChimeMeetingSetupBinding.inflate(inflater, container, false)
        rootView = chimeMeetingSetupBinding.root

        // Runs before the moderator checkbox listener is registered, so syncing the checkbox here
        // cannot call back into this method.
        updateModeratorRequired(room.moderatorRequired)
        // Selects the radio button for the room's password rule; `Unknown` selects the guests
        // button.
        updatePasswordRequired(room.passwordRequired)

        chimeMeetingSetupBinding.roomNameView.setText(room.name)
        chimeMeetingSetupBinding.securityPasswordView.setText(room.password)
        chimeMeetingSetupBinding.meetingIdView.setText(
            AndroidUtil.getResources().getString(R.string.chime_meeting_id, room.id)
        )
        chimeMeetingSetupBinding.hostRegionView.setText(regionName)

        chimeMeetingSetupBinding.enableHistoryCheckbox.isChecked = room.chatHistoryEnabled
        chimeMeetingSetupBinding.lockScreenSharingCheckbox.isChecked = room.lockedScreenSharing

        // The room id is read at click time, so after `onRoomUpdate` the join uses the newer
        // room's id.
        chimeMeetingSetupBinding.dualButtonView.setListener(object : ChimeDualButton.Listener {
            override fun onLeftButtonClicked() {
                onShareMeetingClicked()
            }

            override fun onRightButtonClicked() {
                onJoinClicked(room.id)
            }
        })

        chimeMeetingSetupBinding.cancelButton.setOnClickListener {
            onCancelClicked()
        }

        chimeMeetingSetupBinding.deleteButton.setOnClickListener {
            onDeleteClicked(room.id)
        }

        chimeMeetingSetupBinding.addModeratorButton.setOnClickListener {
            onAddModerator()
        }

        chimeMeetingSetupBinding.resetPasswordButton.setOnClickListener {
            chimeMeetingSetupBinding.securityPasswordView.setText(getAlphaNumericPassword())
        }

        // `updateModeratorRequired` sets the checkbox only when its state differs, so this
        // listener does not loop.
        chimeMeetingSetupBinding.moderatorCheckbox.setOnCheckedChangeListener { _, isChecked ->
            updateModeratorRequired(isChecked)
        }

        // Which button was checked is ignored; the default argument re-reads the selection from
        // the group.
        chimeMeetingSetupBinding.passwordChoiceRadioGroup.setOnCheckedChangeListener { _, _ ->
            updatePasswordRequired()
        }

        // don't display certain views for personal rooms
        chimeMeetingSetupBinding.moderatorCheckbox.updateVisibility(!room.personal)
        chimeMeetingSetupBinding.deleteButton.updateVisibility(!room.personal)

        if (room.personal) {
            chimeMeetingSetupBinding.expiryDateLayout.updateVisibility(false)
            chimeMeetingSetupBinding.enableExpiryDateCheckbox.updateVisibility(false)
        } else {
            // An `expiresAt` of zero or less means the room has no expiry.
            val wasExpirationSet = room.expiresAt > 0

            // The listener is registered before the checkbox is set so the initial state is
            // animated too. If `isChecked` does not change, the listener is not called, which is
            // why the visibility is also set directly below.
            chimeMeetingSetupBinding.enableExpiryDateCheckbox.setOnCheckedChangeListener { _, isChecked ->
                val changeBounds = ChangeBounds()
                // Layout bound changes animate over 150 ms.
                changeBounds.duration = 150L
                // If the transition throws, the visibility is still updated, just without
                // animation.
                try {
                    TransitionManager.beginDelayedTransition(
                        chimeMeetingSetupBinding.root,
                        changeBounds
                    )
                } catch (e: Exception) {
                    // transition failure is ignored
                }
                chimeMeetingSetupBinding.expiryDateLayout.updateVisibility(isChecked)
            }

            chimeMeetingSetupBinding.enableExpiryDateCheckbox.isChecked = wasExpirationSet
            chimeMeetingSetupBinding.expiryDateLayout.updateVisibility(wasExpirationSet)

            // Runs even when `expiresAt` is zero, so the date field is already filled when the
            // user turns the expiry on.
            val roomExpiryDate = Timestamp(room.expiresAt).toDate()
            onDateSelected(roomExpiryDate)
        }

        // The adapter calls back into this class through `onRemoveModerator`.
        roomModeratorsAdapter = RoomModeratorsAdapter(context, cloudUserName, this)
        chimeMeetingSetupBinding.moderatorsListView.also {
            it.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
            // Nested scrolling is off so the list scrolls with the surrounding layout instead of
            // on its own.
            it.isNestedScrollingEnabled = false
            it.adapter = roomModeratorsAdapter
        }

        roomModeratorsAdapter.refreshData(room.moderators.toList())

        // The dial-in section is built only when the room has dial-in numbers; otherwise the whole
        // container is hidden.
        if (room.pstnPhoneNumbers.isNotEmpty()) {
            // Init DIN numbers
            dialInNumbersAdapter = DialInNumbersAdapter(context)
            chimeMeetingSetupBinding.pstnNumbersView.also {
                it.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
                it.isNestedScrollingEnabled = false
                it.adapter = dialInNumbersAdapter
            }

            dialInNumbersAdapter.refreshData(room.pstnPhoneNumbers.toList())

            // PSTN password
            chimeMeetingSetupBinding.dialInPasswordEditText.setText(room.pstnPassword.toString())
            pstnPassword = room.pstnPassword
            // Shows the PIN state; this also runs on every `onRoomUpdate`.
            handlePstnUpdate()

            chimeMeetingSetupBinding.resetDialInPasswordButton.setOnClickListener {
                // Fills in a new five-digit code from `generatePassword`.
                chimeMeetingSetupBinding.dialInPasswordEditText.setText(generatePassword().toString())
            }

            chimeMeetingSetupBinding.pstnAssignPinButton.setOnClickListener {
                // Both PIN buttons read `room.id` at click time and leave the action to the
                // listeners.
                listeners.forEach { it.onAssignPstnPin(room.id) }
            }

            chimeMeetingSetupBinding.pstnUnassignPinButton.setOnClickListener {
                listeners.forEach { it.onDeletePstnPin(room.id) }
            }
        } else {
            chimeMeetingSetupBinding.pstnNumbersContainerView.updateVisibility(false)
        }

        // Edit-text listeners are attached last, after all initial texts are set.
        chimeMeetingSetupBinding.hostRegionView.setListener(this)
        chimeMeetingSetupBinding.securityPasswordView.setListener(this)
        chimeMeetingSetupBinding.roomNameView.setListener(this)
        chimeMeetingSetupBinding.expiryDateView.setListener(this)
        chimeMeetingSetupBinding.dialInPasswordEditText.setListener(this)
    }

    /**
     * The display name goes into the field, while the value is kept for the change list.
     */
    override fun onRegionSelected(name: String, value: String) {
        regionValue = value
        chimeMeetingSetupBinding.hostRegionView.setText(name)
    }

    /**
     * Each field is matched by comparing it with the binding's views: region and date fields open
     * pickers, and password fields copy their text.
     */
    override fun onTextClicked(editText: ChimeEditText) {
        if (editText == chimeMeetingSetupBinding.hostRegionView) {
            listeners.forEach { it.onRegionPickerClicked() }
        } else if (editText == chimeMeetingSetupBinding.expiryDateView) {
            listeners.forEach { it.onDatePickerClicked() }
        } else if (editText == chimeMeetingSetupBinding.securityPasswordView) {
            listeners.forEach { it.onCopyTextClicked(chimeMeetingSetupBinding.securityPasswordView.text) }
        } else if (editText == chimeMeetingSetupBinding.dialInPasswordEditText) {
            listeners.forEach {
                it.onCopyTextClicked(
                    chimeMeetingSetupBinding.dialInPasswordEditText.text
                )
            }
        }
    }

    /**
     * The expiry text is parsed with the same "MMMM dd, yyyy" pattern that `onDateSelected(Date)`
     * writes, then reformatted for the server. The dial-in field must hold only digits; `toLong`
     * throws NumberFormatException on empty or non-numeric text.
     */
    override fun onChange(editText: ChimeEditText, text: String) {
        if (editText == chimeMeetingSetupBinding.securityPasswordView) {
            password = text
        } else if (editText == chimeMeetingSetupBinding.expiryDateView) {
            val date = getParsedDateClient(text, "MMMM dd, yyyy")
            expiresAt = getStringDateServer(date)
        } else if (editText == chimeMeetingSetupBinding.dialInPasswordEditText) {
            pstnPassword = text.toLong()
        }
    }

    /**
     * Only the room reference, moderators and PIN display are refreshed. Recorded edits and other
     * fields keep their values, but later comparisons run against the new room.
     */
    override fun onRoomUpdate(room: ChimeMeetingRoom) {
        this.room = room
        roomModeratorsAdapter.refreshData(room.moderators.toList())
        handlePstnUpdate()
    }

    private fun handlePstnUpdate() {
        // Update PIN
        val hasPin = room.pstnPin > 0L
        if (hasPin) {
            chimeMeetingSetupBinding.dialInPinEditText.setText(room.pstnPin.toString())
        } else {
            chimeMeetingSetupBinding.dialInPinEditText.clear()
        }
        val pstnInfoText = if (hasPin) {
            R.string.chime_meeting_setup_dial_in_pin_info
        } else {
            R.string.chime_meeting_setup_dial_in_room_id_info
        }
        chimeMeetingSetupBinding.pstnInfoView.text = getString(pstnInfoText)
        updatePstnButtons(chimeMeetingSetupBinding, hasPin)
    }

    /**
     * The first digit is 1 to 9 and the rest is 0 to 9999, so the result is always 10000 to 99999.
     * For example, draws of 3 and 42 give 3 × 10000 + 42 = 30042.
     */
    private fun generatePassword(): Int {
        val range = SecureRandom()
        return (range.nextInt(9) + 1) * 10_000 + range.nextInt(10_000)
    }

    private fun onDateSelected(date: String) {
        onDateSelected(getParsedDate(date))
    }

    /**
     * Builds one `FieldChange` (name and JSON value) for each setting whose control or recorded
     * edit differs from `room`. It returns an empty list when nothing differs and is evaluated
     * again for each listener on Join and Cancel.
     */
    private fun getChangedFields(): List<FieldChange> {
        val changes = mutableListOf<FieldChange>()

        // The name is read straight from the view, so it is compared on every call, with or
        // without an edit event.
        if (room.name != chimeMeetingSetupBinding.roomNameView.text) {
            changes.add(FieldChange("name", Json(chimeMeetingSetupBinding.roomNameView.text)))
        }
        if (password != null && room.password != password) {
            changes.add(FieldChange("password", Json(password!!)))
        }
        if (regionValue != null && room.mediaRegion != regionValue) {
            changes.add(FieldChange("mediaRegion", Json(regionValue!!)))
        }
        if (room.moderatorRequired != chimeMeetingSetupBinding.moderatorCheckbox.isChecked) {
            changes.add(
                FieldChange(
                    "moderatorRequired",
                    Json(chimeMeetingSetupBinding.moderatorCheckbox.isChecked)
                )
            )
        }
        // The current radio selection is compared with the room and sent as its display name.
        if (room.passwordRequired != passwordRequired) {
            changes.add(
                FieldChange(
                    "passwordRequired",
                    Json(passwordRequired.displayName())
                )
            )
        }
        if (room.chatHistoryEnabled != chimeMeetingSetupBinding.enableHistoryCheckbox.isChecked) {
            changes.add(
                FieldChange(
                    "chatHistoryEnabled",
                    Json(chimeMeetingSetupBinding.enableHistoryCheckbox.isChecked)
                )
            )
        }
        if (room.lockedScreenSharing != chimeMeetingSetupBinding.lockScreenSharingCheckbox.isChecked) {
            changes.add(
                FieldChange(
                    "lockedScreenSharing",
                    Json(chimeMeetingSetupBinding.lockScreenSharingCheckbox.isChecked)
                )
            )
        }
        if (room.pstnPassword != pstnPassword) {
            changes.add(FieldChange("pstnPassword", Json(pstnPassword)))
        }

        val expirationEnabled = chimeMeetingSetupBinding.enableExpiryDateCheckbox.isChecked
        // Both dates pass through `getStringDateServer` and are compared as strings, so
        // re-entering the same date produces no change.
        if (expirationEnabled) {
            expiresAt?.let {
                val roomDate = Timestamp(room.expiresAt).toDate()
                val roomDateString = getStringDateServer(roomDate)
                if (roomDateString != expiresAt) {
                    changes.add(FieldChange("expiresAt", Json(expiresAt!!)))
                }
            }
        } else if (!expirationEnabled && room.expiresAt > 0) {
            // clear expires at attribute
            changes.add(FieldChange("expiresAt", Json()))
        }


        return changes
    }

    /**
     * Animates the moderator list and the "no password" option into or out of view. Hiding that
     * option while it is selected would leave a hidden choice, so the selection moves to guests.
     * The checkbox is set only when it differs, to avoid re-entering its listener.
     */
    private fun updateModeratorRequired(required: Boolean) {
        val changeBounds = ChangeBounds()
        changeBounds.duration = 150L
        try {
            TransitionManager.beginDelayedTransition(
                chimeMeetingSetupBinding.root,
                changeBounds
            )
        } catch (e: Exception) {
            // transition failure is ignored
        }
        chimeMeetingSetupBinding.moderatorsView.updateVisibility(required)
        chimeMeetingSetupBinding.noPasswordRequiredRadioButton.updateVisibility(required)
        if (!required && passwordRequired == PasswordRequiredType.NotRequired) {
            updatePasswordRequired(PasswordRequiredType.Guests)
        }
        if (chimeMeetingSetupBinding.moderatorCheckbox.isChecked != required) {
            chimeMeetingSetupBinding.moderatorCheckbox.isChecked = required
        }
    }

    /**
     * Called with no argument, it re-applies the current selection. It calls `check` only when the
     * selection differs, because `check` fires the group listener, which calls this method again.
     */
    private fun updatePasswordRequired(required: PasswordRequiredType = passwordRequired) {
        val requiredButtonId = when (required) {
            PasswordRequiredType.Guests -> {
                chimeMeetingSetupBinding.requiredGuestsRadioButton.id
            }
            PasswordRequiredType.All -> {
                chimeMeetingSetupBinding.requiredAllRadioButton.id
            }
            PasswordRequiredType.NotRequired -> {
                chimeMeetingSetupBinding.noPasswordRequiredRadioButton.id
            }
            PasswordRequiredType.Unknown -> {
                chimeMeetingSetupBinding.requiredGuestsRadioButton.id
            }
        }
        enablePasswordEdit(required != PasswordRequiredType.NotRequired)
        if (chimeMeetingSetupBinding.passwordChoiceRadioGroup.checkedRadioButtonId != requiredButtonId) {
            chimeMeetingSetupBinding.passwordChoiceRadioGroup.check(requiredButtonId)
        }
    }

    /**
     * When no button is checked (id -1) or an unknown id is checked, the result is guests.
     */
    private val passwordRequired: PasswordRequiredType
        get() {
            val checkedId = chimeMeetingSetupBinding.passwordChoiceRadioGroup.checkedRadioButtonId
            return when (checkedId) {
                chimeMeetingSetupBinding.requiredGuestsRadioButton.id -> {
                    PasswordRequiredType.Guests
                }
                chimeMeetingSetupBinding.requiredAllRadioButton.id -> {
                    PasswordRequiredType.All
                }
                chimeMeetingSetupBinding.noPasswordRequiredRadioButton.id -> {
                    PasswordRequiredType.NotRequired
                }
                else -> PasswordRequiredType.Guests
            }
        }

    private fun enablePasswordEdit(enable: Boolean) {
        // NotRequired dims both password areas to 0.3 alpha and disables only their reset buttons.
        chimeMeetingSetupBinding.securityPasswordLayout.alpha = if (enable) 1f else 0.3f
        chimeMeetingSetupBinding.dialInPasswordLayout.alpha = if (enable) 1f else 0.3f
        chimeMeetingSetupBinding.resetPasswordButton.isEnabled = enable
        chimeMeetingSetupBinding.resetDialInPasswordButton.isEnabled = enable
    }

    /**
     * Exactly one of the assign and unassign buttons is shown at a time.
     */
    private fun updatePstnButtons(binding: ChimeMeetingSetupBinding, hasPin: Boolean) {
        binding.pstnAssignPinButton.updateVisibility(!hasPin)
        binding.pstnUnassignPinButton.updateVisibility(hasPin)
    }

    /**
     * An empty field is ignored. The text is copied before the field is cleared, so listeners
     * still receive the entered email.
     */
    private fun onAddModerator() {
        val editableText = chimeMeetingSetupBinding.moderatorEditText.text
        if (editableText.isEmpty()) return
        val email = editableText.toString()
        chimeMeetingSetupBinding.moderatorEditText.clear()
        listeners.forEach { it.onAddModerator(email) }
    }

    /**
     * GONE also removes the view from layout, so the space closes up instead of staying blank.
     */
    private fun View.updateVisibility(visible: Boolean) {
        visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Sends the room id with the pending changes, so the listener can save them before joining.
     */
    private fun onJoinClicked(meetingId: Long) {
        listeners.forEach { it.onJoinClicked(meetingId, getChangedFields()) }
    }

    /**
     * Writes the date in the pattern `onChange` parses back for the server string.
     */
    override fun onDateSelected(date: Date) {
        chimeMeetingSetupBinding.expiryDateView.setText(getStringDateClient(date, "MMMM dd, yyyy"))
    }

    override fun onRemoveModerator(userId: String) {
        listeners.forEach { it.onRemoveModerator(userId) }
    }

    /**
     * Cancel also hands over the pending changes and leaves the decision about them to the
     * listeners.
     */
    private fun onCancelClicked() {
        listeners.forEach { it.onCancelClicked(getChangedFields()) }
    }

    private fun onDeleteClicked(meetingId: Long) {
        listeners.forEach { it.onDeleteClicked(meetingId) }
    }

    private fun onShareMeetingClicked() {
        listeners.forEach { it.onShareMeetingClicked() }
    }
}
