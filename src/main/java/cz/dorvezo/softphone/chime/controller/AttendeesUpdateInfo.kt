package cz.dorvezo.softphone.chime.controller

/**
 * Which roster attendees (or whose videos, by [updateType]) were added, removed, changed or pinned.
 */
class AttendeesUpdateInfo(val updateType: Update) {
    enum class Update {
        ATTENDEE,
        VIDEO_STATE
    }

    var added: Set<String> = emptySet()
    var removed: Set<String> = emptySet()
    var changed: Set<String> = emptySet()
    var pinned: Set<String> = emptySet()

    fun hasAdded() = added.isNotEmpty()

    fun hasRemoved() = removed.isNotEmpty()

    fun hasChanged() = changed.isNotEmpty()

    fun hasPinned() = pinned.isNotEmpty()
}
