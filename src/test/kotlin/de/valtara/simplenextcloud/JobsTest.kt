/*
 * Drives FileViewModel's background jobs against the StandInTest server, mostly starting from
 * loaded(). That helper seeds Docs/a.txt containing hello, refreshes the root and waits until
 * something is listed. Each action runs asynchronously, so results are checked with await against
 * the model's state or against the server's files under tmp.root/server/alice. TreeProvider
 * answers document-tree queries over a real folder so that uploadTree has something to walk.
 */
package de.valtara.simplenextcloud

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.content.FileProvider
import de.valtara.simplenextcloud.data.RecentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class JobsTest : StandInTest() {
    /**
     * Finds a listed entry by display name. It throws when the name is absent, so call it only
     * after the listing has loaded.
     */
    private fun FileViewModel.file(name: String) = state.value.files.first { it.name == name }

    /**
     * The root then lists Docs plus any files the test seeded before calling this.
     */
    private fun loaded(): FileViewModel = remote("Docs/a.txt", "hello").let { model() }.also { m ->
        m.refresh()
        await { m.state.value.files.isNotEmpty() }
    }

    @Test fun browsesIntoAFolderAndBack() {
        val m = loaded()
        // Opening a folder entry loads its children, and up() returns to the root with its listing
        // restored.
        m.open(m.file("Docs"))
        await { m.state.value.files.map { it.path } == listOf("Docs/a.txt") }
        m.up()
        await { m.state.value.path == "" && m.state.value.files.map { it.path } == listOf("Docs") }
    }

    @Test fun starredFileShowsInStarredAndOpenedFolderInRecent() {
        remote("b.txt")
        val m = loaded()
        m.setFavorite("b.txt", true)
        // Starring is asynchronous, so the switch to STARRED is retried until the server folder
        // exists and showView returns without throwing.
        await { File(tmp.root, "server").exists() && runCatching { m.showView(BrowseView.STARRED) }.isSuccess }
        await { m.state.value.files.map { it.path } == listOf("b.txt") }
        // The renamed file must stay in the starred list under its new path.
        m.rename(m.file("b.txt"), "c.txt")
        await { m.state.value.files.map { it.path } == listOf("c.txt") }
        m.showView(BrowseView.FILES)
        // Back in FILES, the root holds Docs and c.txt.
        await { m.state.value.files.size == 2 }
        m.open(m.file("Docs"))
        m.showView(BrowseView.RECENT)
        // Only the opened folder is recorded. b.txt was starred and renamed but never opened.
        await { m.state.value.recents.map { it.file.path } == listOf("Docs") }
    }

    @Test fun renamingARecentFolderMovesItsRecentEntry() {
        val m = loaded()
        m.open(m.file("Docs"))
        m.up()
        await { m.state.value.path == "" && m.state.value.files.isNotEmpty() }
        // The rename must update the stored recent path and also move the folder's contents on the
        // server.
        m.rename(m.file("Docs"), "Papers")
        await { RecentStore(app).list(account).map { it.file.path } == listOf("Papers") }
        assertTrue(File(tmp.root, "server/alice/Papers/a.txt").exists())
    }

    @Test fun pasteIsRefusedIntoTheFolderItself() {
        val m = loaded()
        val docs = m.file("Docs")
        // Stages Docs for a move, enters Docs and pastes there. A folder cannot go into itself, so
        // the error must be set right away.
        m.stageTransfer(docs, ClipboardMode.MOVE)
        m.open(docs)
        m.paste()
        assertEquals("These files cannot be pasted here", m.state.value.errorMessage)
    }

    @Test fun batchDeleteReportsTheOneFailureAndDeletesTheRest() {
        remote("b.txt")
        val m = loaded()
        // ghost copies b.txt's entry with a path that does not exist on the server, so its delete
        // fails while b.txt's succeeds.
        val ghost = m.file("b.txt").copy(name = "ghost", path = "ghost")
        m.delete(listOf(m.file("b.txt"), ghost))
        await { m.state.value.errorMessage != null }
        // The error starts with the failing item's name, followed by a colon.
        assertTrue(m.state.value.errorMessage!!.startsWith("ghost: "))
        assertEquals(listOf("Docs"), m.state.value.files.map { it.name })
    }

    @Test fun openedFileIsHandedOnAsALocalUri() {
        val m = loaded()
        m.open(m.file("Docs"))
        await { m.state.value.files.any { it.name == "a.txt" } }
        m.openFile(m.file("a.txt"))
        await { m.state.value.openMediaUri != null }
        // The handed-on URI is read through the content resolver and must give back the downloaded
        // bytes.
        assertEquals("hello", app.contentResolver.openInputStream(m.state.value.openMediaUri!!)!!.reader().readText())
    }

    @Test fun folderDownloadsAsAZip() {
        remote("Docs/Sub/b.txt")
        val m = loaded()
        val zip = File(tmp.root, "docs.zip")
        m.download(m.file("Docs"), Uri.fromFile(zip))
        // Waits for four entries, two folders and two files. runCatching treats a half-written
        // archive as not ready yet.
        await { zip.length() > 0 && runCatching { ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry }.count() } == 4 }.getOrDefault(false) }
        // Folder entries end in a slash and carry the folder's own name as their root.
        ZipInputStream(zip.inputStream()).use { z ->
            assertEquals(setOf("Docs/", "Docs/a.txt", "Docs/Sub/", "Docs/Sub/b.txt"), generateSequence { z.nextEntry?.name }.toSet())
        }
    }

    /**
     * Writes "up name" into a cache file under open/up and returns its FileProvider URI under the
     * app's provider authority.
     */
    private fun local(name: String) = FileProvider.getUriForFile(app, "de.valtara.simplenextcloud.files",
        File(app.cacheDir, "open/up/$name").apply { parentFile!!.mkdirs(); writeText("up $name") })

    @Test fun uploadedFileLandsInTheCurrentFolder() {
        val m = loaded()
        m.uploadFiles(listOf(local("u.txt")))
        // Waits until this upload is the single job listed and has completed.
        await { m.state.value.uploads.singleOrNull()?.completed == true }
        assertEquals("up u.txt", File(tmp.root, "server/alice/u.txt").readText())
    }

    @Test fun pickedFolderIsUploadedWithItsSubFolder() {
        val m = loaded()
        // Registers TreeProvider under test.tree so that the tree URI below resolves to it.
        Robolectric.buildContentProvider(TreeProvider::class.java).create(ProviderInfo().apply { authority = "test.tree" })
        val pics = File(tmp.root, "Pics").apply { File(this, "Sub").mkdirs(); File(this, "p.txt").writeText("p"); File(this, "Sub/q.txt").writeText("q") }
        // The document id is the folder's absolute path, which TreeProvider uses directly as a
        // File.
        m.uploadTree(DocumentsContract.buildTreeDocumentUri("test.tree", pics.path))
        await { m.state.value.uploads.singleOrNull()?.completed == true }
        // The picked folder lands in the current root under its own name Pics, and Sub with its
        // file is kept.
        assertEquals(listOf("p", "q"), listOf("p.txt", "Sub/q.txt").map { File(tmp.root, "server/alice/Pics/$it").readText() })
    }

    @Test fun failedUploadIsRetried() {
        val m = loaded()
        m.open(m.file("Docs"))
        await { m.state.value.files.isNotEmpty() }
        // Deleting the current folder on the server makes the next upload into it fail.
        File(tmp.root, "server/alice/Docs").deleteRecursively()
        m.uploadFiles(listOf(local("r.txt")))
        await { m.state.value.uploads.singleOrNull()?.status == UploadStatus.FAILED }
        // With the folder back, retryFailed must re-send the same file and end with DONE.
        File(tmp.root, "server/alice/Docs").mkdirs()
        m.retryFailed()
        await { m.state.value.uploads.single().status == UploadStatus.DONE }
        assertEquals("up r.txt", File(tmp.root, "server/alice/Docs/r.txt").readText())
    }

    @Test fun sharingOffersGroupsForFoldersOnlyAndCreatesThenRemovesALink() {
        remote("n.txt")
        val m = loaded()
        // For a folder the search also offers the group staff. For a file it offers only the users
        // bob and carol.
        for ((name, found) in listOf("Docs" to listOf("bob", "carol", "staff"), "n.txt" to listOf("bob", "carol"))) {
            m.searchShareUsers(m.file(name), "")
            await { !m.state.value.isSearchingShareUsers }
            assertEquals(found, m.state.value.shareUsers.map { it.shareWith })
        }
        synchronized(standIn) { // the server holds the search for "b" until the user has typed on
            m.searchShareUsers(m.file("n.txt"), "b")
            // Advancing the main looper by 250 ms lets the search for b go out before c is typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(300)
            m.searchShareUsers(m.file("n.txt"), "c")
        }
        Thread.sleep(300) // the cancelled search answers first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // Only carol may remain: the late answer for b must not overwrite the result for c.
        await { m.state.value.shareUsers.map { it.shareWith } == listOf("carol") && !m.state.value.isSearchingShareUsers }
        assertEquals(null, m.state.value.shareError)
        var copied: String? = null
        // An expiry that cannot be parsed must set shareError, create no share on the server and
        // never call the copy callback.
        m.createLink(m.file("n.txt"), "not-a-date") { copied = it }
        await { m.state.value.shareError != null }
        // Reads the server's shares directly and pairs them with the callback value, so both are
        // checked in one assertion.
        assertEquals(emptyList<Any>() to null, m.client.shares(account, "n.txt") to copied)
        m.createLink(m.file("n.txt"), "2027-01-31") { copied = it }
        await { m.state.value.shares.isNotEmpty() }
        val link = m.state.value.shares.single()
        // The URL passed to the callback is the new link's URL, and its expiration echoes the
        // requested date.
        assertEquals(copied to "2027-01-31", link.url to link.expiration)
        m.deleteShare(m.file("n.txt"), link)
        await { m.state.value.shares.isEmpty() }
    }

    @Test fun folderIntentOpensTheFolderAfterItMoved() {
        val m = loaded()
        val docs = m.file("Docs")
        // Moves Docs on the server without going through the model, so only docs.fileId still
        // identifies the folder.
        m.client.move(account, "Docs", "Papers")
        // The intent still names the old path Docs. handle has to follow the fileId to Papers and
        // list its contents.
        m.handle(QuickAccessIntents.parse(QuickAccessIntents.openFolder(app, account, "Docs", docs.fileId))!!)
        await { m.state.value.path == "Papers" && m.state.value.files.map { it.path } == listOf("Papers/a.txt") }
    }

    @Test fun intentForAnotherAccountIsIgnored() {
        val m = loaded()
        // The same intent, but for user bob and with no fileId. The model must stay at the root.
        m.handle(QuickAccessIntents.parse(QuickAccessIntents.openFolder(app, account.copy(username = "bob"), "Docs", null))!!)
        await { true }
        assertEquals("", m.state.value.path)
    }
}

/** Answers a picked document tree's queries over the test's folder, as a documents app would. */
class TreeProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * A URI ending in children yields the folder's sorted listing, and any other URI yields a
     * single row for the document itself. The projection must be non-null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Document ids are absolute file paths, so the id is turned straight into a File.
        val file = File(DocumentsContract.getDocumentId(uri))
        return MatrixCursor(projection!!).apply {
            for (f in if (uri.lastPathSegment == "children") file.listFiles()!!.sorted() else listOf(file)) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, f.path).add(Document.COLUMN_DISPLAY_NAME, f.name).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain")
        }
    }
    /**
     * Serves a document's bytes read-only from the file at its id path. This is the read the
     * upload goes through.
     */
    override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
