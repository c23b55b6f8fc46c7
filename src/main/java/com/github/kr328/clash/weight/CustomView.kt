/*
 * Builds a titled row with a fixed left icon; tapping it runs the optional callback, then opens
 * BrowserActivity with link passed as the "url" extra.
 */
package com.github.kr328.clash.weight

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.BrowserActivity
import com.rocket.ef792a2e0dbdf51.R

class CustomView(
    context: Context,
    val title: String?,
    val link: String?,
    onClickListener: (() -> Unit)?
) : FrameLayout(context) {
    lateinit var tvTitle: TextView
    init {
        // Inflates the layout into this frame layout and keeps the title view, which carries both
        // the text and the click handler.
        tvTitle =
            View.inflate(context, R.layout.layout_custom_view, this).findViewById(R.id.tvTitle)
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_personal_left, null),
            null,
            null,
            null
        )
        tvTitle.text = title
        tvTitle.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                // The callback runs before the browser starts; a null link is still passed as the
                // extra.
                if (onClickListener != null) onClickListener()
                val intent = Intent(context, BrowserActivity::class.java)
                intent.putExtra("url",link)
                ActivityUtils.startActivity(intent)

            }

        })
    }
}
