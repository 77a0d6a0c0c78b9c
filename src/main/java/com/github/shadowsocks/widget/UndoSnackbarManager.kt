/*
 * Holds removed Int-and-item pairs behind a snackbar that offers undo. Each remove call adds to
 * one shared recycle bin and shows a new snackbar counting the whole bin. The undo action hands
 * the bin back reversed and empties it, and a swipe, timeout or manual dismissal passes the bin to
 * commit and empties it. flush dismisses the latest snackbar, which commits its batch.
 */
package com.github.shadowsocks.widget

import android.support.design.widget.Snackbar
import android.view.View

import com.github.shadowsocks.R

class UndoSnackbarManager<T>(
        private val view: View,
        private val undo: (List<Pair<Int, T>>) -> Unit,
        commit: ((List<Pair<Int, T>>) -> Unit)? = null) {
    private var last: Snackbar? = null
    private val recycleBin = ArrayList<Pair<Int, T>>()
    private val removedCallback = object : Snackbar.Callback() {
        override fun onDismissed(snackbar: Snackbar?, event: Int) {
            when (event) {
                // Only these dismissals commit the batch; after the undo action the bin is already
                // empty, and a newer snackbar replacing this one keeps the bin and stays the one
                // that flush dismisses.
                Snackbar.Callback.DISMISS_EVENT_SWIPE, Snackbar.Callback.DISMISS_EVENT_TIMEOUT,
                Snackbar.Callback.DISMISS_EVENT_MANUAL -> {
                    commit?.invoke(recycleBin)
                    recycleBin.clear()
                    last = null
                }
                else -> if (last === snackbar) last = null
            }
        }
    }

    fun flush() {
        last?.dismiss()
        last = null
    }
    fun remove(items: Collection<Pair<Int, T>>) {
        recycleBin += items
        // Counts the whole bin, so removing 2 items after 3 pending ones shows 5.
        val number = recycleBin.size
        last = Snackbar.make(view, view.resources.getQuantityString(R.plurals.removed, number, number),
                Snackbar.LENGTH_LONG)
                .addCallback(removedCallback)
                .setAction(R.string.undo) {
                    // Passes the newest removals first: a bin of [a, b] arrives as [b, a].
                    undo(recycleBin.reversed())
                    recycleBin.clear()
                }.apply { show() }
    }
    fun remove(vararg items: Pair<Int, T>) = remove(items.toList())
}
