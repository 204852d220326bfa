package app.privavik.core.backend

import kotlinx.serialization.Serializable

// ── Response models ───────────────────────────────────────────────────────────

@Serializable
data class UserResponse(
    val user: BackendUser? = null,
    val result: String     = "",
)
