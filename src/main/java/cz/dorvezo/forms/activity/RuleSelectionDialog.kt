/*
 * Shows a bottom sheet that lists rule conditions or rule actions and reports the one the user
 * taps. The caller passes a kind code and a list of integer type codes as arguments. onCreateView
 * turns each code into a RuleItem with the matching factory and hands the list to RulesAdapter. A
 * tap goes from the adapter's callback to the parent's DialogInterface, and then the sheet closes.
 */
package cz.dorvezo.forms.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.data.nrewrite.RuleAction
import cz.dorvezo.data.nrewrite.RuleCondition
import cz.dorvezo.data.nrewrite.RuleItem
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.RuleSelectionDialogBinding
import cz.dorvezo.gui.databinding.RuleSelectionDialogItemBinding
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class RuleSelectionDialog : BottomSheetDialogFragment, ClientFragment<RuleSelectionDialog.DialogInterface> {

    constructor() : super()

    /**
     * Implemented by whatever getParentInterface resolves. It receives the chosen item before the
     * sheet is dismissed.
     */
    interface DialogInterface {
        fun onRuleSelected(ruleItem: RuleItem)
    }

    private lateinit var binding: RuleSelectionDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RuleSelectionDialogBinding.inflate(inflater, container, false)
        // The adapter is attached before the arguments are read, so refreshData below can cast it
        // back. If no parent interface is found, a tap still closes the sheet.
        binding.ruleItemList.adapter = RulesAdapter(binding.root.context) {
            getParentInterface()?.onRuleSelected(it)
            dismiss()
        }

        val type = arguments?.getInt(TYPE_EXTRA)
        val items = arguments?.getIntegerArrayList(ITEMS_EXTRA)

        // A missing or empty list, such as when no arguments were set, closes the sheet at once
        // instead of showing an empty one.
        if (items.isNullOrEmpty()) {
            dismiss()
        } else {
            // An unknown kind code leaves the title empty.
            binding.title.text = when(type) {
                CONDITION -> getString(R.string.condition_type)
                ACTION -> getString(R.string.action_type)
                else -> ""
            }

            // Codes that the factory maps to null are dropped. With an unknown kind, every code is
            // dropped, so kind 5 with codes [1, 2] shows no rows.
            val ruleItemList: List<RuleItem> = items.mapNotNull {
                when(type) {
                    CONDITION -> RuleCondition.fromType(it)
                    ACTION -> RuleAction.fromType(it)
                    else -> null
                }
            }
            ((binding.ruleItemList.adapter) as RulesAdapter).refreshData(ruleItemList)
        }

        return binding.root
    }

    private class RulesAdapter(private val context: Context,
                               val onItemClick: (RuleItem) -> Unit
    ): RecyclerView.Adapter<RulesViewHolder>() {
        
        private val items: MutableList<RuleItem> = arrayListOf()
        
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RulesViewHolder {
            return RulesViewHolder(
                RuleSelectionDialogItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
            ).apply {
                // Each holder gets one listener, which reads the position at click time, so a
                // recycled holder reports the item it shows now. NO_POSITION during a pending
                // update is ignored.
                this.itemView.setOnClickListener {
                    val position = this.adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(items[position])
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RulesViewHolder, position: Int) {
            items[position].let {
                holder.binding.ruleTitle.text = it.title
            }
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        fun refreshData(data: Collection<RuleItem>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }

    private class RulesViewHolder(val binding: RuleSelectionDialogItemBinding)
        : RecyclerView.ViewHolder(binding.root)

    /**
     * Looked up by interface class through the ClientFragment helper. Null means there is no
     * listener.
     */
    override fun getParentInterface(): DialogInterface? = getParentInterface(DialogInterface::class.java, this)

    companion object {
        const val TYPE_EXTRA = "type_extra"
        const val ITEMS_EXTRA = "items_extra"

        /**
         * Values for TYPE_EXTRA. The Type annotation lets lint check that annotated ints are one
         * of these.
         */
        const val CONDITION = 0
        const val ACTION = 1

        @IntDef(CONDITION, ACTION)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Type
    }
}
