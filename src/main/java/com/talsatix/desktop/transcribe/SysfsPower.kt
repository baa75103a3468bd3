package com.talsatix.desktop.transcribe

import java.nio.file.Files
import java.nio.file.Path

/**
 * Mains power read from Linux's sysfs `power_supply` class.
 */
class SysfsPower(
    private val root: Path = Path.of("/sys/class/power_supply"),
) : PowerSource {
    // Any online mains or USB supply means AC. Otherwise no battery counts as
    // AC, an offline charger as battery, and with no charger listed it is AC
    // unless a battery is discharging. Null when sysfs is missing or unreadable.
    override fun onAc(): Boolean? {
        if (!Files.isDirectory(root)) return null
        return try {
            val supplies = Files.list(root).use { it.toList() }
            // A scope of "Device" marks a supply that powers a peripheral, such as a wireless
            // mouse, not this machine, so it is left out.
            val chargers = supplies.filter { (onAcText(it, "type") == "Mains" || onAcText(it, "type") == "USB") && onAcText(it, "scope") != "Device" }
            when {
                chargers.any { onAcText(it, "online") == "1" } -> true
                else -> {
                    val batteries =
                        supplies.filter { onAcText(it, "type") == "Battery" && onAcText(it, "scope") != "Device" }
                    // && binds tighter than ||, so no battery means AC. Otherwise it is AC only
                    // when no charger is listed and no battery reports Discharging.
                    batteries.isEmpty() || chargers.isEmpty() &&
                        batteries.none { onAcText(it, "status") == "Discharging" }
                }
            }
        } catch (
            _: Exception,
        ) {
            null
        }
    }

    private fun onAcText(
        p: Path,
        name: String,
    ): String? =
        try {
            Files.readString(p.resolve(name)).trim()
        } catch (_: Throwable) {
            null
        }
}
