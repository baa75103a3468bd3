package com.talsatix.desktop.media.mpris

import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The MPRIS Root interface — `org.mpris.MediaPlayer2`: [identity] labels the
 * player and [Raise] brings it to the front.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2")
interface MprisRoot : DBusInterface {
    /** Brings the player's UI to the front. */
    fun Raise()

    @get:DBusBoundProperty(name = "Identity")
    val identity: String

    @get:DBusBoundProperty(name = "CanQuit")
    val canQuit: Boolean

    @get:DBusBoundProperty(name = "CanRaise")
    val canRaise: Boolean

    @get:DBusBoundProperty(name = "HasTrackList")
    val hasTrackList: Boolean

    /**
     * The schemes OpenUri is expected to accept.
     */
    @get:DBusBoundProperty(name = "SupportedUriSchemes")
    val supportedUriSchemes: List<String>

    /**
     * The MIME types OpenUri is expected to accept.
     */
    @get:DBusBoundProperty(name = "SupportedMimeTypes")
    val supportedMimeTypes: List<String>
}
