/*
 * Publishes a tray icon and its menu over D-Bus, using the StatusNotifierItem and dbusmenu
 * interfaces. The constructor exports two objects, claims a unique bus name, subscribes to owner
 * changes of the watcher name and then registers; if any of these steps fails, the subscription
 * and connection are dropped before the error is rethrown. update() swaps the menu items and
 * tooltip under a lock, bumps a revision when the items change, and sends change signals on the
 * lane executor. The exported objects read that shared state to answer layout and property
 * queries, and turn activations and clicks into commands or picks. close() sets a flag that the
 * callbacks check, then tears everything down.
 */
package com.talsatix.desktop.tray.sni

import com.talsatix.desktop.notify.dbus.connect
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.sniPixmaps
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * StatusNotifierItem owner: exports the item at `/StatusNotifierItem` and its dbusmenu at `/MenuBar`,
 * then registers with the StatusNotifierWatcher. Blocking connection calls made in response to
 * signals are run on [lane] rather than on the D-Bus dispatch thread.
 */
class SniTray(
    busAddress: String?,
    private val commands: (TrayCommand) -> Unit,
    private val hostChanged: (Boolean) -> Unit,
    private val lane: Executor,
    private val picked: (String) -> Unit = {},
    private val log: (String) -> Unit,
) : AutoCloseable {

    private val connection: DBusConnection = connect(busAddress)

    private companion object {
        // Shared by all instances in the process, so two trays in process 4242 get names ending
        // "-4242-1" and "-4242-2".
        val SEQ = AtomicInteger(0)
    }

    /** Unique per process and per tray instance. */
    internal val busName: String =
        "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-${SEQ.incrementAndGet()}"

    // Built on the first icon request, not at construction.
    private val pixmaps: List<SniPixmap> by lazy {
        sniPixmaps(false).map { (w, h, argb) -> SniPixmap(w, h, argb) }
    }

    private val closed = AtomicBoolean(false)
    // Guards items and revision as a pair, so GetLayout never pairs new items with an old
    // revision.
    private val lock = Any()

    @Volatile private var items: List<SniItem> = emptyList()
    @Volatile private var tooltip: String = ""
    // Starts at 1 and only grows; it is sent in both LayoutUpdated and GetLayout replies.
    @Volatile private var revision = 1L

    @Volatile var hostLive = false
        private set

    // Coordinates passed to the last Activate; null until the first one.
    @Volatile var lastAnchor: Pair<Int, Int>? = null
        private set

    // Kept so that both close and the constructor's failure path can remove the signal
    // subscription.
    private var handler: AutoCloseable? = null

    init {
        try {
            // Objects and name are set up before registering, so the watcher can query them as
            // soon as it learns the name.
            connection.exportObject("/StatusNotifierItem", ItemObject())
            connection.exportObject("/MenuBar", MenuObject())
            connection.requestBusName(busName)
            handler = connection.addSigHandler(DBus.NameOwnerChanged::class.java) { signal ->
                if (signal.name == "org.kde.StatusNotifierWatcher") {
                    // A null or empty new owner means the watcher left the bus; any other owner
                    // means it appeared.
                    onWatcher(!signal.newOwner.isNullOrEmpty())
                }
            }
            hostLive = register()
        } catch (e: Throwable) {
            runCatching { handler?.close() }
            runCatching { connection.disconnect() }
            throw e
        }
        log("tray sni name=$busName host=$hostLive")
    }

    private fun register(): Boolean {
        connection.getRemoteObject(
            "org.kde.StatusNotifierWatcher",
            "/StatusNotifierWatcher",
            StatusNotifierWatcher::class.java,
        ).RegisterStatusNotifierItem(busName)
        // The result comes from hostRegistered after the call, not from the registration call
        // itself.
        return hostRegistered(connection)
    }

    private fun onWatcher(present: Boolean) {
        if (closed.get()) return
        if (!present) {
            hostLive = false
            log("tray sni host lost")
            hostChanged(false)
            return
        }
        // Blocking call → off the DBus dispatch thread.
        lane.execute {
            if (closed.get()) return@execute
            // A failed registration is treated the same as no host.
            val live = runCatching { register() }.getOrDefault(false)
            hostLive = live
            log("tray sni host back live=$live")
            // Only a live host is reported; a failed re-registration leaves hostLive false without
            // notifying.
            if (live) hostChanged(true)
        }
    }

    /** Emits signals only when the layout or the tooltip actually changed. */
    fun update(next: List<SniItem>, nextTooltip: String?) {
        val tip = nextTooltip ?: ""
        var layoutChanged = false
        var tooltipChanged = false
        // Filled inside the lock and read afterwards, so the signals use the values decided under
        // the lock.
        var rev = 0L
        synchronized(lock) {
            if (closed.get()) return
            if (next != items) {
                items = next
                revision += 1
                layoutChanged = true
            }
            if (tip != tooltip) {
                tooltip = tip
                tooltipChanged = true
            }
            rev = revision
        }
        // Identical items and tooltip queue nothing.
        if (!layoutChanged && !tooltipChanged) return
        lane.execute {
            if (closed.get()) return@execute
            runCatching {
                // Sends the revision captured under the lock; parent 0 is the menu root.
                if (layoutChanged) connection.sendMessage(DbusMenu.LayoutUpdated("/MenuBar", UInt32(rev), 0))
                if (tooltipChanged) connection.sendMessage(StatusNotifierItem.NewToolTip("/StatusNotifierItem"))
            }.onFailure { log("tray sni emit failed ${it.javaClass.simpleName}") }
        }
    }

    /** Idempotent. */
    override fun close() {
        // Only the first caller proceeds; each later call returns at once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { handler?.close() }
        runCatching { connection.releaseBusName(busName) }
        runCatching { connection.unExportObject("/StatusNotifierItem") }
        runCatching { connection.unExportObject("/MenuBar") }
        runCatching { connection.disconnect() }
        log("tray sni closed")
    }

    private fun run(command: TrayCommand?) {
        if (command != null && !closed.get()) commands(command)
    }

    // Depth-first with parents before children: [A[B,C],D] becomes A, B, C, D.
    private fun flat(list: List<SniItem>): List<SniItem> = list.flatMap { listOf(it) + flat(it.children) }

    private fun node(item: SniItem, depth: Int = 0): MenuNode {
        val props = LinkedHashMap<String, Variant<*>>()
        if (item.divider) props["type"] = Variant("separator") else {
            // A single underscore marks a mnemonic, so "File_Name" is sent as "File__Name" to show
            // the underscore.
            props["label"] = Variant(item.label.replace("_", "__")) // mnemonic escaping
            props["enabled"] = Variant(item.enabled)
        }
        props["visible"] = Variant(true)
        if (item.children.isNotEmpty()) props["children-display"] = Variant("submenu")
        // Depth 0 gives no children, a negative depth recurses without limit, and a positive depth
        // counts down; with depth 1 the children are built at depth 0, so grandchildren are left
        // out.
        val children = if (depth == 0) emptyList() else item.children.map {
            Variant(node(it, if (depth < 0) depth else depth - 1), "(ia{sv}av)") // recursive Variants
        }
        return MenuNode(item.id, props, children)
    }

    private inner class ItemObject : StatusNotifierItem {
        override fun getObjectPath() = "/StatusNotifierItem"
        override fun isRemote() = false
        override fun getCategory() = Variant("ApplicationStatus")
        override fun getId() = Variant("talsatix")
        override fun getTitle() = Variant("TalsaTix")
        override fun getStatus() = Variant("Active")
        override fun getWindowId() = Variant(0)
        override fun getIconName() = Variant("")
        override fun getIconPixmap() = Variant(pixmaps, "a(iiay)")
        /**
         * Fields are icon name, icon pixmaps, title and the current tooltip text.
         */
        override fun getToolTip() = Variant(SniToolTip("", emptyList(), "TalsaTix", tooltip), "(sa(iiay)ss)")
        override fun getItemIsMenu() = Variant(false)
        override fun getMenu() = Variant(DBusPath("/MenuBar"))
        override fun Activate(x: Int, y: Int) {
            // The position is stored before the toggle runs, so the command handler can read it.
            lastAnchor = x to y
            run(TrayCommand.TOGGLE_WINDOW)
        }
        override fun SecondaryActivate(x: Int, y: Int) = run(TrayCommand.PLAY_PAUSE)
        override fun ContextMenu(x: Int, y: Int) = Unit
        override fun Scroll(delta: Int, orientation: String) = Unit
        override fun ProvideXdgActivationToken(token: String) = Unit
    }

    private inner class MenuObject : DbusMenu {
        override fun getObjectPath() = "/MenuBar"
        override fun isRemote() = false
        override fun getVersion() = UInt32(3)
        override fun getTextDirection() = "ltr"
        override fun getStatus() = "normal"
        override fun getIconThemePath() = emptyList<String>()

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Reply2<UInt32, MenuNode> {
            // Items and revision are read together so the reply describes one consistent state.
            val (snapshot, rev) = synchronized(lock) { items to revision }
            val node = if (parentId == 0) {
                val children = if (recursionDepth == 0) emptyList() else snapshot.map {
                    Variant(node(it, if (recursionDepth < 0) recursionDepth else recursionDepth - 1), "(ia{sv}av)")
                }
                // The root, id 0, is not an item; it is built here to hold the top-level entries.
                MenuNode(0, mapOf("children-display" to Variant("submenu")), children)
            } else flat(snapshot).firstOrNull { it.id == parentId }?.let { node(it, recursionDepth) }
                ?: MenuNode(parentId, emptyMap(), emptyList())
            return Reply2(UInt32(rev), node)
        }

        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> {
            // Reads the volatile reference without the lock; one update cannot be seen
            // half-applied, because the list is replaced as a whole.
            val all = flat(items)
            // An empty id list means every item in the tree.
            return (if (ids.isEmpty()) all.map { it.id } else ids).mapNotNull { id ->
                all.firstOrNull { it.id == id }?.let { ItemProperties(id, node(it).properties) }
            }
        }

        override fun GetProperty(id: Int, name: String): Variant<*> =
            flat(items).firstOrNull { it.id == id }?.let { node(it).properties[name] } ?: Variant("")

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            // Only clicks act; other event kinds are ignored.
            if (eventId != "clicked") return
            val item = flat(items).firstOrNull { it.id == id } ?: return
            if (!item.enabled || closed.get()) return
            // A pick takes precedence over the command, and run ignores a null command.
            item.pick?.let(picked) ?: run(item.command)
        }

        /**
         * Returning false tells the host the menu needs no refresh before showing.
         */
        override fun AboutToShow(id: Int) = false
    }
}
