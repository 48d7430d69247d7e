/*
 * Lists dial-in phone numbers, each with its description. When typeInfo is set, the description is
 * hidden and the number is restyled with the meeting-info text style.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.DialInNumberItemBinding
import cz.dorvezo.softphone.chime.data.ChimePstnPhoneNumberInfo

class DialInNumbersAdapter(
  private val context: Context,
  private val typeInfo: Boolean = false) : BaseModeratorAdapter<ChimePstnPhoneNumberInfo>() {

  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder {
    return BaseModeratorViewHolder(DialInNumberItemBinding.inflate(LayoutInflater.from(context), parent, false))
  }

  override fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int) {
    val phoneNumberInfo = items[position]
    val viewBinding = holder.viewBinding as DialInNumberItemBinding
    viewBinding.numberView.text = phoneNumberInfo.phoneNumber
    viewBinding.descriptionView.text = phoneNumberInfo.description
    // typeInfo is fixed for the adapter's lifetime, so every holder gets the same treatment. That
    // is why no branch restores the description's visibility.
    if(typeInfo) {
      viewBinding.descriptionView.visibility = View.GONE
      viewBinding.numberView.setTextAppearance(R.style.ChimeMeetingInfoItemTextStyle)
    }
  }
}
