package com.dornebex.poolclub

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Wi-Fi / LAN thermal printer reached over raw TCP at the configured IP and port.
 */
object Printer {

    /** @throws Exception with a human-readable reason on failure */
    fun send(data: ByteArray) {
        val ip = Prefs.printerIp.trim()
        val port = Prefs.printerPort
        // This is not an IOException, so the catch below passes its message through unchanged.
        if (ip.isEmpty()) throw IllegalStateException("Printer is not set up. Open Printer Setup and enter the printer IP address.")
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), 4000)
                s.soTimeout = 4000
                val out = s.getOutputStream()
                out.write(data)
                out.flush()
                Thread.sleep(300) // let the printer consume before closing
            }
        } catch (e: IOException) {
            // Any IOException from connect or write is replaced by this message.
            throw IOException("Cannot reach the printer at $ip:$port. Check that the phone is on the same Wi-Fi as the printer.")
        }
    }
}
