package cz.dorvezo.softphone.chime.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the list is scrolled to its end (the top for a list growing upwards),
 * and not again until [loadingComplete] is called.
 */
class RecyclerViewScrollListener(private val loadingCallback: () -> Unit) : RecyclerView.OnScrollListener() {

    private var loading = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (loading || (dx == 0 && dy == 0)) {
            return
        }
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val reachedEnd = if (dy < 0) {
            layoutManager.findFirstVisibleItemPosition() == 0
        } else {
            layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
        }
        if (reachedEnd) {
            loading = true
            loadingCallback()
        }
    }

    fun loadingComplete() {
        loading = false
    }
}
