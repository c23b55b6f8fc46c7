package com.github.kr328.clash

import android.content.DialogInterface
import com.blankj.utilcode.util.SPUtils

/**
 * The notice's "no longer remind" button: stores false under today's date key, which showNotice
 * reads, so the notice is skipped for the rest of the day.
 */
class NoticeNoRemindClick(private val nowString: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        SPUtils.getInstance().put(nowString, false, true)
        dialog.dismiss()
    }
}
