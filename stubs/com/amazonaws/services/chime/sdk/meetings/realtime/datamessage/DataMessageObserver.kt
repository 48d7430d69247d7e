// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of the data messages.
package com.amazonaws.services.chime.sdk.meetings.realtime.datamessage

interface DataMessageObserver {
    fun onDataMessageReceived(dataMessage: DataMessage)
}
