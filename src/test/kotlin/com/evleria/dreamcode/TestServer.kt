package com.evleria.dreamcode

import com.evleria.dreamcode.stubs.AudioShopStubServer

/**
 * The local stand-in for the app's server (stubs/), started once per test JVM on a free loopback
 * port, with the app's site setting pointed at it before the app first reads it.
 */
object TestServer {
    val server: AudioShopStubServer by lazy {
        AudioShopStubServer().start(0).also { System.setProperty("audioshop.site", it.baseUrl) }
    }

    /** The server back in its seed state. */
    fun reset(): AudioShopStubServer = server.also { it.reset() }
}
