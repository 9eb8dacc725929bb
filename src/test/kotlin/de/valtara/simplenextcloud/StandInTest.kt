package de.valtara.simplenextcloud

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.AccountStore
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import nextcloud.NextcloudStandIn
import java.io.File

/** Runs each test against a fresh stand-in server holding alice's files in a temporary folder. */
abstract class StandInTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var standIn: NextcloudStandIn
    lateinit var account: Account
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStandIn() {
        standIn = NextcloudStandIn(tmp.newFolder("server").toPath()).start(0, false)
        account = Account(standIn.url(), "alice", standIn.grant("alice"))
        // FileProvider keeps the first test's cache folder across Robolectric's fresh app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopStandIn() = standIn.server.stop(0)

    fun remote(path: String, text: String? = "x"): File = File(tmp.root, "server/alice/$path").apply {
        parentFile!!.mkdirs()
        // A null text makes the path a folder; otherwise it becomes a file holding that text, x by
        // default.
        if (text == null) mkdirs() else writeText(text)
    }

    fun model(): FileViewModel {
        AccountStore(app).save(account)
        return FileViewModel(app)
    }

    /**
     * Checks up to 400 times, 25 ms apart (about 10 s), running pending main-looper work before
     * each check; fails the test if no check passes.
     */
    fun await(check: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        fail("Timed out")
    }
}
