/*
 * Settings view built on a view binding: it shows the cloud username, an editable display name, a
 * join-muted checkbox, a calendar selector and a list of calendar sign-in rows. displayUserData
 * keeps the loaded data, setCalendarSelected keeps the chosen calendar, and selectedData merges
 * both with the current edits. Taps on the enabled calendar selector and on sign-in rows go to
 * every registered listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeSettingsBinding
import cz.dorvezo.softphone.chime.adapter.CalendarsSignInAdapter
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CalendarSingInData
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CloudUserData
import cz.dorvezo.softphone.chime.widget.ChimeEditText

class ChimeSettingsFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<ChimeSettingsFragmentViewMvx.Listener>(),
    ChimeSettingsFragmentViewMvx,
    ChimeEditText.Listener {

    private val binding = ChimeSettingsBinding.inflate(inflater, container, false)
    private val signInAdapter: CalendarsSignInAdapter
    private var userData: CloudUserData? = null
    private var selectedCalendar: ChimeCalendar? = null

    init {
        rootView = binding.root
        // The adapter is created here rather than at its declaration because it needs rootView's
        // context, which is only set on the line above.
        signInAdapter = CalendarsSignInAdapter(rootView.context) { data ->
            listeners.forEach { it.onCalendarSingInClicked(data) }
        }
        binding.settingsCalendarsSignInList.layoutManager = LinearLayoutManager(rootView.context)
        binding.settingsCalendarsSignInList.adapter = signInAdapter
        binding.settingsCalendarSelectView.setListener(this)
        // The calendar selector starts disabled, dimmed and without progress until the controller
        // enables it.
        updateCalendarSelectDisplay(false)
    }

    override val selectedData: CloudUserData?
        get() = userData?.copy(
            displayName = binding.settingsDisplayNameEdit.getText().trim(),
            calendar = selectedCalendar,
            joinAsMuted = binding.settingsJoinMutedCheckbox.isChecked
        )

    override fun showLoadingData(loading: Boolean) {
        binding.settingsLoadingProgress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.settingsContent.visibility = if (loading) View.GONE else View.VISIBLE
    }

    override fun displayUserData(userData: CloudUserData) {
        this.userData = userData
        binding.settingsCloudUsername.text = userData.cloudUsername
        binding.settingsDisplayNameEdit.setText(userData.displayName)
        binding.settingsJoinMutedCheckbox.isChecked = userData.joinAsMuted
        // A null calendar leaves any earlier selection in place.
        userData.calendar?.let { setCalendarSelected(it) }
    }

    override fun updateCalendarSelectDisplay(enabled: Boolean, loading: Boolean) {
        binding.settingsCalendarSelectView.isEnabled = enabled
        binding.settingsCalendarSelectView.alpha = if (enabled) 1.0f else .3f
        binding.settingsCalendarProgress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun setCalendarSelected(calendar: ChimeCalendar) {
        selectedCalendar = calendar
        binding.settingsCalendarSelectView.setText(calendar.ownerAccount)
    }

    override fun showCalendarsToSingIn(data: Collection<CalendarSingInData>) {
        signInAdapter.refreshData(data)
    }

    override fun onTextClicked(editText: ChimeEditText) {
        // The isEnabled check keeps taps on the dimmed selector from reaching listeners.
        if (editText == binding.settingsCalendarSelectView && editText.isEnabled) {
            listeners.forEach { it.onCalendarSelectClicked() }
        }
    }
}
