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
import org.freedesktop.dbus.types.Variant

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

/**
 * The tray item, `org.kde.StatusNotifierItem`; its properties are read-only. Getters return a [Variant] (with [DBusBoundProperty.type]
 * for introspection) because dbus-java 5.1 answers Properties.Get on a plain getter with a bare value, which hosts that read
 * with Get (sd-bus, GDBus with a `(v)` reply type) refuse.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    @DBusBoundProperty(access = Access.READ, type = String::class) fun getCategory(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = String::class) fun getId(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = String::class) fun getTitle(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = String::class) fun getStatus(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = Int::class) fun getWindowId(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = String::class) fun getIconName(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = PixmapsType::class) fun getIconPixmap(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = SniToolTip::class) fun getToolTip(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = Boolean::class) fun getItemIsMenu(): Variant<*>
    @DBusBoundProperty(access = Access.READ, type = DBusPath::class) fun getMenu(): Variant<*>

    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)
    fun ProvideXdgActivationToken(token: String)

    /** The tooltip changed; hosts read it again. */
    class NewToolTip(path: String) : DBusSignal(path)

    interface PixmapsType : TypeRef<List<SniPixmap>>
}
