/*
 * Stand-in for the LAN thermal printer: listens on a TCP port of 127.0.0.1, takes the ESC/POS bytes
 * of each connection, drops the command bytes and keeps the text it received, which it also writes
 * to standard output, so a run can read what was printed.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class PrinterStub(port: Int) {
    private val socket = ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))
    private val printed = StringBuilder()
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val conn = try { socket.accept() } catch (e: Exception) { break }
                val slip = conn.use { text(it.getInputStream().readBytes()) }
                print(slip)
                synchronized(printed) { printed.append(slip) }
            }
        }
    }

    /** Everything printed so far. */
    fun text(): String = synchronized(printed) { printed.toString() }

    fun stop() = socket.close()

    companion object {
        /** Drops ESC and GS commands with their argument bytes; keeps printable ASCII and newlines. */
        fun text(b: ByteArray): String {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < b.size) {
                val c = b[i].toInt() and 0xFF
                i += when {
                    c == 0x1B && b.getOrNull(i + 1)?.toInt() == '@'.code -> 2          // ESC @ reset
                    c == 0x1B -> 3                                                     // ESC a/E/d n
                    c == 0x1D && b.getOrNull(i + 1)?.toInt() == 'V'.code -> 4          // GS V m n cut
                    c == 0x1D -> 3                                                     // GS ! n size
                    else -> { if (c == '\n'.code || c in 32..126) out.write(c); 1 }
                }
            }
            return out.toString("US-ASCII")
        }
    }
}
