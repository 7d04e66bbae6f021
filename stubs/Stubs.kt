// Starts the stand-ins for the outside servers (AppServerStub: the app's server; AiServiceStub: the AI service) on
// 127.0.0.1 and points the app at them through the settings ainote.server.url and ainote.ai.url. It also installs
// AndroidKeyStoreStub, the device keystore's stand-in.
package stubs

object Stubs {
    /** The app's server stand-in: set the version the update check returns, read posted logs. */
    val appServer by lazy { AppServerStub() }
    val aiService by lazy { AiServiceStub() }

    /**
     * Starts both stubs once per class loader (Robolectric loads this class again in each sandbox, and a test can only
     * reach the stubs of its own sandbox) and points the settings and ApiClient's baseUrl at them. Installs only the
     * keystore stand-in when ainote.server.url was set by someone else (the app then talks to that server).
     */
    @JvmStatic @Synchronized fun startAll() {
        AndroidKeyStoreStub.install()
        if (System.getProperty("ainote.server.url") != null && System.getProperty("ainote.stubs") == null) return
        System.setProperty("ainote.server.url", appServer.url)
        System.setProperty("ainote.ai.url", aiService.url)
        System.setProperty("ainote.stubs", "on")
        com.telravan.ainote.ApiClient.detectServer() // ApiClient keeps the address it read first in baseUrl
    }
}
