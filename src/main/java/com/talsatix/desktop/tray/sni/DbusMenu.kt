/*
 * Declares the dbusmenu bus interface and the structs its calls carry, so dbus-java can export a
 * tray menu. A host reads the tree through GetLayout: a MenuNode's children are nodes again, each
 * wrapped in a Variant. Item properties come from GetGroupProperties or GetProperty. Event and
 * AboutToShow report what the user does. LayoutUpdated tells hosts a newer revision exists, so
 * they call GetLayout again.
 */
package com.talsatix.desktop.tray.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.TypeRef
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusProperty.Access
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** A menu node with its properties and child nodes, `(ia{sv}av)`. */
class MenuNode(
    @field:Position(0) val id: Int,
    @field:Position(1) val properties: Map<String, Variant<*>>,
    @field:Position(2) val children: List<Variant<*>>,
) : Struct()

/** One item's properties, `(ia{sv})`. */
class ItemProperties(
    @field:Position(0) val id: Int,
    @field:Position(1) val properties: Map<String, Variant<*>>,
) : Struct()

/** A two-value method return. */
class Reply2<A, B>(@field:Position(0) val a: A, @field:Position(1) val b: B) : Tuple()

/** The item's menu, `com.canonical.dbusmenu`. */
@DBusInterfaceName("com.canonical.dbusmenu")
interface DbusMenu : DBusInterface {
    /**
     * These getters are exported as read-only bus properties, not as callable methods.
     */
    @DBusBoundProperty(access = Access.READ) fun getVersion(): UInt32
    @DBusBoundProperty(access = Access.READ) fun getTextDirection(): String
    @DBusBoundProperty(access = Access.READ) fun getStatus(): String
    @DBusBoundProperty(access = Access.READ, type = PathsType::class) fun getIconThemePath(): List<String>

    /**
     * The reply's first value is the layout revision. Its second is the node at parentId.
     */
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Reply2<UInt32, MenuNode>
    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>
    fun GetProperty(id: Int, name: String): Variant<*>
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
    fun AboutToShow(id: Int): Boolean

    /** The layout under [parent] changed to [revision]. */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) : DBusSignal(path, revision, parent)

    /**
     * Carries the full List<String> type for the property annotation, which a plain class literal
     * cannot express after erasure.
     */
    interface PathsType : TypeRef<List<String>>
}
