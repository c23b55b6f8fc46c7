// Stand-in for the analytics SDK's MobclickAgent: errors and events are only written to the log.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    fun reportError(context: Context, error: String) {
        Log.e(TAG, "error: $error")
    }

    fun onEventObject(context: Context, eventId: String, map: Map<String, Any>) {
        Log.i(TAG, "event $eventId: $map")
    }
}
