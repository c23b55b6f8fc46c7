/*
 * Builds a vertical list of text rows. build runs a block with the layout as receiver, and each
 * option call inside it appends one TextView with a leading icon and a click handler.
 */
package com.github.kr328.clash.weight

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Vertical list of clickable rows, one per option(), in call order.
 */
class CommonUiLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun build(block: CommonUiLayout.() -> Unit) {
        block()
    }

    fun option(title: String, icon: Drawable? = null, onClick: () -> Unit) {
        // 16 dp converted to pixels, at density 2 for example 32 px, used both as padding and as
        // the gap beside the icon.
        val padding = (16 * resources.displayMetrics.density).toInt()
        addView(TextView(context).apply {
            text = title
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = padding
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onClick() }
        })
    }
}
