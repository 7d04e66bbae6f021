/*
 * Drives LoginActivity under Robolectric through one long scenario. It submits an empty form, then
 * switches to registration and registers with remember-password on. A restart shows the saved
 * credentials filled back in, a wrong password fails, and a correct login with remembering off
 * succeeds. A last restart ends with skipping login. Each phase builds a fresh activity with
 * start(), and opensMain checks that the activity finished and launched MainActivity.
 */
package com.telravan.ainote

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() = stubs.Stubs.startAll()

    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LoginActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Polls for up to 10 seconds until the activity is finishing, then requires the next started
     * intent to target MainActivity. The !! fails the test if the intent has no component.
     */
    private fun LoginActivity.opensMain() {
        idleUntil(10_000) { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test fun registerLoginRememberAndSkip() {
        var a = start()
        idleUntil(10_000) { a.text(R.id.tvApiStatus) == "服务器已连接" }
        a.findViewById<View>(R.id.btnAuth).performClick()
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())

        // nanoTime mod 100000 gives a suffix from 0 to 99999, so repeated runs against the same
        // server register different usernames instead of hitting an existing account.
        val user = "lin" + System.nanoTime() % 100000
        a.findViewById<View>(R.id.tvToggleAuth).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tilEmail).visibility)
        assertEquals("注册", a.text(R.id.btnAuth))
        a.type(R.id.etUsername, user); a.type(R.id.etPassword, "pw1"); a.type(R.id.etEmail, "$user@x.cn")
        a.findViewById<CheckBox>(R.id.cbRememberPassword).isChecked = true
        a.findViewById<View>(R.id.btnAuth).performClick()
        a.opensMain()
        assertEquals("欢迎，$user！", ShadowToast.getTextOfLatestToast())
        assertNotNull(ApiClient(a).getToken())
        // The !! fails if remember-password stored nothing. The decoded bytes must not contain the
        // plain password, so the stored value is not the raw text.
        val saved = a.getSharedPreferences("ainote_login", Context.MODE_PRIVATE).getString("password", null)!!
        assertFalse("pw1" in String(android.util.Base64.decode(saved, android.util.Base64.NO_WRAP)))

        // A new activity instance reads the remembered login and fills both fields from it.
        a = start()
        assertEquals(user, a.text(R.id.etUsername))
        assertEquals("pw1", a.text(R.id.etPassword))
        a.type(R.id.etPassword, "wrong")
        a.findViewById<View>(R.id.btnAuth).performClick()
        // The error toast arrives after the auth call returns, so the test polls for its prefix
        // rather than asserting right after the click.
        idleUntil(10_000) { ShadowToast.getTextOfLatestToast().startsWith("错误：") }
        a.type(R.id.etPassword, "pw1")
        a.findViewById<CheckBox>(R.id.cbRememberPassword).isChecked = false
        a.findViewById<View>(R.id.btnAuth).performClick()
        a.opensMain()
        // Logging in with remember unchecked removes the stored password key entirely, not just
        // blanks it.
        assertEquals(null, a.getSharedPreferences("ainote_login", Context.MODE_PRIVATE).getString("password", null))

        a = start()
        assertEquals("", a.text(R.id.etPassword))
        a.findViewById<View>(R.id.tvSkipLogin).performClick()
        a.opensMain()
    }
}
