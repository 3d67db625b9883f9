/*
 * Printer setup screen. Its fields are prefilled from Prefs, and save writes them back. The test
 * button saves first and then sends a test slip through Printer.send, reporting success in a
 * toast.
 */
package com.dornebex.poolclub

import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox

class PrinterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val v = root("Printer Setup")
        v.addView(tv("Enter the IP address of the Wi-Fi / LAN thermal printer (print its self-test page to see it). Port is almost always 9100. This phone must be on the same Wi-Fi as the printer.", 14f))

        val ip = field("Printer IP address (e.g. 192.168.1.50)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, Prefs.printerIp)
        val port = field("Port", InputType.TYPE_CLASS_NUMBER, Prefs.printerPort.toString())
        val paper = spinner(listOf("58 mm paper (32 characters)", "80 mm paper (48 characters)"))
        // Spinner index 1 stands for 80 mm, and any other stored width selects the 58 mm entry.
        paper.setSelection(if (Prefs.paperMm == 80) 1 else 0)
        val cut = CheckBox(this).apply { text = "Auto-cut paper after each token"; isChecked = Prefs.cut }
        v.addView(ip.layout); v.addView(port.layout); v.addView(paper); v.addView(cut)

        fun save() {
            Prefs.printerIp = ip.value
            // A blank or non-numeric port falls back to 9100 rather than failing.
            Prefs.printerPort = port.value.toIntOrNull() ?: 9100
            Prefs.paperMm = if (paper.selectedItemPosition == 1) 80 else 58
            Prefs.cut = cut.isChecked
        }
        v.addView(btn("SAVE") { save(); toast("Saved.") })
        v.addView(btn("TEST PRINT") {
            // Saving first is required because Printer.send reads the IP and port from Prefs, not
            // from these fields.
            save()
            async({ Printer.send(Slips.test()) }) { toast("Test sent to printer.") }
        })
    }
}
