/*
 * Polls a network fingerprint on a scheduler and calls onChanged when a reading differs from the
 * previous one. start schedules tick with a fixed delay, beginning at once, and stop cancels it.
 * Both clear the baseline, so the first reading of each run only primes it. The future and last
 * fields are guarded by the object's lock, which running, start, stop and tick all share.
 */
package com.talsatix.desktop.session

import java.net.NetworkInterface
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class DesktopNetworkWatch(

  private val fingerprint: () -> Int = Companion::interfaceFingerprint,

  private val scheduler: ScheduledExecutorService,

  private val periodMs: Long = 30_000L,

  private val onChanged: () -> Unit,
) {

  private var future: ScheduledFuture<*>? = null

  private var last: Int? = null

  val running: Boolean
    @Synchronized get() = future != null

  @Synchronized

  fun start() {
    if (future != null) return
    last = null
    future = scheduler.scheduleWithFixedDelay({ tick() }, 0L, periodMs, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun stop() {
    future?.cancel(false)
    future = null
    last = null
  }

  fun tick() {
    // The first reading after start only primes the baseline; a failed reading is skipped.
    val changed =
      synchronized(this) {
        // Returns when stopped, so a tick that runs after stop does nothing.
        if (future == null) return
        val now = try { fingerprint() } catch (e: Exception) { return }
        val prev = last
        last = now
        prev != null && prev != now
      }
    // onChanged runs outside the lock. For readings 5, 5 and 7 it is called once, on the 7.
    if (changed) onChanged()
  }

  companion object {

    fun interfaceFingerprint(): Int {
      val parts = mutableListOf<String>()
      for (nic in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
        if (!nic.isUp || nic.isLoopback) continue
        parts += nic.name
        for (addr in nic.inetAddresses.toList()) parts += addr.hostAddress.orEmpty()
      }
      // Sorting makes the hash independent of the order in which interfaces and addresses are
      // enumerated.
      return parts.sorted().hashCode()
    }
  }
}
