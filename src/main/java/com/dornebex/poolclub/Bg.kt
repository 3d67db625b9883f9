/*
 * One cached thread pool that every screen's async work shares, reusing idle threads.
 */
package com.dornebex.poolclub

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Simple background executor shared by all screens. */
object Bg {
    val pool: ExecutorService = Executors.newCachedThreadPool()
}
