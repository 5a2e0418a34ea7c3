// Starts the stand-ins a run of the app needs on 127.0.0.1 and points the app's settings at them, so no run contacts another host.
package stubs

class LocalServers : AutoCloseable {
    val license = LicenseServer()
    val rates = RatesServer()
    /** Serves the cover library's files; the release feed is not on it (a check finds no update). */
    val files = FileServer()

    init {
        System.setProperty("monaura.license.url", license.url)
        System.setProperty("monaura.rates.url", rates.url)
        System.setProperty("monaura.covers.url", files.url)
        System.setProperty("monaura.update.url", "${files.url}/releases/android-china/latest.json")
    }

    override fun close() {
        license.close()
        rates.close()
        files.close()
    }
}
