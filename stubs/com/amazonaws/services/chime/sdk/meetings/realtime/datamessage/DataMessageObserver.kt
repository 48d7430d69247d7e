package com.amazonaws.services.chime.sdk.meetings.realtime.datamessage

interface DataMessageObserver {
    fun onDataMessageReceived(dataMessage: DataMessage)
}
