/*
 * Six recording states as plain constants; no transition rules are encoded here.
 */
package com.talsatix.desktop.record

enum class RecState { RECORDING, FINALIZING, READY, MISSED, FAILED, BLOCKED }
