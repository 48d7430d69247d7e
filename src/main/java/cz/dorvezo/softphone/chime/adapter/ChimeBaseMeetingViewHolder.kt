/*
 * Holds a row's view binding, whose root view becomes the RecyclerView row.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class ChimeBaseMeetingViewHolder(val viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root)
