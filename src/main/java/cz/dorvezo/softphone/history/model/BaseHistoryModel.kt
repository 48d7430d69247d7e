package cz.dorvezo.softphone.history.model

/** A call history source the history screen can filter, search and delete in. */
interface BaseHistoryModel : CallLogModel {
    fun reloadAllEvents()

    fun deleteSelectedItems(selectedPositions: List<Int>)

    /** @param filter id of the filter menu item */
    fun onFilterChanged(filter: Int)

    fun updateQueryString(s: String)
}
