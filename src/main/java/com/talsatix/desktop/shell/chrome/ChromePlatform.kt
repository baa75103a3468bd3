package com.talsatix.desktop.shell.chrome

/** The desktop targets that share the generic JVM source set. */
enum class ChromePlatform {
    MACOS,
    WINDOWS,
    LINUX,
    ;

    companion object {
        /** Case-insensitive OS-name classifier the other resolvers pivot on. */
        fun of(osName: String): ChromePlatform {
            val name = osName.lowercase()
            // Mac is matched first because "darwin" contains "win"; any unmatched name, including
            // empty, resolves to LINUX.
            return when {
                "mac" in name || "darwin" in name -> MACOS
                "win" in name -> WINDOWS
                else -> LINUX
            }
        }
    }
}
