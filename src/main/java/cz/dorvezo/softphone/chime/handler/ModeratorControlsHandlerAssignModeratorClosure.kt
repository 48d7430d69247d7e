package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.Json

/**
 * The moderators of a room with the user added.
 */
internal class ModeratorControlsHandlerAssignModeratorClosure(private val handler: ModeratorControlsHandler) :
    (Array<String>, String) -> Json.Array {
    override fun invoke(moderators: Array<String>, userId: String): Json.Array = handler.addModerator(moderators, userId)
}
