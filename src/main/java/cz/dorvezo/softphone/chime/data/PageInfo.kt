package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * One page of a paged backend list: the page [number] (from 0) of [totalPages] pages of [size] items.
 */
data class PageInfo @JNI constructor(
    @field:JNI val number: Int,
    @field:JNI val size: Int,
    @field:JNI val totalPages: Int,
    @field:JNI val totalElements: Long
)
