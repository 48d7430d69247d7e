/*
 * Row holder that keeps any view binding, so one adapter can host several row layouts.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class BaseModeratorViewHolder(val viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root)
