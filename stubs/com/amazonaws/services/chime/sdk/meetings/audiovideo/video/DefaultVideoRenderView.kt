// Stand-in for the Amazon Chime SDK for Android (not served by any registry): its video tile view.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Shows the bound tile. The stand-in receives no video frames: a bound tile shows as a dark surface,
 * mirrored for the local camera as the real renderer does.
 */
open class DefaultVideoRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), VideoRenderView {

    var tileState: VideoTileState? = null
        private set

    var mirror: Boolean = false

    override fun onTileBound(tileState: VideoTileState?) {
        this.tileState = tileState
        mirror = tileState?.isLocalTile == true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (tileState != null) {
            canvas.drawColor(Color.DKGRAY)
        }
    }
}
