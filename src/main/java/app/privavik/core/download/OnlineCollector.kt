/*
 * Calls the repository's schedule() for each emitted network state marked online and ignores
 * offline states.
 */
package app.privavik.core.download

import app.privavik.core.network.NetState
import kotlinx.coroutines.flow.FlowCollector

private class OnlineCollector(private val repository: DownloadRepository) : FlowCollector<NetState> {
    override suspend fun emit(value: NetState) {
        if (value.online) repository.schedule()
    }
}
