/*
 * Starts both stand-ins: the club's website on 127.0.0.1:<first argument, 8080> and the thermal
 * printer on 127.0.0.1:<second argument, 9100>. Run from the project's root (see README.md).
 */
package stubs

fun main(args: Array<String>) {
    val server = ClubServer(args.getOrNull(0)?.toInt() ?: 8080)
    val printer = PrinterStub(args.getOrNull(1)?.toInt() ?: 9100)
    println("Website stand-in: http://127.0.0.1:${server.port}   Printer stand-in: 127.0.0.1 port ${printer.port}")
    Thread.currentThread().join()
}
