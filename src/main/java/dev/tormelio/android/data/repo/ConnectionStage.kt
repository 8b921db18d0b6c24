package dev.tormelio.android.data.repo

/** Stages of a host connection. */
enum class ConnectionStage {
  IDLE,
  DISCOVERING,
  AWAITING_TRUST,
  NEEDS_LOGIN,
  AUTHENTICATING,
  LOADING,
  CONNECTED,
  ERROR,
}
