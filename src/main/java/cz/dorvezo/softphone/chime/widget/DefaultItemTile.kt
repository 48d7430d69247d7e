/*
 * Sizes a tile's square icon container and the icon inside it, first from the tileIconSize
 * attribute in the constructor and later from a TileType through adjustItem. Both paths end in
 * setLayoutDimensions. It gives the container the requested size and derives the icon from that
 * width alone: half as wide, and 1.1555 times that width tall.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeDefaultTileBinding

class DefaultItemTile @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    private val chimeDefaultTileBinding: ChimeDefaultTileBinding

    enum class TileType {
        SMALL, MEDIUM, LARGE, XLARGE
    }

    private var isSmallTile: Boolean

    init {
        val inflater = LayoutInflater.from(context)
        chimeDefaultTileBinding = ChimeDefaultTileBinding.inflate(inflater, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemTile)
        isSmallTile = typedArray.getBoolean(R.styleable.DefaultItemTile_isSmallTile, false)
        val layoutSize = typedArray.getDimensionPixelSize(R.styleable.DefaultItemTile_tileIconSize, ViewGroup.LayoutParams.WRAP_CONTENT)
        setLayoutDimensions(layoutSize, layoutSize)
        typedArray.recycle()
    }

    /**
     * SMALL and LARGE map to their own dimension resources, while MEDIUM and XLARGE both fall to
     * the medium one. The chosen id is then resolved through AndroidUtil.getDimension.
     */
    private fun getDimension(tileType: TileType, large: Int, medium: Int, small: Int) = AndroidUtil.getDimension(when (tileType) {
        TileType.SMALL -> small
        TileType.LARGE -> large
        else -> medium
    })

    fun adjustItem(tileType: TileType) {
        val defaultItemSize = getDimension(tileType, R.dimen.chime_meeting_large_tile_icon_size, R.dimen.chime_meeting_medium_tile_icon_size, R.dimen.chime_meeting_small_tile_icon_size)

        setLayoutDimensions(defaultItemSize, defaultItemSize)
    }

    private fun setLayoutDimensions(newWidth: Int, newHeight: Int) {
        // The cast requires the container's params to be RelativeLayout.LayoutParams. The params
        // are assigned back afterwards so the view picks up the new size.
        val layoutParams = chimeDefaultTileBinding.tileIconLayout.layoutParams as LayoutParams
        layoutParams.width = newWidth
        layoutParams.height = newHeight
        chimeDefaultTileBinding.tileIconLayout.layoutParams = layoutParams

        // Image view dimensions
        val iconViewParams = chimeDefaultTileBinding.tileIconView.layoutParams
        iconViewParams.width = (newWidth * WIDTH_FACTOR).toInt()
        // Height follows the computed width, not newHeight. For example, a 100 px tile gives an
        // icon 50 px wide and (50 * 1.1555).toInt() = 57 px tall.
        iconViewParams.height = (iconViewParams.width * HEIGHT_FACTOR).toInt()
        chimeDefaultTileBinding.tileIconView.layoutParams = iconViewParams
    }

    companion object {
        private const val WIDTH_FACTOR = 0.5f
        private const val HEIGHT_FACTOR = 1.1555f
        private const val DEFAULT_SIZE = 11f
    }

}
