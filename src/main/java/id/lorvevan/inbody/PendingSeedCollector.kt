package id.lorvevan.inbody

import id.lorvevan.inbody.data.local.Session
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingSeedCollector(
    private val viewModel: ClinicViewModel,
) : FlowCollector<Session> {
    private var seededPending = false

    override suspend fun emit(session: Session) {
        // The flag makes the store take pending scans once, from the first session that has
        // any; later emissions only update state.
        if (!seededPending && session.pendingScans.isNotEmpty()) {
            seededPending = true
            this.viewModel.store.replacePending(session.pendingScans)
        }
        this.viewModel._state.update { s ->
            s.copy(
                session = session,
                recentLocalScans = session.recentScans,
                pendingScans = session.pendingScans,
                pastSyncs = session.pastSyncs,
            )
        }
    }
}
