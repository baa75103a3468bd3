/*
 * Plain holder for the latitude, longitude and raw timestamp ticks read by
 * JnaAsync.positionResult.
 */
package com.talsatix.desktop.location.winrt

class RawFix(val lat: Double, val lng: Double, val ticks: Long)
