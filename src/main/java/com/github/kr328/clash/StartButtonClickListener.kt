/*
 * Handles taps on the start button. While the VPN runs, it broadcasts a stop request. Otherwise it
 * needs a selected node, and either no user info yet or remaining traffic, before calling
 * startClashService. If that returns an Intent, the Intent is launched for the VPN permission. If
 * it returns nothing, the speed animation starts at once. A missing node or no traffic shows a
 * non-cancelable dialog instead; the traffic dialog can open BrowserActivity on the buy URL.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import bridge.Bridge
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.remote.Broadcasts
import com.rocket.ef792a2e0dbdf51.R

class StartButtonClickListener(private val activity: AccelerateActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (Broadcasts.vpnRunning) {
            activity.sendBroadcastSelf(
                Intent("com.github.kr328.clash.common.intent.action.clash.REQUEST_STOP")
            )
        } else {
            if (activity.curNodeName.isEmpty()) {
                val mDialog = AlertDialog.Builder(activity.mActivity)
                mDialog.setTitle(R.string.tips)
                mDialog.setMessage(R.string.dialog_no_node_selected)
                mDialog.setCancelable(false)
                mDialog.setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> }
                mDialog.show()
            } else {
                val ui = activity.userInfo
                // A null userInfo is allowed through, so starting works before the user info has
                // loaded. Otherwise isResidualTraffic must be true.
                if (null == ui || ui.isResidualTraffic) {
                    // This is set before starting, so ChangeSpeedSuccessRunnable later takes its
                    // click branch.
                    activity.isClickSpeed = true
                    val conflict = activity.startClashService(true)
                    if (conflict != null) {
                        val requestPermissionIntent =
                            conflict.also {
                                // If no activity can handle the permission Intent, a snackbar
                                // reports the missing VPN component and the click ends with
                                // nothing launched.
                                if (activity.packageManager.resolveActivity(
                                        it,
                                        0
                                    ) == null
                                ) {
                                    activity.showSnackbarException(
                                        activity.getString(R.string.missing_vpn_component),
                                        null
                                    )
                                    return
                                }
                            }
                        // Request code 1 tags this permission request when its result returns to
                        // the activity.
                        activity.startActivityForResult(
                            requestPermissionIntent,
                            1
                        )
                    } else {
                        activity.changeDuringSpeed()
                    }
                } else {
                    val mDialog = AlertDialog.Builder(activity.mActivity)
                    mDialog.setTitle(R.string.tips)
                    mDialog.setMessage(R.string.dialog_no_traffic)
                    mDialog.setCancelable(false)
                    mDialog.setPositiveButton(R.string.go_buy) { _: DialogInterface?, _: Int ->
                        val intent = Intent(activity.mActivity, BrowserActivity::class.java)
                        intent.putExtra("url", Bridge.getBuyUrl(Utils.getApp().filesDir.absolutePath))
                        activity.startActivity(intent)
                    }
                    mDialog.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> }
                    mDialog.show()
                }
            }
        }
    }
}
