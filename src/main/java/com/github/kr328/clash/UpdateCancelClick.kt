package com.github.kr328.clash

import android.content.DialogInterface

/**
 * The update dialog's cancel button: only closes the dialog.
 */
object UpdateCancelClick : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
