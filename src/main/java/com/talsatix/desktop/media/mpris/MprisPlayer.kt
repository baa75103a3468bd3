package com.talsatix.desktop.media.mpris

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusProperty
import org.freedesktop.dbus.annotations.PropertiesEmitsChangedSignal
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * The MPRIS Player interface — `org.mpris.MediaPlayer2.Player`. Methods implement
 * transport; the properties in the property block below publish the player's state
 * and Metadata map.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2.Player")
interface MprisPlayer : DBusInterface {
    // Transport methods.
    fun Next()
    fun Previous()
    fun Pause()
    fun PlayPause()
    fun Stop()
    fun Play()
    /** Relative seek by [offset]. */
    fun Seek(offset: Long)
    /**
     * Per MPRIS, position is in microseconds, and the call is ignored when trackId is not the
     * current track.
     */
    fun SetPosition(trackId: DBusPath, position: Long)
    fun OpenUri(uri: String)

    // Properties — read-write ones annotate both getter and setter.
    @get:DBusBoundProperty(name = "PlaybackStatus")
    val playbackStatus: String

    /**
     * Both getter and setter carry the READ_WRITE binding, so clients can set the rate over the
     * bus.
     */
    @get:DBusBoundProperty(name = "Rate", access = DBusProperty.Access.READ_WRITE)
    @set:DBusBoundProperty(name = "Rate", access = DBusProperty.Access.READ_WRITE)
    var rate: Double

    /**
     * MinimumRate and MaximumRate bound the values Rate may take.
     */
    @get:DBusBoundProperty(name = "MinimumRate")
    val minimumRate: Double

    @get:DBusBoundProperty(name = "MaximumRate")
    val maximumRate: Double

    /**
     * Keys are MPRIS metadata names; values are wrapped in Variant because each key has its own
     * D-Bus type.
     */
    @get:DBusBoundProperty(name = "Metadata")
    val metadata: Map<String, Variant<*>>

    /**
     * Writable like Rate, so both accessors are bound.
     */
    @get:DBusBoundProperty(name = "Volume", access = DBusProperty.Access.READ_WRITE)
    @set:DBusBoundProperty(name = "Volume", access = DBusProperty.Access.READ_WRITE)
    var volume: Double

    /**
     * `EmitChangeSignal.FALSE` — no change signal is emitted for position, so clients read it with Properties.Get: a [Variant]
     * (typed `x` for introspection), since dbus-java 5.1 answers Get on a plain getter with a bare value.
     */
    @get:DBusBoundProperty(name = "Position", type = Long::class, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.FALSE)
    val position: Variant<*>

    @get:DBusBoundProperty(name = "CanGoNext")
    val canGoNext: Boolean

    @get:DBusBoundProperty(name = "CanGoPrevious")
    val canGoPrevious: Boolean

    @get:DBusBoundProperty(name = "CanPlay")
    val canPlay: Boolean

    @get:DBusBoundProperty(name = "CanPause")
    val canPause: Boolean

    @get:DBusBoundProperty(name = "CanSeek")
    val canSeek: Boolean

    /**
     * Per MPRIS, when CanControl is false clients treat the other Can* properties as false.
     */
    @get:DBusBoundProperty(name = "CanControl")
    val canControl: Boolean

    /** `Seeked` signal carrying the new position. */
    class Seeked(
        path: String,
        position: Long,
    ) : DBusSignal(path, position)
}
