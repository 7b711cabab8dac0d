/*
 * Runs SmartPayActivity and the SmartPay calls against a ShopStub. The stub's terminal accepts
 * only its own pairing code and declines payments unless started with approve. The URL is set with
 * SmartPay.set first, and pairing must come before a purchase or refund is answered by the
 * terminal.
 */
package nz.melredex.onlineorder

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartPayTest {
    private val app get() = OnlineOrderApp.instance

    /**
     * The result of waitUntil is ignored here. The assertion after it fails with the status text
     * actually shown if the part never appeared.
     */
    private fun waitFor(status: TextView, part: String) {
        waitUntil { status.text.contains(part) }
        assertTrue(status.text.toString(), status.text.contains(part))
    }

    @Test
    fun smartpayScreenSavesPairsWithTheTerminalCodeAndResets() {
        ShopStub().use { stub ->
            SmartPay.set(app, "url", stub.origin + "/smartpay")
            val activity = Robolectric.buildActivity(SmartPayActivity::class.java).setup().get()
            val all = allViews(activity.findViewById(android.R.id.content))
            val fields = all.filterIsInstance<EditText>()
            fun button(text: String) = all.filterIsInstance<Button>().first { it.text.contains(text) }
            val status = all.filterIsInstance<TextView>().first { it.text == "Not paired." }
            fields[0].setText("Thai Corner")
            // A blank vendor field is expected to save as MELREDEX.
            fields[2].setText(" ")
            button("Save").performClick()
            assertEquals("Thai Corner", SmartPay.get(app, "business"))
            assertEquals("MELREDEX", SmartPay.get(app, "vendor"))

            fields[4].setText("111111")
            button("Pair with terminal").performClick()
            // A code other than the stub's terminal code is refused with the terminal's message.
            // Pairing with the right code then shows the first 8 characters of the register id.
            waitFor(status, "Pairing failed: The pairing code is not the one on the terminal.")
            fields[4].setText(stub.terminalCode)
            button("Pair with terminal").performClick()
            waitFor(status, "Paired (TEST). Register ${SmartPay.registerId(app).take(8)}")

            val register = SmartPay.registerId(app)
            // Resetting asks for confirmation. Afterwards the status notes the reset, and a new
            // register id replaces the old one.
            button("Reset pairing").performClick()
            press(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Not paired.  Pairing reset.", status.text.toString())
            assertNotEquals(register, SmartPay.registerId(app))
        }
    }

    @Test
    fun paymentsReachThePairedTerminalWhichDeclinesUnlessATestApproves() {
        // No stub is running yet, so this purchase comes back as failed rather than declined.
        assertEquals("failed", SmartPay.purchase(app, "r0", 1250).status)
        ShopStub().use { stub ->
            SmartPay.set(app, "url", stub.origin + "/smartpay")
            assertEquals("Paired with the terminal.", SmartPay.pair(app, stub.terminalCode))
            val declined = SmartPay.purchase(app, "r1", 1250)
            assertEquals(listOf("declined", "r1", "1250", "Declined"), listOf(declined.status, declined.requestId, "${declined.amountCents}", declined.message))
            // Asking again about request r1 answers unknown.
            assertEquals("unknown", SmartPay.checkAgain(app, "r1").status)
        }
        ShopStub(approve = true).use { stub ->
            SmartPay.set(app, "url", stub.origin + "/smartpay")
            // The fresh stub does not know the pairing made above, so the refund is refused until
            // pair is called again.
            assertTrue(SmartPay.refund(app, "r2", 500).message.startsWith("Smartpay: This register is not paired."))
            SmartPay.pair(app, stub.terminalCode)
            assertEquals("approved", SmartPay.refund(app, "r2", 500).status)
        }
    }
}
