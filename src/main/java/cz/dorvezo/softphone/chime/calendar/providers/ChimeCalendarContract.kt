package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.CalendarType

/**
 * Contract object, containing definitions, used by Chime to communicate with Android calendar.
 */
class ChimeCalendarContract {

    /**
     * Contract to a calendar event entity.
     */
    class Events {
        companion object {
            const val ID = "id"
            const val CALENDAR_ID = "calendarId"
            const val OWNER_ACCOUNT = "ownerAccount"
            const val TITLE = "title"
            const val DESCRIPTION = "description"
            const val DTSTART = "eventStartDate"
            const val DTEND = "eventEndDate"

            private val nativeContractMapping: Map<String, String> = mapOf(
                ID to CalendarContract.Events._ID,
                CALENDAR_ID to CalendarContract.Events.CALENDAR_ID,
                OWNER_ACCOUNT to CalendarContract.Events.OWNER_ACCOUNT,
                TITLE to CalendarContract.Events.TITLE,
                DESCRIPTION to CalendarContract.Events.DESCRIPTION,
                DTSTART to CalendarContract.Events.DTSTART,
                DTEND to CalendarContract.Events.DTEND,
            )

            /**
             * Converts Chime selection to a format compatible with Android Calendar content providers.
             * @param chimeSelectionString Selection to be converted.
             * @return Selection converted in a native format.
             */
            fun convertSelectionToNative(chimeSelectionString: String): String =
                convertSelection(nativeContractMapping, chimeSelectionString)
        }
    }

    /**
     * Contract to a calendar entity.
     */
    class Calendars {
        companion object {
            const val ID = "id"
            const val OWNER_ACCOUNT = "ownerAccount"
            const val CALENDAR_DISPLAY_NAME = "calendarName"

            private val nativeContractMapping: Map<String, String> = mapOf(
                ID to CalendarContract.Calendars._ID,
                OWNER_ACCOUNT to CalendarContract.Calendars.OWNER_ACCOUNT,
                CALENDAR_DISPLAY_NAME to CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            )

            /**
             * Converts Chime selection to a format compatible with Android Calendar content providers.
             * @param chimeSelectionString Selection to be converted.
             * @return Selection converted in a native format.
             */
            fun convertSelectionToNative(chimeSelectionString: String): String =
                convertSelection(nativeContractMapping, chimeSelectionString)
        }
    }

    class ScheduleEventWithNativeUIContract(
        private val findProvider: (type: CalendarType) -> CalendarProviderInterface
    ) :
        ActivityResultContract<ChimeCalendarProviders.ScheduleEventData, String?>() {


        override fun createIntent(
            context: Context,
            data: ChimeCalendarProviders.ScheduleEventData
        ): Intent {
            val provider = findProvider(data.calendar.calendarType)
            return provider.getEventIntent(data.event)?.apply {
                putExtra(
                    CalendarContract.Events.OWNER_ACCOUNT,
                    data.event.ownerAccount
                )
                putExtra(
                    CalendarContract.Events.CALENDAR_ID,
                    data.event.calendarId
                )
                putExtra(
                    CalendarContract.Events.TITLE,
                    data.event.title
                )
                putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    data.event.description
                )
                putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    data.event.eventStartDate.time
                )

                putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME,
                    data.event.eventEndDate.time
                )
            } ?: Intent()
        }

        override fun parseResult(resultCode: Int, intent: Intent?): String? =
            intent?.toString()

    }

    companion object {
        /**
         * Converts Chime selection to a format compatible with Android Calendar content providers.
         * @param adapterMap Map of keys to replace for exact selection.
         * @param chimeSelectionString Selection to be converted.
         * @return Selection converted in a native format.
         */
        private fun convertSelection(adapterMap: Map<String, String>, chimeSelectionString: String): String {
            val result = StringBuilder(chimeSelectionString)

            adapterMap
                .forEach { map ->
                    Regex("(^| )${map.key}( |$)").find(result, 0)?.value?.let {
                        val replacement = it.replace(map.key, map.value)
                        val newString = it.toRegex().replace(result, replacement)
                        result.clear()
                        result.append(newString)
                    }
                }

            return result.toString()
        }
    }
}
