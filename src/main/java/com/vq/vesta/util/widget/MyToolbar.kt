/*
 * Inflates its layout into itself and takes the title and right action text from XML attributes.
 * Screens attach listeners in code, and each listener reveals its control.
 */
package com.vq.vesta.util.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vq.vesta.R
import com.vq.vesta.util.extension.visible

/** The screens' title bar: a back control and a right action, each shown once it has a listener. */
class MyToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val backView: TextView
    private val rightActionView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_my_toolbar, this, true)
        backView = findViewById(R.id.text_toolbar_back)
        rightActionView = findViewById(R.id.text_toolbar_right_action)
        // getString gives null for an unset attribute, which leaves that text empty. recycle must
        // follow the reads, and the typed array is not used after it.
        context.obtainStyledAttributes(attrs, R.styleable.MyToolbar).apply {
            findViewById<TextView>(R.id.text_toolbar_title).text = getString(R.styleable.MyToolbar_toolbarTitle)
            rightActionView.text = getString(R.styleable.MyToolbar_rightActionText)
            recycle()
        }
    }

    /**
     * Calling it again replaces the earlier listener.
     */
    fun setOnBackClickListener(listener: (View) -> Unit) {
        backView.visible()
        backView.setOnClickListener(listener)
    }

    fun setOnRightActionClickListener(listener: (View) -> Unit) {
        rightActionView.visible()
        rightActionView.setOnClickListener(listener)
    }
}
