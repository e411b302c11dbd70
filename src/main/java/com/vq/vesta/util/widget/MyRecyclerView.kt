/*
 * Each show call remembers its view, makes it visible and hides the list; the matching hide call
 * reverses that.
 */
package com.vq.vesta.util.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vq.vesta.util.extension.gone
import com.vq.vesta.util.extension.visible

/** A RecyclerView that gives its place to a loading view or an empty view when asked. */
class MyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var loadingView: View? = null
    private var emptyView: View? = null

    fun showLoadingView(view: View) {
        loadingView = view
        view.visible()
        gone()
    }

    fun hideLoadingView() {
        loadingView?.gone()
        // The list stays hidden while an empty view is showing, so ending a load does not cover
        // the empty state. hideEmptyView shows the list either way.
        if (emptyView?.visibility != View.VISIBLE) visible()
    }

    fun showEmptyView(view: View) {
        emptyView = view
        view.visible()
        gone()
    }

    fun hideEmptyView() {
        emptyView?.gone()
        visible()
    }
}
