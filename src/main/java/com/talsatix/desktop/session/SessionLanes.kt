/*
 * Names the three executors that session work runs on: auth, a scheduled sync lane, and signin.
 */
package com.talsatix.desktop.session

import com.talsatix.desktop.platform.OcThreads
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

interface SessionLanes {

  val auth: ExecutorService

  val sync: ScheduledExecutorService

  val signin: ExecutorService

  /**
   * Shared reads each lane from OcThreads on every access instead of storing it.
   */
  object Shared : SessionLanes {
    override val auth: ExecutorService
      get() = OcThreads.auth
    override val sync: ScheduledExecutorService
      get() = OcThreads.sync
    override val signin: ExecutorService
      get() = OcThreads.signin
  }
}
