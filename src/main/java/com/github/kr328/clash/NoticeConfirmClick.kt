package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import com.github.kr328.clash.model.NoticeInfo

/**
 * The notice's OK button: opens the notice link in BrowserActivity when there is one, then goes on
 * to the update check.
 */
class NoticeConfirmClick(
    private val activity: AccelerateActivity,
    private val url: String,
    private val info: NoticeInfo
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (url.isNotEmpty()) {
            val intent = Intent(activity, BrowserActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }
        dialog.dismiss()
        activity.showUpdateDialog(info)
    }
}
