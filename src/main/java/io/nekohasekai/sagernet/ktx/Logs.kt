package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {
    private const val TAG = "SagerNet"

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun w(t: Throwable) {
        Log.w(TAG, t)
    }
}
