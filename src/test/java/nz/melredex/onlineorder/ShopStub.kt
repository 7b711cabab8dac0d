package nz.melredex.onlineorder

/** Runs stubs/shop.py on a free port for a test; [approve] switches its terminal to accept payments. */
class ShopStub(approve: Boolean = false, val terminalCode: String = "246810") : AutoCloseable {
    private val process = ProcessBuilder(
        "python3", "-c",
        "import sys; sys.path.insert(0, 'stubs'); import shop; " +
            (if (approve) "shop.DECISION = 'OK-ACCEPTED'; " else "") +
            "shop.main(['0', '--terminal-code', '$terminalCode'])",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val origin = "http://127.0.0.1:" +
        Regex("127\\.0\\.0\\.1:(\\d+)").find(process.inputStream.bufferedReader().readLine())!!.groupValues[1]

    override fun close() = process.destroy()
}
