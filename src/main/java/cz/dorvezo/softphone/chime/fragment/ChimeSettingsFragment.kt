/*
 * Runs the meeting account settings screen. onCreateView builds the view, a presenter and a
 * calendar picker dialog, then onViewCreated observes the presenter's account and calendar
 * LiveData to fill the view. Calendar state updates run on the main dispatcher: they toggle the
 * calendar selector, restore a stored calendar and refresh the picker once it holds items. The
 * picker pulls its calendars through this fragment as its dialog interface. When the fragment is
 * destroyed, the presenter turns the view's selected data into field changes, and any it returns
 * are sent to the parent with the account id and version.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.viewbinding.ViewBinding
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeSelectCalendraItemBinding
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChimeSettingsFragment : HomeFragment(),
    ChimeSettingsPresenter.Listener,
    ChimeSettingsFragmentViewMvx.Listener,
    ClientFragment<MeetingActionInterface>,
    ListItemPickerDialog.DialogInterface<ChimeCalendar> {

    /**
     * A scope on the main thread, so the view updates launched from updateCalendarData run there.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    private lateinit var chimeSettingsFragmentViewMvx: ChimeSettingsFragmentViewMvx
    private lateinit var calendarSelectionPicker: ListItemPickerDialog<ChimeCalendar>
    private lateinit var chimeSettingsFragmentPresenter: ChimeSettingsPresenter

    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the onDeselected calls in onDestroy and goBack.
        onSelected()
        chimeSettingsFragmentViewMvx = ChimeSettingsFragmentViewMvxImpl(inflater, container).apply {
            registerListener(this@ChimeSettingsFragment)
        }

        // The presenter gets the fragment as a constructor argument and also has it registered as
        // its listener.
        chimeSettingsFragmentPresenter = ChimeSettingsPresenter(this).apply {
            registerListener(this@ChimeSettingsFragment)
        }
        // A new picker is built each time the view is created, with only its title set here; its
        // rows and data come later through the dialog interface methods below.
        calendarSelectionPicker = ListItemPickerDialog<ChimeCalendar>().apply {
            setTitle(
                AndroidUtil.getResources()
                    .getString(R.string.chime_settings_calendar_selection_hint)
            )

        }



        return chimeSettingsFragmentViewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading state stays on until the first account value reaches updateAccountData,
        // which turns it off.
        chimeSettingsFragmentViewMvx.showLoadingData(true)
        // Both observers are bound to viewLifecycleOwner, so they stop receiving values once the
        // view is destroyed.
        chimeSettingsFragmentPresenter.userAccount.observe(
            viewLifecycleOwner,
            ::updateAccountData
        )
        chimeSettingsFragmentPresenter.calendarsInfo.observe(
            viewLifecycleOwner,
            ::updateCalendarData
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        onDeselected()
        // This runs after onDeselected and still reads the view's selectedData through the
        // lateinit field, which stays set after the view is gone.
        reportChanges()
    }

    private fun reportChanges() {
        // With no account loaded yet there is no id or version to send, so nothing is reported.
        val chimeAccount = chimeSettingsFragmentPresenter.userAccount.value ?: return
        val processUserData: List<FieldChange> =
            chimeSettingsFragmentPresenter.processUserData(chimeSettingsFragmentViewMvx.selectedData)
        // An empty list means the presenter found no changed fields, so no update request is made.
        if (processUserData.isNotEmpty()) {
            getParentInterface()
                ?.onAccountUpdateRequest(
                    chimeAccount.id,
                    chimeAccount.version,
                    processUserData
                )
        }
    }

    private fun updateAccountData(account: ChimeAccount) {
        chimeSettingsFragmentViewMvx.showLoadingData(false)
        val userData = ChimeSettingsFragmentViewMvx.CloudUserData(
            account.cloudUsername, account.id,
            account.displayName, null,
            account.joinAsMuted
        )
        chimeSettingsFragmentViewMvx.displayUserData(
            userData
        )
    }

    private fun updateCalendarData(calendarsInfo: CalendarsStateInfo) {
        mainDispatcher.launch {
            // The selector is first set to its false state with the sync flag. Only when every
            // calendar is available is it switched to true. So if even one provider is
            // unavailable, it stays false.
            chimeSettingsFragmentViewMvx.updateCalendarSelectDisplay(
                false,
                calendarsInfo.isAnySync()
            )
            if (calendarsInfo.isAllAvailable()) {
                chimeSettingsFragmentPresenter.getStoredCalendar()?.let {
                    chimeSettingsFragmentViewMvx.setCalendarSelected(
                        it
                    )
                }
                chimeSettingsFragmentViewMvx.updateCalendarSelectDisplay(true)
            }
            // Reload the picker's calendars if they were already fetched
            if (calendarSelectionPicker.hasItems()) {
                // This fetches the calendars again and replaces the picker's list through
                // refreshList.
                onRequestNextPage()
            }
            chimeSettingsFragmentViewMvx.showCalendarsToSingIn(
                chimeSettingsFragmentPresenter.getCalendarsToSignIn()
            )
        }
    }

    /**
     * The picker asks for a page only while it is empty, so the whole calendar list comes from one
     * request and no further pages follow.
     */
    override fun isNextPageAvailable(): Boolean {
        return !calendarSelectionPicker.hasItems()
    }

    override fun onRequestNextPage() {
        chimeSettingsFragmentPresenter.getUserCalendars { calendars ->
            calendarSelectionPicker.refreshList(calendars)
        }
    }

    override fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding {
        val inflate =
            ChimeSelectCalendraItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return inflate
    }

    /**
     * If the binding is not the calendar item type, the cast yields null and the row is left
     * unbound.
     */
    override fun onBindItemHolder(itemHolder: ListItemPickerDialog.ListItemPickerHolder, item: ChimeCalendar) {
        (itemHolder.itemBinding as? ChimeSelectCalendraItemBinding)?.apply {
            calendarName.text = item.name
            calendarEmail.text = item.ownerAccount
        }
    }

    override fun onItemSelected(item: ChimeCalendar) {
        chimeSettingsFragmentViewMvx.setCalendarSelected(item)
    }

    override fun onCalendarSelectClicked() {
        calendarSelectionPicker.show(childFragmentManager, "ListItemPickerDialog")
    }

    override fun onCalendarSingInClicked(data: ChimeSettingsFragmentViewMvx.CalendarSingInData) {
        if (data.isSignedIn) {
            chimeSettingsFragmentPresenter.signOutCalendar(data.calendarType)
        } else if (data.isSignedIn.not()) {
            chimeSettingsFragmentPresenter.signInCalendar(data.calendarType)
        }
    }

    override fun getParentInterface(): MeetingActionInterface? {
        return getParentInterface(MeetingActionInterface::class.java, this)
    }

    private fun goBack() {
        // The screen is deselected before the parent is told about the cancel.
        onDeselected()
        getParentInterface()?.onCancelClicked()
    }
}
