package com.talsatix.desktop.record.ui

/** The station to record from. */
data class PickStation(
  val id: String,
  val slug: String,
  val name: String,
  val logo: String?,
  val streamUrl: String? = null,
)
