/*
 * Holds the whole screen state in one MutableStateFlow of FileUiState and exposes the actions that
 * change it: browsing, previews, login, file changes, uploads and sharing. Most actions go through
 * withAccount, which runs on the IO dispatcher for the signed-in account and turns exceptions into
 * errorMessage. Many actions end with refresh, which reloads whatever the current view shows.
 * Uploads are added to state.uploads, and each item's source is kept in uploadSources under the
 * item id so retryFailed can restart it. A Mutex lets only one upload worker run at a time, and
 * every change goes through update so concurrent coroutines each apply theirs to the latest value.
 */
package de.valtara.simplenextcloud

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.AccountStore
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.FavoritesStore
import de.valtara.simplenextcloud.data.NextcloudClient
import de.valtara.simplenextcloud.data.NextcloudException
import de.valtara.simplenextcloud.data.NextcloudPath
import de.valtara.simplenextcloud.data.RecentAction
import de.valtara.simplenextcloud.data.RecentEntry
import de.valtara.simplenextcloud.data.RecentStore
import de.valtara.simplenextcloud.data.Share
import de.valtara.simplenextcloud.data.ShareUser
import de.valtara.simplenextcloud.data.TrustedCertificates
import de.valtara.simplenextcloud.data.UntrustedCertificate
import de.valtara.simplenextcloud.data.rebased
import de.valtara.simplenextcloud.data.withoutTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref

/**
 * Read by paste: MOVE also rebases shortcuts and recents for each moved file, while COPY sends
 * copy requests.
 */
enum class ClipboardMode { COPY, MOVE }

/**
 * Used both for a whole item and for each file in it; an item becomes FAILED as soon as one of its
 * files fails, and becomes DONE only through finishUpload.
 */
enum class UploadStatus { QUEUED, UPLOADING, DONE, FAILED }

/**
 * What the user picked: a single file, whose size and type are taken at pick time, or a folder
 * tree URI, which is walked only when the upload runs.
 */
sealed interface UploadSource {
    data class File(val uri: Uri, val size: Long, val mimeType: String?) : UploadSource
    data class Folder(val uri: Uri) : UploadSource
}

/** One file of an upload: [relativePath] inside the picked folder (or its name), [targetPath] on the server. */
data class UploadFileProgress(
    val relativePath: String,
    val targetPath: String,
    val totalBytes: Long,
    val sentBytes: Long = 0,
    val status: UploadStatus = UploadStatus.QUEUED,
    val error: String? = null,
)

/** One picked file or folder: [title] is its name, [subtitle] the server folder it goes to. */
data class UploadQueueItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val completed: Boolean = false,
    val status: UploadStatus = UploadStatus.QUEUED,
    val error: String? = null,
    val files: List<UploadFileProgress> = emptyList(),
)

/**
 * resuming is true only when retryFailed starts the job; uploadFolder then keeps files already
 * marked DONE instead of sending them again.
 */
data class UploadJob(val item: UploadQueueItem, val source: UploadSource, val resuming: Boolean)

/**
 * The single snapshot the UI draws. Nullable fields such as pendingInsecureUrl,
 * untrustedCertificate, loginUrl, openMediaUri and previewFile act as pending dialogs or requests:
 * the model sets them and the dismiss, close or consume methods clear them. Login and disconnect
 * replace the whole snapshot with a new instance.
 */
data class FileUiState(
    val account: Account? = null,
    val view: BrowseView = BrowseView.FILES,
    val path: String = "",
    val files: List<CloudFile> = emptyList(),
    val recents: List<RecentEntry> = emptyList(),
    val highlightedPath: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val newestFirst: Boolean = false,
    val showHidden: Boolean = false,
    val clipboard: List<CloudFile> = emptyList(),
    val clipboardMode: ClipboardMode = ClipboardMode.COPY,
    val pendingInsecureUrl: String? = null,
    val untrustedCertificate: UntrustedCertificate? = null,
    val loginUrl: String? = null,
    val openMediaUri: Uri? = null,
    val openMediaMimeType: String? = null,
    val previewFile: CloudFile? = null,
    val previewImage: Bitmap? = null,
    val isPreviewLoading: Boolean = false,
    val previewError: String? = null,
    val shares: List<Share> = emptyList(),
    val shareUsers: List<ShareUser> = emptyList(),
    val isSearchingShareUsers: Boolean = false,
    val shareError: String? = null,
    val uploads: List<UploadQueueItem> = emptyList(),
)

/** Folders first, then by name ignoring case. */
fun List<CloudFile>.sortedFiles(): List<CloudFile> =
    sortedWith(compareBy<CloudFile> { !it.isFolder }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })

/**
 * Gives this extension its own JVM name, because the top-level userMessage(Throwable) below would
 * otherwise compile to the same static signature. SSLException is an IOException, so its branch
 * has to come before the IOException branch.
 */
@JvmName("toUserMessage")
fun Throwable.userMessage(): String = when (this) {
    is NextcloudException -> "The server answered $statusCode: $message"
    is SSLException -> "Secure connection failed: $message"
    is IOException -> "Cannot reach the server: $message"
    else -> message ?: javaClass.simpleName
}

/**
 * Plain-call form of the extension, used where the throwable is passed as an argument, as in
 * withAccount and startLogin.
 */
fun userMessage(e: Throwable): String = e.userMessage()

/**
 * BitmapFactory returns null for bytes it cannot decode; that null becomes an
 * IllegalStateException that names the file.
 */
internal fun decodePreview(model: FileViewModel, file: CloudFile, bytes: ByteArray): Bitmap =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("No preview for ${file.name}")

/**
 * Calls client.preview on the calling thread and passes the returned bytes to decodePreview.
 */
internal fun loadPreview(model: FileViewModel, file: CloudFile, account: Account): Bitmap =
    decodePreview(model, file, model.client.preview(account, file))

/** Downloads [file] into the app's cache and returns a URI other apps may read. */
internal fun FileViewModel.resolveLocalUri(application: Application, file: CloudFile, account: Account): Uri {
    // Example: fileId "42" and name "a.pdf" give cacheDir/open/42/a.pdf. Files without a fileId
    // all share the folder "x", so two such files with the same name go to the same local file.
    // mkdirs creates the missing parent folders.
    val local = File(application.cacheDir, "open/${file.fileId ?: "x"}/${file.name}").apply { parentFile!!.mkdirs() }
    // The whole download is written before the URI is returned, and use closes the stream even
    // when the download fails.
    local.outputStream().use { client.download(account, file.path, it) }
    // The authority is the package name plus ".files". getUriForFile throws
    // IllegalArgumentException when the file is not under a path configured for that provider.
    return FileProvider.getUriForFile(application, "${application.packageName}.files", local)
}

/**
 * Shared by the activity and the Compose UI, so the state outlives configuration changes.
 */
class FileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from TrustedCertificates, the same store that trustCertificate adds accepted
     * certificates to.
     */
    internal val client = NextcloudClient(TrustedCertificates.client(application))
    /**
     * Starts with the saved account, if there is one; init then loads the root listing for it.
     */
    internal val _state = MutableStateFlow(FileUiState(account = AccountStore(application).load()))
    /**
     * Read-only view for the UI. MainActivity writes to _state directly, which is why _state is
     * internal.
     */
    val state: StateFlow<FileUiState> = _state
    internal val favoritesStore = FavoritesStore(application)
    private val recentStore = RecentStore(application)
    private val app get() = getApplication<Application>()
    /**
     * Kept so that a new login or cancelLogin can cancel a polling loop that is still running.
     */
    private var loginJob: Job? = null
    /**
     * Only the latest user search runs; searchShareUsers cancels the previous one.
     */
    private var shareSearch: Job? = null
    /**
     * Preview downloads keyed by file path. prefetchAdjacentImages fills this map, and openFile
     * removes an entry when that image is opened, so its bytes are fetched only once.
     */
    private val prefetches = mutableMapOf<String, Deferred<ByteArray>>()
    /**
     * Filled by enqueue and read by retryFailed, keyed by the upload item id.
     */
    private val uploadSources = mutableMapOf<String, UploadSource>()
    /**
     * Each start takes this lock around its worker, so upload items run one after another, never
     * in parallel.
     */
    private val uploadLock = Mutex()

    init {
        // The initial path is "", so the first load lists the root folder.
        if (_state.value.account != null) refresh()
    }

    /** Runs [block] for the signed-in account off the main thread; a failure becomes the error message. */
    private fun withAccount(block: suspend CoroutineScope.(Account) -> Unit) {
        // Without an account it returns without launching anything and shows no error.
        val account = _state.value.account ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block(account)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled job ends quietly instead of showing an
                // error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // isLoading is reset here because the block may have set it to true before it
                // failed.
                _state.update { it.copy(isLoading = false, errorMessage = userMessage(e)) }
            }
        }
    }

    /**
     * With newestFirst, folders still come first, then entries sort by modified time in descending
     * order. A null time counts as 0, so those entries sink to the end of their group. Without
     * newestFirst, entries sort by name.
     */
    fun sortedFiles(files: List<CloudFile>): List<CloudFile> =
        if (_state.value.newestFirst) files.sortedWith(compareBy<CloudFile> { !it.isFolder }.thenByDescending { it.modified ?: 0L })
        else files.sortedFiles()

    /**
     * isLoading is set first and cleared by every branch; on failure withAccount clears it.
     */
    fun refresh() = withAccount { account ->
        _state.update { it.copy(isLoading = true) }
        when (_state.value.view) {
            BrowseView.FILES -> {
                // The path is captured before the network call so the result can be matched
                // against the state when it arrives.
                val path = _state.value.path
                val files = sortedFiles(client.list(account, path))
                // A listing that ends after the user moved on to another folder is dropped.
                _state.update { if (it.path == path) it.copy(isLoading = false, files = files) else it }
            }
            BrowseView.STARRED -> {
                val files = loadFavoritesFor(account)
                _state.update { it.copy(isLoading = false, files = files) }
            }
            // The Recent view is filled from recentStore only, with no request to the server.
            BrowseView.RECENT -> _state.update { it.copy(isLoading = false, recents = recentStore.list(account)) }
        }
    }

    fun showView(view: BrowseView) {
        // Switching to STARRED shows the cached favourites from favoritesStore right away, before
        // refresh replaces them. Other views keep the current files until they reload.
        _state.update { it.copy(view = view, files = if (view == BrowseView.STARRED) it.account?.let(favoritesStore::get).orEmpty() else it.files) }
        refresh()
    }

    fun loadFavorites() = showView(BrowseView.STARRED)

    /** Opens [folder] in the Files view, highlighting [highlight] when given. */
    fun open(folder: CloudFile, highlight: String? = null) {
        // The folder is recorded in recents only when someone is signed in.
        _state.value.account?.let { recentStore.record(it, folder, RecentAction.OPENED) }
        // files is cleared so the old folder's entries never appear under the new path while it
        // loads.
        _state.update { it.copy(view = BrowseView.FILES, path = folder.path, files = emptyList(), highlightedPath = highlight) }
        refresh()
    }

    fun up() {
        // Example: "a/b/c" becomes "a/b", and "a" becomes "". The root "" stays "".
        _state.update { it.copy(view = BrowseView.FILES, path = it.path.substringBeforeLast('/', "")) }
        refresh()
    }

    fun openFile(file: CloudFile) {
        val account = _state.value.account ?: return
        recentStore.record(account, file, RecentAction.OPENED)
        // Images open in the in-app preview. Every other file goes through openLocally, with
        // isLoading shown in the meantime.
        if (file.mimeType?.startsWith("image/") == true) {
            // Takes over the prefetched download for this path, if there is one, and removes it so
            // it is used only once; it is null when nothing was prefetched.
            val adopted = prefetches.remove(file.path)
            _state.update { it.copy(previewFile = file, previewImage = null, previewError = null, isPreviewLoading = true) }
            viewModelScope.launch { FileViewModelShowPreview(adopted, this@FileViewModel, file, account)(this) }
        } else {
            _state.update { it.copy(isLoading = true) }
            viewModelScope.launch { openLocally(app, file, account) }
        }
    }

    fun closePreview() = _state.update { it.copy(previewFile = null, previewImage = null, previewError = null) }

    /**
     * MainActivity calls this as soon as it reads openMediaUri, so the next state emission does
     * not start the same intent again.
     */
    fun mediaOpened() = _state.update { it.copy(openMediaUri = null, openMediaMimeType = null) }

    /** Starts loading the previews of the images next to [file] in the shown list. */
    fun prefetchAdjacentImages(account: Account, file: CloudFile) {
        // Neighbours are counted among images only. Example: for [img1, doc, img2, img3] and img2,
        // this prefetches img1 and img3.
        val images = _state.value.files.filter { it.mimeType?.startsWith("image/") == true }
        val index = images.indexOfFirst { it.path == file.path }
        // Nothing happens when the file is not among the images in the shown list.
        if (index < 0) return
        // getOrNull handles the ends of the list: the first image has no previous one. getOrPut
        // reuses a download that has already started.
        listOfNotNull(images.getOrNull(index - 1), images.getOrNull(index + 1)).forEach { next ->
            prefetches.getOrPut(next.path) { viewModelScope.async(Dispatchers.IO) { client.preview(account, next) } }
        }
    }

    /**
     * The refresh afterwards makes the list show the new favourite flags.
     */
    fun setFavorite(path: String, favorite: Boolean) = withAccount { account ->
        FileViewModelSetFavorite(this@FileViewModel, account, path, favorite).run()
        refresh()
    }

    /**
     * Passes the listed entry that has a fileId, or null when the path is not in the current list.
     */
    fun pinFolder(path: String) = withAccount { account ->
        pinFolderShortcut(account, _state.value.files.firstOrNull { it.path == path && it.fileId != null }, path)
    }

    fun clearError() = _state.update { it.copy(errorMessage = null) }

    fun clearHighlight() = _state.update { it.copy(highlightedPath = null) }

    fun toggleSort() {
        // There are two updates because sortedFiles reads _state.value.newestFirst; the second
        // update sorts using the flag that the first one just changed.
        _state.update { it.copy(newestFirst = !it.newestFirst) }
        _state.update { it.copy(files = sortedFiles(it.files)) }
    }

    /**
     * Only flips the flag; the list is not loaded again.
     */
    fun toggleHidden() = _state.update { it.copy(showHidden = !it.showHidden) }

    // Login

    fun login(serverUrl: String) {
        val url = NextcloudPath.normalizeServerUrl(serverUrl)
        if (url.startsWith("http://")) _state.update { it.copy(pendingInsecureUrl = url) } else startLogin(url)
    }

    fun confirmInsecureHttp() {
        // Does nothing when no URL is waiting for confirmation.
        val url = _state.value.pendingInsecureUrl ?: return
        _state.update { it.copy(pendingInsecureUrl = null) }
        startLogin(url)
    }

    fun dismissInsecureHttp() = _state.update { it.copy(pendingInsecureUrl = null) }

    fun trustCertificate() {
        val certificate = _state.value.untrustedCertificate ?: return
        // Stores the certificate, then retries the login for the server that presented it.
        TrustedCertificates.trust(app, certificate)
        _state.update { it.copy(untrustedCertificate = null) }
        startLogin(certificate.serverUrl)
    }

    fun dismissCertificate() = _state.update { it.copy(untrustedCertificate = null) }

    private fun startLogin(url: String) {
        // Only one login may poll at a time.
        loginJob?.cancel()
        loginJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val session = try {
                    initiateBrowserLogin(url)
                } catch (e: SSLException) {
                    val certificate = fetchUntrustedCertificate(url)
                    _state.update { it.copy(untrustedCertificate = certificate) }
                    return@launch
                }
                // MainActivity opens this URL in a browser.
                _state.update { it.copy(loginUrl = session.loginUrl) }
                var account = client.pollLogin(session)
                // Polls once a second until pollLogin returns an account. There is no limit here;
                // the loop ends only on cancellation or an exception, and delay responds to
                // cancellation.
                while (account == null) {
                    delay(1_000)
                    account = client.pollLogin(session)
                }
                AccountStore(app).save(account)
                // Replaces the whole state, so nothing from before the login remains, including
                // loginUrl.
                _state.value = FileUiState(account = account)
                refresh()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Clears loginUrl so the UI leaves the waiting screen.
                _state.update { it.copy(loginUrl = null, errorMessage = userMessage(e)) }
            }
        }
    }

    fun cancelLogin() {
        loginJob?.cancel()
        _state.update { it.copy(loginUrl = null) }
    }

    fun disconnect() {
        // Clears the saved account and the dynamic folder shortcuts. The favourites and recents
        // stores are not touched here.
        AccountStore(app).clear()
        FolderShortcuts.clearDynamic(app)
        _state.value = FileUiState()
    }

    // File changes

    fun mutateFilesAccount(
        path: String,
        ref: Ref.ObjectRef<*>,
        list: List<*>,
        mapper: (Any?) -> Any?,
        reducer: (Any?, Throwable) -> Unit,
        account: Account,
    ): Any? {
        // filterIsInstance drops every element that is not a CloudFile. Each failure in the result
        // is a pair of file and throwable.
        val result = performFileBatch(list.filterIsInstance<CloudFile>()) { mapper(it) }
        @Suppress("UNCHECKED_CAST")
        (ref as Ref.ObjectRef<Any?>).element = result
        result.failures.forEach { (file, e) -> reducer(file, e) }
        // The folder is listed again after all operations, including when some of them failed.
        return client.list(account, path)
    }

    /** Runs [operation] on each of [files], lists the current folder again and reports the failures. */
    private fun batch(files: List<CloudFile>, operation: (Account, CloudFile) -> Unit, done: (Account, FileBatchResult) -> Unit) =
        withAccount { account ->
            _state.update { it.copy(isLoading = true) }
            // The path is captured so the new listing goes to the folder where the batch started.
            val path = _state.value.path
            val ref = Ref.ObjectRef<FileBatchResult>()
            val failed = mutableListOf<String>()
            @Suppress("UNCHECKED_CAST")
            val listed = MutateFilesAccountLambda(this@FileViewModel, path, ref, files, { operation(account, it as CloudFile) },
                { file, e -> failed += "${(file as CloudFile).name}: ${e.userMessage()}" }).invoke(account) as List<CloudFile>
            // done receives the completed files and the failures for its follow-up bookkeeping.
            done(account, ref.element)
            // The listing is applied only if the user is still in Files at the same path. Each
            // failure is shown as a line such as "a.txt: The server answered 403: …". When nothing
            // failed, errorMessage becomes null, which also clears any earlier error.
            _state.update {
                it.copy(isLoading = false, files = if (it.view == BrowseView.FILES && it.path == path) sortedFiles(listed) else it.files,
                    errorMessage = failed.takeIf { f -> f.isNotEmpty() }?.joinToString("\n"))
            }
            // Starred and Recent do not show the listing, so those views are loaded again instead.
            if (_state.value.view != BrowseView.FILES) refresh()
        }

    fun createFolder(name: String) = withAccount { account ->
        val path = _state.value.path
        // mutateThenList receives the mkdir action, the account and the folder, and its result
        // becomes the new listing.
        val files = mutateThenList({ client.mkdir(it, NextcloudPath.child(path, name)) }, account, path)
        // Highlights the new folder; for path "docs" and name "new" that is "docs/new".
        _state.update { it.copy(files = sortedFiles(files), highlightedPath = NextcloudPath.child(path, name)) }
    }

    fun rename(file: CloudFile, name: String) = withAccount { account ->
        val parent = file.path.substringBeforeLast('/', "")
        val target = NextcloudPath.child(parent, name)
        val files = mutateThenList({ client.move(it, file.path, target) }, account, parent)
        moved(account, file, target)
        // The listing is used only while the parent folder is still shown; otherwise the current
        // view reloads.
        if (_state.value.view == BrowseView.FILES && _state.value.path == parent) _state.update { it.copy(files = sortedFiles(files), highlightedPath = target) } else refresh()
    }

    private fun moved(account: Account, file: CloudFile, target: String) {
        // Only folders have shortcuts that need the new path.
        if (file.isFolder) FolderShortcuts.rebase(app, account, file.path, target)
        recentStore.update(account) { it.rebased(file.path, target) }
    }

    fun delete(files: List<CloudFile>) = batch(files, { account, file -> client.delete(account, file.path) }) { account, result ->
        for (file in result.completed) {
            // Runs only for completed deletions. Folders without a fileId cannot have their
            // shortcut disabled.
            if (file.isFolder && file.fileId != null) FolderShortcuts.disable(app, account, file.fileId, file.name)
            recentStore.update(account) { it.withoutTree(file.path) }
        }
    }

    fun stageTransfer(file: CloudFile, mode: ClipboardMode) = stageTransfer(listOf(file), mode)

    /**
     * Replaces the clipboard, and the one mode applies to every staged file.
     */
    fun stageTransfer(files: List<CloudFile>, mode: ClipboardMode) = _state.update { it.copy(clipboard = files, clipboardMode = mode) }

    fun clearClipboard() = _state.update { it.copy(clipboard = emptyList()) }

    fun paste() {
        val state = _state.value
        // When canPasteFiles refuses, an error is shown and no request is sent.
        if (!canPasteFiles(state.clipboard, state.path)) {
            _state.update { it.copy(errorMessage = "These files cannot be pasted here") }
            return
        }
        // The mode is read once, before any request, so a change during the batch does not affect
        // it.
        val move = state.clipboardMode == ClipboardMode.MOVE
        batch(state.clipboard, { account, file ->
            val target = NextcloudPath.child(state.path, file.name)
            if (move) client.move(account, file.path, target) else client.copy(account, file.path, target)
        }) { account, result ->
            if (move) result.completed.forEach { moved(account, it, NextcloudPath.child(state.path, it.name)) }
            // Only failed files stay in the clipboard, so the user can paste them again; after
            // full success the clipboard is empty, for copy as well as move.
            _state.update { it.copy(clipboard = result.failures.map { f -> f.first }) }
        }
    }

    /** Writes [file], or a folder as a zip of its tree, to the picked [target]. */
    fun download(file: CloudFile, target: Uri) = withAccount { account ->
        app.contentResolver.openOutputStream(target)!!.use { out ->
            if (!file.isFolder) client.download(account, file.path, out)
            else ZipOutputStream(out).use { zip -> zipTree(account, file.path, file.name, zip) }
        }
    }

    /**
     * Recursive: every folder gets a "prefix/" entry and every file a "prefix/name" entry.
     * Example: "Photos" holding a.jpg and a subfolder trip with b.jpg gives "Photos/",
     * "Photos/a.jpg", "Photos/trip/" and "Photos/trip/b.jpg", in listing order.
     */
    private fun zipTree(account: Account, path: String, prefix: String, zip: ZipOutputStream) {
        zip.putNextEntry(ZipEntry("$prefix/"))
        for (child in client.list(account, path)) {
            if (child.isFolder) zipTree(account, child.path, "$prefix/${child.name}", zip)
            else {
                // Each entry has to be started before its bytes are written; putNextEntry closes
                // the previous entry.
                zip.putNextEntry(ZipEntry("$prefix/${child.name}"))
                // A wrapper around the zip stream. The base OutputStream.close does nothing, so
                // the zip stays open whatever the download does with the stream it is given.
                client.download(account, child.path, object : OutputStream() {
                    override fun write(b: Int) = zip.write(b)
                    override fun write(b: ByteArray, off: Int, len: Int) = zip.write(b, off, len)
                })
            }
        }
    }

    // Uploads

    fun uploadFiles(uris: List<Uri>) = withAccount { account ->
        val path = _state.value.path
        // Each picked source becomes its own queue item, and all of them target the folder
        // captured when the call started.
        enqueueFilesSources(uris, app.contentResolver).forEach { (name, source) -> enqueue(account, name, path, source) }
    }

    /**
     * The item's title is the picked folder's name, or "Folder" when the name is unknown.
     */
    fun uploadTree(uri: Uri) = withAccount { account ->
        enqueue(account, DocumentFile.fromTreeUri(app, uri)?.name ?: "Folder", _state.value.path, UploadSource.Folder(uri))
    }

    private fun enqueue(account: Account, name: String, path: String, source: UploadSource) {
        // A random id is the key for uploadSources and for every progress update.
        val item = UploadQueueItem(UUID.randomUUID().toString(), name, path)
        uploadSources[item.id] = source
        _state.update { it.copy(uploads = it.uploads + item) }
        start(account, UploadJob(item, source, resuming = false))
    }

    private fun start(account: Account, job: UploadJob) {
        // Workers wait for the lock in turn, so at most one upload item is active at a time.
        viewModelScope.launch(Dispatchers.IO) { uploadLock.withLock { FileViewModelStartUploadWorker(job, this@FileViewModel, account).run() } }
    }

    fun retryFailed() {
        val account = _state.value.account ?: return
        // Only FAILED items restart, each one reset to QUEUED first. getValue finds a source for
        // every item, because enqueue stores one for each.
        for (item in _state.value.uploads.filter { it.status == UploadStatus.FAILED }) {
            updateUploadItem(item.id) { it.copy(status = UploadStatus.QUEUED, error = null) }
            start(account, UploadJob(item, uploadSources.getValue(item.id), resuming = true))
        }
    }

    /**
     * Items in any other state stay in the list.
     */
    fun clearFinished() = _state.update { s -> s.copy(uploads = s.uploads.filter { it.status != UploadStatus.DONE }) }

    /**
     * Matches the item by id; an unknown id leaves the list unchanged.
     */
    fun updateUploadItem(id: String, change: (UploadQueueItem) -> UploadQueueItem) =
        _state.update { s -> s.copy(uploads = s.uploads.map { if (it.id == id) change(it) else it }) }

    /**
     * Inside the item, the file is matched by its targetPath.
     */
    private fun updateUploadFile(id: String, targetPath: String, change: (UploadFileProgress) -> UploadFileProgress) =
        updateUploadItem(id) { item -> item.copy(files = item.files.map { if (it.targetPath == targetPath) change(it) else it }) }

    /** Uploads one file of item [id]; false when it failed, which fails the item. */
    private fun upload(account: Account, id: String, progress: UploadFileProgress, uri: Uri, size: Long, mimeType: String?): Boolean {
        // The item and the file are both marked UPLOADING before the input stream is opened.
        updateUploadItem(id) { it.copy(status = UploadStatus.UPLOADING) }
        updateUploadFile(id, progress.targetPath) { it.copy(status = UploadStatus.UPLOADING, error = null) }
        return try {
            // A null stream from openInputStream fails the !! check, which lands in the catch
            // below. The progress callback stores the bytes sent so far.
            app.contentResolver.openInputStream(uri)!!.use { input ->
                client.upload(account, progress.targetPath, input, size, mimeType) { sent ->
                    updateUploadFile(id, progress.targetPath) { it.copy(sentBytes = sent) }
                }
            }
            updateUploadFile(id, progress.targetPath) { it.copy(status = UploadStatus.DONE) }
            // stat runs inside the same try, so an error here also marks the file and the item as
            // FAILED.
            recentStore.record(account, client.stat(account, progress.targetPath), RecentAction.UPLOADED)
            true
        } catch (e: Exception) {
            updateUploadFile(id, progress.targetPath) { it.copy(status = UploadStatus.FAILED, error = e.userMessage()) }
            // The error is copied to the item as well, so the queue row shows why it stopped.
            updateUploadItem(id) { it.copy(status = UploadStatus.FAILED, error = e.userMessage()) }
            false
        }
    }

    private fun finishUpload(id: String, folder: String) {
        // Sets completed and refreshes the listing only when the target folder is the one shown.
        updateUploadItem(id) { it.copy(status = UploadStatus.DONE, completed = true) }
        if (_state.value.view == BrowseView.FILES && _state.value.path == folder) refresh()
    }

    fun uploadFile(account: Account, id: String, progress: UploadFileProgress, source: UploadSource.File) {
        // The folder is taken from the target: "docs/a.txt" refreshes "docs".
        if (upload(account, id, progress, source.uri, source.size, source.mimeType)) finishUpload(id, progress.targetPath.substringBeforeLast('/', ""))
    }

    fun uploadFolder(account: Account, id: String, tree: DocumentFile, targetPath: String, resuming: Boolean) {
        // Target paths already finished in an earlier run; first throws if the item no longer
        // exists.
        val done = _state.value.uploads.first { it.id == id }.files.filter { it.status == UploadStatus.DONE }.map { it.targetPath }.toSet()
        try {
            val files = mutableListOf<Pair<UploadFileProgress, DocumentFile>>()
            // Creates each remote folder before its contents. A 405 means the folder already
            // exists under WebDAV MKCOL, so it is ignored; any other error ends the walk.
            fun walk(folder: DocumentFile, relative: String, remote: String) {
                try {
                    client.mkdir(account, remote)
                } catch (e: NextcloudException) {
                    if (e.statusCode != 405) throw e
                }
                for (child in folder.listFiles()) {
                    // Children without a name are skipped.
                    val name = child.name ?: continue
                    val rel = NextcloudPath.child(relative, name)
                    // Walks depth-first. Example: with targetPath "docs/Pics", the child a.jpg
                    // gets relative path "a.jpg" and target "docs/Pics/a.jpg".
                    if (child.isDirectory) walk(child, rel, NextcloudPath.child(remote, name))
                    else files += UploadFileProgress(rel, NextcloudPath.child(remote, name), child.length(),
                        status = if (resuming && NextcloudPath.child(remote, name) in done) UploadStatus.DONE else UploadStatus.QUEUED) to child
                }
            }
            walk(tree, "", targetPath)
            // The file list comes from this fresh walk; when resuming, files finished earlier keep
            // DONE.
            updateUploadItem(id) { it.copy(status = UploadStatus.UPLOADING, files = files.map { f -> f.first }) }
        } catch (e: Exception) {
            // A failure while walking or creating folders fails the whole item before any file is
            // sent.
            updateUploadItem(id) { it.copy(status = UploadStatus.FAILED, error = e.userMessage()) }
            return
        }
        var ok = true
        // State is read again so this loop sees the statuses set just above; DONE files are
        // skipped.
        for (progress in _state.value.uploads.first { it.id == id }.files.filter { it.status != UploadStatus.DONE }) {
            // A file that can no longer be found is skipped and does not fail the item.
            val document = findDocument(tree, progress.relativePath) ?: continue
            // Stops at the first failed file. The remaining files stay QUEUED, so a retry picks
            // them up.
            ok = upload(account, id, progress, document.uri, document.length(), document.type) && ok
            if (!ok) break
        }
        // The parent of the target is refreshed: for "docs/Pics", that happens while "docs" is
        // shown.
        if (ok) finishUpload(id, targetPath.substringBeforeLast('/', ""))
    }

    /**
     * Looks up the document one segment at a time: "a/b.jpg" becomes
     * tree.findFile("a")?.findFile("b.jpg"). Any missing segment gives null.
     */
    private fun findDocument(tree: DocumentFile, relativePath: String): DocumentFile? =
        relativePath.split('/').fold(tree as DocumentFile?) { folder, name -> folder?.findFile(name) }

    /** Shows the folder an upload went to, highlighting its file. */
    fun openUpload(item: UploadQueueItem) =
        open(CloudFile(item.subtitle.substringAfterLast('/'), item.subtitle, true, 0, null, null, null, null), NextcloudPath.child(item.subtitle, item.title))

    // Sharing

    fun loadShares(file: CloudFile) = withAccount { account ->
        _state.update { it.copy(shares = emptyList(), shareUsers = emptyList(), shareError = null) }
        // The lists are cleared first so the previous file's shares never appear for this one.
        val shares = client.shares(account, file.path)
        _state.update { it.copy(shares = shares) }
    }

    /**
     * isSearchingShareUsers is set before the search is launched on the main scope.
     */
    fun searchShareUsers(file: CloudFile, query: String) {
        val account = _state.value.account ?: return
        // Cancels the previous search so only the latest query runs.
        shareSearch?.cancel()
        _state.update { it.copy(isSearchingShareUsers = true, shareError = null) }
        shareSearch = viewModelScope.launch { FileViewModelSearchShareUsers(query, this@FileViewModel, account, file.isFolder)(this) }
    }

    /**
     * Errors go to shareError instead of errorMessage, and the share list is reloaded after each
     * successful change.
     */
    private fun changeShares(file: CloudFile, change: (Account) -> Unit) = withAccount { account ->
        try {
            change(account)
            _state.update { it.copy(shares = client.shares(account, file.path), shareError = null) }
        } catch (e: Exception) {
            _state.update { it.copy(shareError = e.userMessage()) }
        }
    }

    fun shareWithUser(file: CloudFile, user: ShareUser) = changeShares(file) { client.shareWithUser(it, file.path, user) }

    /** Creates a public link and hands its address to [onCreated]. */
    fun createLink(file: CloudFile, expireDate: String?, onCreated: (String) -> Unit) =
        changeShares(file) { client.createLink(it, file.path, expireDate?.ifBlank { null }).url?.let(onCreated) }

    /**
     * expireDate and password are passed as given, with no blank check.
     */
    fun updateShare(file: CloudFile, share: Share, expireDate: String, password: String) =
        changeShares(file) { client.updateShare(it, share.id, expireDate, password) }

    fun deleteShare(file: CloudFile, share: Share) = changeShares(file) { client.deleteShare(it, share.id) }

    /** Runs a quick-access request from a shortcut, widget or notification for the signed-in account. */
    fun handle(request: QuickAccessRequest) {
        // Ignored when nobody is signed in, or when belongsTo returns false for the signed-in
        // account.
        val account = _state.value.account ?: return
        if (!request.belongsTo(account)) return
        when (request) {
            is QuickAccessRequest.ShowView -> showView(request.view)
            is QuickAccessRequest.OpenFile -> openFile(request.file)
            is QuickAccessRequest.OpenFolder -> withAccount {
                // Without a fileId, or when resolveOpenFolderTarget returns null, a folder is
                // built from the path: "docs/Work" gets the name "Work".
                val folder = request.fileId?.let { id -> resolveOpenFolderTarget(account, request, id) }
                    ?: CloudFile(request.path.substringAfterLast('/'), request.path, true, 0, null, null, null, null)
                // open is called on the main dispatcher, as it is when called from the UI.
                withContext(Dispatchers.Main) { open(folder) }
            }
        }
    }
}
