package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.ChimeChatMessage

/**
 * The chat messages of a meeting, the oldest first: [internal] is changed by the storage, [states] is what is shown.
 */
class ChatMessages {
    val internal = ArrayList<ChimeChatMessage>()

    val states: List<ChimeChatMessage>
        get() = internal.toList()
}
