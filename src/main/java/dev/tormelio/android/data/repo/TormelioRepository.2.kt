package dev.tormelio.android.data.repo

import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow

// Pairs a host, connects to a saved host and refreshes session snapshots
// for the active host or for all hosts.
class TormelioRepository(
  private val store: HostStore,
  private val connector: HostConnector,
) {
  // Bumped by every operation; results of a superseded operation are dropped.
  private var operationGeneration = 0L
  private val _state = MutableStateFlow(TormelioState())

  suspend fun pair(pairingCode: String) {
    operationGeneration += 1
    val operation = operationGeneration
    val host = activeSavedHost()
    if (host == null) {
      fail("Select a host first")
      return
    }
    if (pairingCode.isBlank()) {
      fail("Pairing token is empty")
      return
    }
    _state.value = _state.value.copy(stage = ConnectionStage.AUTHENTICATING, errorMessage = null)
    val outcome = capture {
      val api = connector.api(host.profile)
      val pairing = api.pair(pairingCode.trim(), host.label)
      val updated = host.copy(token = pairing.token, tokenId = pairing.tokenId)
      // The token is saved before the snapshot loads, so it stays stored even if loading the
      // snapshot then fails.
      store.save(updated)
      val snapshot = loadSnapshot(updated, api)
      snapshot
    }
    outcome.onSuccess { snapshot ->
      if (operation == operationGeneration) {
        _state.value =
          _state.value.copy(
            hosts = summaries(),
            stage = ConnectionStage.CONNECTED,
            snapshot = snapshot,
            snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
            snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
            errorMessage = null,
          )
      }
    }
    outcome.onFailure {
      if (operation == operationGeneration) {
        _state.value =
          _state.value.copy(
            stage = ConnectionStage.NEEDS_LOGIN,
            errorMessage = it.message ?: "Pairing failed",
          )
      }
    }
  }

  suspend fun connect(hostId: String) {
    // Bumping without capturing invalidates any operation in flight; refreshAll bumps again for
    // its own results.
    operationGeneration += 1
    val host = store.load().firstOrNull { it.id == hostId }
    if (host == null) {
      fail("Host not found")
      return
    }
    store.setActiveHost(host.id)
    _state.value =
      _state.value.copy(
        hosts = summaries(),
        activeHostId = host.id,
        stage = if (host.token == null) ConnectionStage.NEEDS_LOGIN else ConnectionStage.LOADING,
        snapshot = null,
        snapshotsByHost = _state.value.snapshotsByHost - host.id,
        snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
        errorMessage = null,
      )
    if (host.token != null) {
      refreshAll()
    }
  }

  suspend fun refresh() {
    operationGeneration += 1
    val operation = operationGeneration
    val host = activeSavedHost()
    if (host == null) {
      fail("Select a host first")
      return
    }
    val token = host.token
    if (token == null) {
      _state.value = _state.value.copy(stage = ConnectionStage.NEEDS_LOGIN)
      return
    }
    // A refresh from CONNECTED stays CONNECTED so the current snapshot remains shown while it
    // loads.
    val wasConnected = _state.value.stage == ConnectionStage.CONNECTED
    _state.value =
      _state.value.copy(
        stage = if (wasConnected) ConnectionStage.CONNECTED else ConnectionStage.LOADING,
        errorMessage = null,
      )
    capture {
        val api = connector.api(host.profile)
        loadSnapshot(host, api, token)
      }
      .onSuccess { snapshot ->
        if (operation == operationGeneration) {
          _state.value =
            _state.value.copy(
              stage = ConnectionStage.CONNECTED,
              snapshot = snapshot,
              snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
              snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
            )
        }
      }
      .onFailure {
        if (operation == operationGeneration) {
          _state.value =
            _state.value.copy(
              snapshotErrorsByHost =
                _state.value.snapshotErrorsByHost + (host.id to (it.message ?: "Could not refresh host"))
            )
          fail(it)
        }
      }
  }

  suspend fun refreshAll() {
    operationGeneration += 1
    val operation = operationGeneration
    val hosts = store.load()
    // The active host comes from state, not the store, so it must already have been selected
    // through connect.
    val active = hosts.firstOrNull { it.id == _state.value.activeHostId }
    if (active == null) {
      fail("Select a host first")
      return
    }
    if (active.token == null) {
      _state.value =
        _state.value.copy(
          stage = ConnectionStage.NEEDS_LOGIN,
          snapshot = null,
          snapshotsByHost = _state.value.snapshotsByHost - active.id,
          snapshotErrorsByHost = _state.value.snapshotErrorsByHost - active.id,
        )
      return
    }
    val wasConnected = _state.value.stage == ConnectionStage.CONNECTED
    _state.value =
      _state.value.copy(
        stage = if (wasConnected) ConnectionStage.CONNECTED else ConnectionStage.LOADING,
        errorMessage = null,
      )
    // Start from the previous maps so a host that fails keeps its last good snapshot next to its
    // new error.
    val snapshots = _state.value.snapshotsByHost.toMutableMap()
    val snapshotErrors = _state.value.snapshotErrorsByHost.toMutableMap()
    // All saved hosts load concurrently; each failure is kept as that host's Result and recorded
    // as its error.
    val results = supervisorScope {
      hosts
        .map { host ->
          async { val result = capture { val api = connector.api(host.profile); loadSnapshot(host, api) }; host to result }
        }
        .awaitAll()
    }
    // A newer operation started during the awaits discards every host's result here, not only the
    // active host's.
    if (operation != operationGeneration) return
    results.forEach { (host, result) ->
      result.onSuccess {
        snapshots[host.id] = it
        snapshotErrors.remove(host.id)
      }
      result.onFailure { snapshotErrors[host.id] = it.message ?: "Could not refresh host" }
    }
    val activeSnapshot = snapshots[active.id]
    val activeError = snapshotErrors[active.id]
    // Only the active host's error sets ERROR; failures on other hosts just sit in
    // snapshotErrorsByHost.
    if (activeError != null) {
      _state.value =
        _state.value.copy(
          stage = ConnectionStage.ERROR,
          snapshot = activeSnapshot,
          snapshotsByHost = snapshots.toMap(),
          snapshotErrorsByHost = snapshotErrors.toMap(),
          errorMessage = activeError,
        )
    } else {
      _state.value =
        _state.value.copy(
          stage = ConnectionStage.CONNECTED,
          snapshot = activeSnapshot,
          snapshotsByHost = snapshots.toMap(),
          snapshotErrorsByHost = snapshotErrors.toMap(),
          errorMessage = null,
        )
    }
  }

}
