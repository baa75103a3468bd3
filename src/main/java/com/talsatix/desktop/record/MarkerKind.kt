/*
 * The three kinds a recording marker can have, stored in MarkerRow.
 */
package com.talsatix.desktop.record

enum class MarkerKind { TITLE, GAP, LATE }
