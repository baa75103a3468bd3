package com.talsatix.desktop.packaging

import java.nio.file.Path

/** Parsed `--selftest` invocation ([SelfTest.parseArgs]). */
sealed interface SelfTestArgs {
    /** Self-test writes its status file here. */
    data class Run(val out: Path) : SelfTestArgs
    /** `--selftest` without an output path. */
    data object Usage : SelfTestArgs
}
