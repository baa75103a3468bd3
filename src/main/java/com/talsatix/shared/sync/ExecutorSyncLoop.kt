package com.talsatix.shared.sync

import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Where the sync runner's runs happen: one scheduled lane, so runs never overlap. */
class ExecutorSyncLoop(private val exec: ScheduledExecutorService) {
    fun schedule(delayMs: Long, task: () -> Unit): Future<*> =
        exec.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
}
