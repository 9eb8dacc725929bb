/*
 * Exercises NextcloudClient, the account and recent stores, and the notification worker directly
 * against the StandInTest server, without any UI. Files are seeded with remote(...) or written
 * under tmp.root/server, then read back through the client. The store checks write with one
 * instance and read with a fresh one, so a value kept only in a single object cannot pass. The
 * worker test runs the same worker twice to show that notifications already on the server before
 * the first run are never posted.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.AccountStore
import de.valtara.simplenextcloud.data.NextcloudClient
import de.valtara.simplenextcloud.data.NextcloudException
import de.valtara.simplenextcloud.data.RecentAction
import de.valtara.simplenextcloud.data.RecentStore
import de.valtara.simplenextcloud.data.TrustedCertificates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ClientTest : StandInTest() {
    /**
     * Created on first use inside a test rather than when the test object is constructed. It uses
     * the HTTP client from TrustedCertificates.
     */
    private val client by lazy { NextcloudClient(TrustedCertificates.client(app)) }

    @Test fun listsFolderChildrenAndReportsMissingFolderStatus() {
        remote("Docs/a.txt", "hello")
        remote("Docs/Sub", null)
        // remote(path, null) seeds a folder, and the expected order lists Docs/Sub ahead of
        // Docs/a.txt.
        assertEquals(listOf("Docs/Sub" to true, "Docs/a.txt" to false), client.list(account, "Docs").map { it.path to it.isFolder })
        // A missing folder surfaces as a NextcloudException whose userMessage carries the HTTP
        // status and reason.
        assertEquals("The server answered 404: Not Found", assertThrows(NextcloudException::class.java) { client.list(account, "Missing") }.userMessage())
    }

    @Test fun loginFlowPollsUntilTheBrowserGrantsAccess() {
        // The base URL ends in a slash, and initiateLogin has to accept that.
        val session = client.initiateLogin(standIn.url() + "/")
        // Before the browser step, the poll returns null because access has not been granted yet.
        assertNull(client.pollLogin(session))
        URL(session.loginUrl).readText()
        val granted = client.pollLogin(session)!!
        assertEquals("alice", granted.username)
        // The granted account must work for a real listing of the root.
        client.list(granted, "")
    }

    @Test fun storesKeepAccountAndRecentsAcrossInstances() {
        // Every call builds a new AccountStore, so the equality shows the account outlived the
        // instance that saved it.
        AccountStore(app).save(account)
        assertEquals(account, AccountStore(app).load())
        // apply seeds a.txt on the server and returns the client, whose stat then fetches that
        // file's entry.
        val file = client.apply { remote("a.txt") }.stat(account, "a.txt")
        RecentStore(app).record(account, file, RecentAction.OPENED)
        assertEquals(listOf("a.txt"), RecentStore(app).list(account).map { it.file.path })
        AccountStore(app).clear()
        assertNull(AccountStore(app).load())
    }

    @Test fun readsServerNotifications() {
        // Each line of this file holds one notification as subject|message, as the assertion below
        // reads it back.
        java.io.File(tmp.root, "server/alice.notifications").writeText("Hi|Welcome\n")
        assertEquals(listOf("Hi" to "Welcome"), client.notifications(account).map { it.subject to it.message })
    }

    /**
     * The first run posts nothing for Old, which was already on the server. The second run posts
     * only what arrived after it, from both the OCS endpoint and the notifications file.
     */
    @Test fun notificationWorkerStoresTheCursorFirstThenPostsNewerOnes() = kotlinx.coroutines.runBlocking {
        // Posts an admin notification for alice to the notifications OCS endpoint, using basic
        // auth with her app password.
        fun post(subject: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder()
            .url("${standIn.url()}/ocs/v2.php/apps/notifications/api/v2/admin_notifications/alice")
            .header("Authorization", okhttp3.Credentials.basic("alice", account.appPassword))
            .post(okhttp3.FormBody.Builder().add("shortMessage", subject).build()).build()).execute().close()
        AccountStore(app).save(account)
        // WorkManager is switched to its test version before ServerNotifications is enabled and
        // the worker is built.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Without this grant the app could not post notifications on SDK levels that require the
        // permission.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ServerNotifications.setEnabled(app, true)
        post("Old")
        val worker = androidx.work.testing.TestListenableWorkerBuilder<ServerNotifications.Worker>(app).build()
        worker.doWork()
        val manager = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // Old predates the first run, so that run only records where reading has reached.
        assertEquals(0, manager.allNotifications.size)
        post("New")
        // The second run sees one new item from each source: the posted New and this Backup line.
        java.io.File(tmp.root, "server/alice.notifications").writeText("Backup|Backup finished\n")
        worker.doWork()
        assertEquals(setOf("New", "Backup"), manager.allNotifications.map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }.toSet())
    }
}
