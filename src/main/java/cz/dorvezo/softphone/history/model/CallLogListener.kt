package cz.dorvezo.softphone.history.model

/** What a call history model tells its owner; see [CallLogModel.Listener]. */
interface CallLogListener {
    /** @param sameQueryString false when the rows changed for a new search text or a removal */
    fun onEventListChanged(sameQueryString: Boolean)

    fun onLoadInProgress(inProgress: Boolean)
}
