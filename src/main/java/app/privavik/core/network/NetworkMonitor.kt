package app.privavik.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Follows the default network through a ConnectivityManager callback. */
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _state = MutableStateFlow(current())
    val state: StateFlow<NetState> = _state.asStateFlow()

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _state.value = from(caps)
            }

            override fun onLost(network: Network) {
                _state.value = NetState(online = false, wifi = false)
            }
        })
    }

    /** The state right now, read from the active network. */
    fun current(): NetState = from(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })

    private fun from(caps: NetworkCapabilities?): NetState = NetState(
        online = caps != null,
        wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
    )
}
