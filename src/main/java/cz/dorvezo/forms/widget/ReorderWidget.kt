/*
 * Keeps an ordered, comma-separated list of option values as its value. Options parsed at
 * construction feed loadItems, which shows the value's entries as enabled and the remaining
 * options as disabled, and drag reorders come back through onOrderChanged.
 */
package cz.dorvezo.forms.widget

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.data.ItemData
import cz.dorvezo.data.ItemsList
import cz.dorvezo.settings.DraggableAdapter
import cz.dorvezo.theme.Theme
import cz.dorvezo.util.Types

class ReorderWidget(
	dict: Json.Dict?,
) : Item<String>(Item.createLog(ReorderWidget::class.java), dict) {
	companion object Attributes : Item.Attributes() {
		const val HAS_DISABLED = "hasDisabled"
		const val OPTIONS = "options"

		const val TITLE = "title"
		const val VALUE = "value"
	}

	val allItems = mutableMapOf<String, ItemData<String>>()
	var hasDisabled = false

	init {
		if (dict != null) {
			hasDisabled = Types.toBool(dict[HAS_DISABLED], false)

			val opts = Types.asArray(dict[OPTIONS])
			opts?.mapNotNull { it.asDict() }?.forEach {
				val item = ItemData(
					Theme.getString(it[TITLE]),
					Types.toString(it[VALUE]),
					false,
				)
				// A later option with the same value replaces the earlier one in the map.
				allItems[item.value] = item
			}
		}
	}

	override fun loadItems(): ItemsList<String> {
		return ItemsList.Builder<String>().apply {
			// For the value "b,a", b then a are enabled; entries with no matching option are
			// skipped by mapNotNull.
			val enabledValues = Types.toString(value, "").split(",").toList()
			enabledValues.mapNotNull { allItems[it] }.let(::addEnabledItems)
			// Disabled items follow the options' order, since mutableMapOf keeps insertion order.
			allItems.filterKeys { it !in enabledValues }.map { it.value }.let(::addDisabledItems)
		}.build()
	}

	override fun onOrderChanged(itemOrder: String) {
		valueChanged(itemOrder)
	}

	override fun getAdapter(): DraggableAdapter<String> {
		// Without hasDisabled, a plain adapter is built here and wired to onOrderChanged.
		return if (hasDisabled) {
			super.getAdapter()
		} else {
			object : DraggableAdapter<String>(AndroidUtil.getContext(), mDragStartListener) {}.apply {
				setOnItemOrderChanged(::onOrderChanged)
			}
		}
	}
}
