package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.Json

/**
 * The moderators of a room without the user.
 */
internal class ModeratorControlsHandlerUnAssignModeratorClosure(private val handler: ModeratorControlsHandler) :
    (Array<String>, String) -> Json.Array {
    override fun invoke(moderators: Array<String>, userId: String): Json.Array = handler.removeModerator(moderators, userId)
}
