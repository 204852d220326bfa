package app.privavik.core.network

/** Connectivity as the downloads and the countdown need it. */
data class NetState(val online: Boolean, val wifi: Boolean) {
    /** Whether a transfer may run: online, and on Wi-Fi when [wifiOnly] is set. */
    fun canDownload(wifiOnly: Boolean) = online && (!wifiOnly || wifi)
}
