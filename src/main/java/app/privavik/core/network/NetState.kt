package app.privavik.core.network

/** Connectivity as the downloads and the countdown need it. */
data class NetState(val online: Boolean, val wifi: Boolean)
