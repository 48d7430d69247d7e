package cz.dorvezo.softphone.chime.data

/**
 * Delivery state of a chat message, kept in [ChimeChatMessage.status] as [value].
 */
enum class MessageStatus(val value: Int) {
    SENDING(0),
    SENT(1),
    FAILED(2)
}
