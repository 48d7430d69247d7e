package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Json

/**
 * A new [value] of the field [name] of a meeting room or account, sent in an update request.
 */
data class FieldChange @JNI constructor(
    @field:JNI val name: String,
    @field:JNI val value: Json
)
