/*
 * Checks printer setup. A test print is refused until an address is set. Saving the IP, port,
 * second paper size and cut then sends a 48-character-wide test slip and stores those settings.
 */
package com.dornebex.poolclub

import android.widget.CheckBox
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterTest : AppTest() {
    @Test
    fun printerSetupSavesAndSendsATestSlip() {
        val a = start(PrinterActivity::class.java)
        a.tap("Test print")
        waitFor { toast()?.startsWith("Printer is not set up.") == true }

        a.type("Printer IP address (e.g. 192.168.1.50)", "127.0.0.1")
        a.type("Port", printer.port.toString())
        // Position 1 is the 80 mm paper, which the asserts below tie to 48 characters a line.
        a.views().filterIsInstance<Spinner>().single().setSelection(1)
        a.views().filterIsInstance<CheckBox>().single().isChecked = true
        a.tap("Test print")
        waitFor { toast() == "Test sent to printer." && "Width: 48 characters" in printer.text() }
        assertTrue(printer.text().contains("PRINTER TEST OK\nS1-POOL-0001\n"))
        assertTrue(printer.text().contains("-".repeat(48) + "\n"))
        assertEquals(listOf("127.0.0.1", "80", "true"), listOf(Prefs.printerIp, "${Prefs.paperMm}", "${Prefs.cut}"))
    }
}
