package com.talsatix.desktop.record.ui

/** A segment of an axis: from [from] to [to], starting at position [x0]. */
public data class AxisPart(public val from: Int, public val to: Int, public val x0: Float)
