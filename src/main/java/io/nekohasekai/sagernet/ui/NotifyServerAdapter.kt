/*
 * Tells the server list adapter that its whole data set changed.
 */
package io.nekohasekai.sagernet.ui

internal fun notifyServerAdapter(activity: FunmegoActivity) {
    activity.serverAdapter.notifyDataSetChanged()
}
