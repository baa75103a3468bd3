package com.talsatix.app

import java.util.concurrent.Executor

/** Runs work at once on the calling thread, so a controller's io/net/main hops finish before it returns. */
val direct = Executor { it.run() }
