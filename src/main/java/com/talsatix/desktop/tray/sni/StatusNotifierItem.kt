package com.talsatix.desktop.tray.sni

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.TypeRef
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusProperty.Access
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/** One icon image, `(iiay)`: ARGB32 bytes in network order. */
class SniPixmap(
    @field:Position(0) val w: Int,
    @field:Position(1) val h: Int,
    @field:Position(2) val argb: ByteArray,
) : Struct()

/** The item's tooltip, `(sa(iiay)ss)`. */
class SniToolTip(
    @field:Position(0) val iconName: String,
    @field:Position(1) val pixmaps: List<SniPixmap>,
    @field:Position(2) val title: String,
    @field:Position(3) val text: String,
) : Struct()

/** The tray item, `org.kde.StatusNotifierItem`; its properties are read-only. */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    @DBusBoundProperty(access = Access.READ) fun getCategory(): String
    @DBusBoundProperty(access = Access.READ) fun getId(): String
    @DBusBoundProperty(access = Access.READ) fun getTitle(): String
    @DBusBoundProperty(access = Access.READ) fun getStatus(): String
    @DBusBoundProperty(access = Access.READ) fun getWindowId(): Int
    @DBusBoundProperty(access = Access.READ) fun getIconName(): String
    @DBusBoundProperty(access = Access.READ, type = PixmapsType::class) fun getIconPixmap(): List<SniPixmap>
    @DBusBoundProperty(access = Access.READ) fun getToolTip(): SniToolTip
    @DBusBoundProperty(access = Access.READ) fun getItemIsMenu(): Boolean
    @DBusBoundProperty(access = Access.READ) fun getMenu(): DBusPath

    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)
    fun ProvideXdgActivationToken(token: String)

    /** The tooltip changed; hosts read it again. */
    class NewToolTip(path: String) : DBusSignal(path)

    interface PixmapsType : TypeRef<List<SniPixmap>>
}
