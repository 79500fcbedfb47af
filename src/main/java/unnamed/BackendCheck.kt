@file:JvmName("BackendCheck")

package unnamed

import co.gartelor.sdk.api.GartelorBackend

// Compares the name of [backend] with the one saved in the repository (the production
// backend's name when none is saved). On a mismatch the store is reset and the new name
// is saved; the result tells whether that happened.
internal suspend fun isBackendChanged(
    repository: BackendRepository,
    gartelorStore: LinkingStore,
    backend: GartelorBackend,
): Result<Boolean> {
    val stored = BackendUtils.customName(backend)?.let { "custom $it" } ?: "production"
    val info = repository.read()
    // When no name is saved, the backend counts as production, so a production backend is
    // unchanged the first time.
    val expected = info.backendList
        ?: BackendUtils.customName(GartelorBackend.production)?.let { "custom $it" } ?: "production"
    if (expected == stored) {
        return Result.success(false)
    }
    // The name is saved only after the reset succeeds. A failure in either step is returned, and
    // true is returned only when both succeed.
    return gartelorStore.reset()
        .mapCatching { repository.update { it.copy(backendList = stored, streamToken = "") }.getOrThrow() }
        .map { true }
}
