// Stand-in for the Amazon Chime SDK for Android (not served by any registry): its meeting session.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.DefaultAudioVideoFacade

class DefaultMeetingSession(
    override val configuration: MeetingSessionConfiguration,
    context: Context
) : MeetingSession {
    override val audioVideo: AudioVideoFacade = DefaultAudioVideoFacade(context, configuration)
}
