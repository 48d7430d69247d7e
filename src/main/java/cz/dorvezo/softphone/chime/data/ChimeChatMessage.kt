/*
 * Holds one chat message's id, sender, display name, text and creation time, with status
 * defaulting to 0.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

data class ChimeChatMessage @JNI constructor(
    val id: String,
    val senderAccountId: String,
    val displayName: String,
    val content: String,
    val createdAt: Timestamp,
    val status: Int = 0,
)
