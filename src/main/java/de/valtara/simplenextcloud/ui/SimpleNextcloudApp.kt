package de.valtara.simplenextcloud.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.valtara.simplenextcloud.BrowseView
import de.valtara.simplenextcloud.ClipboardMode
import de.valtara.simplenextcloud.FileUiState
import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.ServerNotifications
import de.valtara.simplenextcloud.UploadQueueItem
import de.valtara.simplenextcloud.UploadStatus
import de.valtara.simplenextcloud.canPasteFiles
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.RecentAction
import de.valtara.simplenextcloud.data.RecentEntry
import de.valtara.simplenextcloud.data.Share
import de.valtara.simplenextcloud.data.ShareUser
import java.util.Locale
import de.valtara.simplenextcloud.ui.ComposableSingletonsSimpleNextcloudAppKt as C

val lightColors = lightColorScheme(primary = Color(0xFF0082C9), onPrimary = Color.White)
val darkColors = darkColorScheme(primary = Color(0xFF6CC4F5), onPrimary = Color(0xFF00344F))

@Composable
fun SimpleNextcloudTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColors else lightColors, content = content)

fun formatSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < 3) { value /= 1024; unit++ }
    return String.format(Locale.US, "%.1f %s", value, listOf("KB", "MB", "GB", "TB")[unit])
}

/** Where a file lives, for lists that mix folders. */
fun locationSubtitle(file: CloudFile): String = "In " + file.path.substringBeforeLast('/', "").ifEmpty { "Files" }

fun recentSubtitle(entry: RecentEntry, now: Long): String {
    val minutes = (now - entry.at) / 60_000
    val ago = when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 1440 -> "${minutes / 60} h ago"
        else -> "${minutes / 1440} d ago"
    }
    return (if (entry.action == RecentAction.UPLOADED) "Uploaded " else "Opened ") + ago + " · " + locationSubtitle(entry.file)
}

@Composable
fun SectionHeader(text: String) = Text(
    text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge,
    modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
)

fun MutableState<Set<String>>.toggleSelection(file: CloudFile) {
    value = if (file.path in value) value - file.path else value + file.path
}

internal fun downloadAction(file: CloudFile, launcher: ManagedActivityResultLauncher<String, Uri?>, pending: MutableState<CloudFile?>) =
    DownloadAction(file, launcher, pending)
internal fun selectAction(file: CloudFile, selectedPaths: MutableState<Set<String>>) = ToggleSelectionAction(file, selectedPaths)
internal fun toggleSelectionAction(selecting: Boolean, file: CloudFile, model: FileViewModel, selectedPaths: MutableState<Set<String>>) =
    OpenOrToggleAction(selecting, file, model, selectedPaths)
internal fun openFile(model: FileViewModel, file: CloudFile) = FavoriteAction(model, file)
internal fun openFolder(model: FileViewModel, file: CloudFile) = PinFolderAction(model, file)
internal fun deleteAction(file: CloudFile, target: MutableState<CloudFile?>) = DeleteTargetAction(file, target)
internal fun moveAction(model: FileViewModel, file: CloudFile) = MoveAction(model, file)
internal fun copyAction(model: FileViewModel, file: CloudFile) = CopyAction(model, file)
internal fun renameAction(file: CloudFile, target: MutableState<CloudFile?>) = RenameAction(file, target)
internal fun shareAction(file: CloudFile, target: MutableState<CloudFile?>) = ShareAction(file, target)

/**
 * A file or folder: a tap runs [onLongPress] (open, or toggle while selecting), a long press
 * [onToggleSelection]; the star runs [onOpen] and, for folders, the menu's pin runs [onOpenFolder].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileRow(
    file: CloudFile, highlighted: Boolean, selecting: Boolean, selected: Boolean,
    onToggleSelection: () -> Unit, onLongPress: () -> Unit, onOpen: () -> Unit, onOpenFolder: (() -> Unit)?,
    onDelete: () -> Unit, onMove: () -> Unit, onCopy: () -> Unit, onRename: () -> Unit, onShare: () -> Unit, onDownload: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    ListItem(
        modifier = Modifier.combinedClickable(onClick = onLongPress, onLongClick = onToggleSelection),
        colors = ListItemDefaults.colors(
            containerColor = if (highlighted || selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        ),
        headlineContent = { Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(if (file.isFolder) "Folder" else formatSize(file.size)) },
        leadingContent = {
            if (selecting) Checkbox(selected, { onToggleSelection() })
            else Icon(if (file.isFolder) Icons.Outlined.Folder else Icons.AutoMirrored.Outlined.InsertDriveFile, null, tint = MaterialTheme.colorScheme.primary)
        },
        trailingContent = {
            Row {
                IconButton(onOpen) {
                    Icon(if (file.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder, if (file.favorite) "Unstar" else "Star")
                }
                IconButton({ menu = true }) { Icon(Icons.Outlined.MoreVert, "Options for ${file.name}") }
                DropdownMenu(menu, { menu = false }) {
                    listOfNotNull(
                        onOpenFolder?.let { "Pin to home screen" to it }, "Rename" to onRename, "Move" to onMove,
                        "Copy" to onCopy, "Share" to onShare, "Download" to onDownload, "Delete" to onDelete,
                    ).forEach { (label, action) -> DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() }) }
                }
            }
        },
    )
}

/** One upload, or one file of a folder's upload; a finished row opens its folder. */
@Composable
fun UploadQueueRow(item: UploadQueueItem, onOpen: (UploadQueueItem) -> Unit, modifier: Modifier = Modifier, showCancelForActiveItem: Boolean = false) {
    ListItem(
        modifier = modifier.clickable(enabled = item.status == UploadStatus.DONE) { onOpen(item) },
        headlineContent = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                Text(item.error ?: item.subtitle.ifEmpty { "Files" }, color = if (item.error != null) MaterialTheme.colorScheme.error else Color.Unspecified)
                val total = item.files.sumOf { it.totalBytes }
                if (item.status == UploadStatus.UPLOADING && total > 0) LinearProgressIndicator({ item.files.sumOf { it.sentBytes }.toFloat() / total }, Modifier.fillMaxWidth())
            }
        },
        trailingContent = {
            Text(if (showCancelForActiveItem) "Cancelled" else item.status.name.lowercase().replaceFirstChar { it.uppercase() })
        },
    )
}

@Composable
private fun TextDialog(
    title: @Composable () -> Unit, label: @Composable () -> Unit, initial: String,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    dismiss: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    icon: @Composable () -> Unit, onDismiss: () -> Unit, onConfirm: (String) -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss, icon = icon, title = title,
        text = { OutlinedTextField(text, { text = it }, label = label, singleLine = true) },
        confirmButton = { TextButton({ onDismiss(); onConfirm(text.trim()) }, enabled = text.isNotBlank(), content = confirm) },
        dismissButton = { TextButton(onDismiss, content = dismiss) },
    )
}

@Composable
private fun Login(model: FileViewModel, state: FileUiState) {
    var address by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        C.cloudIconPrimarySlot()
        OutlinedTextField(
            address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = C.nextcloudAddressLabelTextSlot, placeholder = C.exampleAddressTextSlot,
        )
        if (state.loginUrl != null) {
            CircularProgressIndicator()
            Text("Finish logging in in the browser")
            OutlinedButton(model::cancelLogin, content = C.cancelLoginButtonTextSlot)
        } else {
            Button({ model.login(address) }, enabled = address.isNotBlank()) {
                C.cloudIconOnPrimarySlot()
                Text("Log in", Modifier.padding(start = 8.dp))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimpleNextcloudApp(model: FileViewModel) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val search = rememberSaveable { mutableStateOf("") }
    val selectedPaths = remember { mutableStateOf(emptySet<String>()) }
    val deleteTarget = remember { mutableStateOf<CloudFile?>(null) }
    val renameTarget = remember { mutableStateOf<CloudFile?>(null) }
    val sharing = remember { mutableStateOf<CloudFile?>(null) }
    val pendingDownload = remember { mutableStateOf<CloudFile?>(null) }
    var menu by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf("") }
    var notify by remember { mutableStateOf(ServerNotifications.isEnabled(context)) }
    val downloadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = pendingDownload.value
        if (uri != null && file != null) model.download(file, uri)
        pendingDownload.value = null
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { if (it.isNotEmpty()) model.uploadFiles(it) }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(model::uploadTree) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        ServerNotifications.setEnabled(context, granted)
        notify = granted
    }
    val listState = rememberLazyListState()
    val selecting = selectedPaths.value.isNotEmpty()
    val shown = state.files.filter { (state.showHidden || !it.name.startsWith(".")) && it.name.contains(search.value, ignoreCase = true) }
    val highlightedIndex = shown.indexOfFirst { it.path == state.highlightedPath }
    LaunchedEffect(state.highlightedPath) { clearSearchIfHighlighted(state, search) }
    LaunchedEffect(state.highlightedPath, highlightedIndex) {
        if (highlightedIndex >= 0) scrollToHighlightedItem(listState, highlightedIndex, state, model)
    }

    SimpleNextcloudTheme {
        Scaffold(topBar = {
            if (state.account != null) TopAppBar(
                title = { Text(state.account!!.username, maxLines = 1) },
                actions = {
                    IconButton(RefreshAction(model), content = C.refreshIconSlot)
                    IconButton(model::toggleSort, content = C.sortFilesIconSlot)
                    if (state.clipboard.isNotEmpty()) Box {
                        IconButton({ menu = "clipboard" }, content = C.clipboardIconSlot)
                        DropdownMenu(menu == "clipboard", { menu = "" }) {
                            val verb = if (state.clipboardMode == ClipboardMode.MOVE) "move" else "copy"
                            DropdownMenuItem({ Text("${state.clipboard.size} to $verb") }, {}, leadingIcon = C.contentPasteIconSlot, enabled = false)
                            DropdownMenuItem(C.pasteHereButtonTextSlot, { menu = ""; model.paste() }, leadingIcon = C.pasteHereIconSlot,
                                enabled = canPasteFiles(state.clipboard, state.path))
                            DropdownMenuItem(C.clearClipboardTextSlot, { menu = ""; model.clearClipboard() }, leadingIcon = C.closeIconSlot)
                        }
                    }
                    Box {
                        IconButton({ menu = "main" }) { Icon(Icons.Outlined.MoreVert, "More") }
                        DropdownMenu(menu == "main", { menu = "" }) {
                            DropdownMenuItem(C.showHiddenFilesTextSlot, model::toggleHidden, trailingIcon = { Checkbox(state.showHidden, null) })
                            DropdownMenuItem(C.notificationsTextSlot, {
                                if (notify || ServerNotifications.canPost(context)) {
                                    notify = !notify
                                    ServerNotifications.setEnabled(context, notify)
                                } else if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }, trailingIcon = { Switch(notify, null) })
                            DropdownMenuItem({ Text("Upload queue (${state.uploads.size})") }, { menu = ""; dialog = "queue" }, leadingIcon = C.uploadIconSlot)
                            DropdownMenuItem(C.disconnectTextSlot, { menu = ""; model.disconnect() }, leadingIcon = C.logoutIconSlot)
                        }
                    }
                },
            )
        }, bottomBar = {
            if (selecting) Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                val selected = { state.files.filter { it.path in selectedPaths.value } }
                IconButton({ selectedPaths.value = emptySet() }, content = C.clearSelectionIconSlot)
                Text("${selectedPaths.value.size} selected", Modifier.weight(1f))
                IconButton({ model.stageTransfer(selected(), ClipboardMode.COPY); selectedPaths.value = emptySet() }, content = C.copySelectedFilesIconSlot)
                IconButton({ model.stageTransfer(selected(), ClipboardMode.MOVE); selectedPaths.value = emptySet() }, content = C.cutSelectedFilesIconSlot)
                IconButton({ dialog = "deleteSelected" }, content = C.deleteSelectedFilesIconSlot)
            }
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                if (state.account == null) return@Column Login(model, state)
                TabRow(state.view.ordinal) {
                    BrowseView.entries.forEach { view ->
                        Tab(state.view == view, { ShowViewAction(model)(view) }, text = { Text(view.name.lowercase().replaceFirstChar { it.uppercase() }) })
                    }
                }
                if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.view == BrowseView.FILES) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        C.folderIconPrimarySlot()
                        Text("/" + state.path, Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Box {
                            IconButton({ menu = "folder" }, content = C.folderOptionsIconSlot)
                            DropdownMenu(menu == "folder", { menu = "" }) {
                                if (state.clipboard.isNotEmpty()) DropdownMenuItem(C.pasteHereButtonTextSlot, { menu = ""; model.paste() },
                                    leadingIcon = C.clipboardPasteIconSlot, enabled = canPasteFiles(state.clipboard, state.path))
                                DropdownMenuItem(C.newFolderTextSlot, { menu = ""; dialog = "mkdir" }, leadingIcon = C.createNewFolderIconSlot)
                                DropdownMenuItem(C.uploadTextSlot, { menu = ""; dialog = "upload" }, leadingIcon = C.uploadFilesIconSlot)
                                if (state.path.isNotEmpty()) DropdownMenuItem({ Text("Pin to home screen") }, { menu = ""; model.pinFolder(state.path) })
                            }
                        }
                    }
                    OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        leadingIcon = C.searchIconSlot, placeholder = { Text("Search") }, singleLine = true)
                }
                LazyColumn(Modifier.fillMaxSize(), listState) {
                    fun files(list: List<CloudFile>) = items(
                        list.size,
                        key = FilesListKeyFunction({ (it as CloudFile).path }, list),
                        contentType = FilesListContentTypeFunction({ (it as CloudFile).isFolder }, list),
                    ) {
                        FilesScreenItem(list, downloadLauncher, state, selecting, selectedPaths, model, pendingDownload, deleteTarget, renameTarget, sharing)
                            .invoke(this, it, currentComposer, 0)
                    }
                    when (state.view) {
                        BrowseView.FILES -> {
                            if (state.path.isNotEmpty()) item {
                                ListItem({ Text("..") }, Modifier.clickable(onClick = UpAction(model)), leadingContent = C.folderIconSlot)
                            }
                            files(shown)
                        }
                        BrowseView.STARRED -> {
                            item { SectionHeader("Folders") }
                            files(state.files.filter { it.isFolder })
                            item(content = C.filesSectionHeaderSlot)
                            files(state.files.filter { !it.isFolder })
                        }
                        BrowseView.RECENT -> items(state.recents, key = { it.file.path + it.at }) { entry ->
                            val now = System.currentTimeMillis()
                            ListItem(
                                { Text(entry.file.name) },
                                Modifier.clickable { if (entry.file.isFolder) model.open(entry.file) else model.openFile(entry.file) },
                                supportingContent = { Text(recentSubtitle(entry, now)) },
                                leadingContent = if (entry.file.isFolder) C.folderIconSlot else null,
                            )
                            HorizontalDivider()
                        }
                    }
                }
            }
        }

        val close = { dialog = "" }
        state.pendingInsecureUrl?.let { url ->
            AlertDialog(
                onDismissRequest = DismissInsecureHttpAction(model), title = C.connectWithoutEncryptionTextSlot,
                text = { Text("$url does not use https. Your password and files would travel unencrypted.") },
                confirmButton = { TextButton(ConfirmInsecureHttpAction(model), content = C.connectAnywayButtonTextSlot) },
                dismissButton = { TextButton(DismissInsecureHttpAction(model), content = C.cancelButtonTextSlot) },
            )
        }
        state.untrustedCertificate?.let { certificate ->
            AlertDialog(
                onDismissRequest = model::dismissCertificate, title = C.trustCertificateTitleTextSlot,
                text = { Text("${certificate.serverUrl}\n${certificate.subject}\nSHA-256: ${certificate.sha256}") },
                confirmButton = { TextButton(model::trustCertificate, content = C.trustButtonTextSlot) },
                dismissButton = { TextButton(model::dismissCertificate, content = C.cancelTrustButtonTextSlot) },
            )
        }
        state.errorMessage?.let { message ->
            AlertDialog(
                onDismissRequest = ClearErrorAction(model), icon = C.errorIconSlot, title = C.nextcloudErrorTextSlot,
                text = { Text(message) }, confirmButton = { TextButton(ClearErrorAction(model), content = C.okButtonTextSlot) },
            )
        }
        if (dialog == "deleteSelected") AlertDialog(
            onDismissRequest = close, text = C.deleteConfirmationTextSlot,
            confirmButton = {
                TextButton({
                    close()
                    model.delete(state.files.filter { it.path in selectedPaths.value })
                    selectedPaths.value = emptySet()
                }, content = C.deleteButtonTextSlot)
            },
            dismissButton = { TextButton(close, content = C.cancelDeleteButtonTextSlot) },
        )
        deleteTarget.value?.let { file ->
            AlertDialog(
                onDismissRequest = { deleteTarget.value = null }, icon = C.deleteIconErrorSlot,
                title = { Text(file.name) }, text = C.deleteConfirmationTextSlot,
                confirmButton = { TextButton({ deleteTarget.value = null; model.delete(listOf(file)) }, content = C.deleteActionButtonTextSlot) },
                dismissButton = { TextButton({ deleteTarget.value = null }, content = C.cancelActionButtonTextSlot) },
            )
        }
        renameTarget.value?.let { file ->
            TextDialog(C.renameTextSlot, C.nameLabelTextSlot, file.name, C.renameButtonTextSlot, C.cancelRenameButtonTextSlot,
                C.editIconSlot, { renameTarget.value = null }) { model.rename(file, it) }
        }
        if (dialog == "mkdir") TextDialog(C.newFolderDialogTextSlot, C.folderNameLabelTextSlot, "", C.createButtonTextSlot, C.cancelCreateButtonTextSlot,
            C.createNewFolderDialogIconSlot, close, model::createFolder)
        if (dialog == "upload") AlertDialog(
            onDismissRequest = close, icon = C.uploadDialogIconSlot, title = C.uploadDialogTextSlot,
            text = {
                Column {
                    TextButton({ close(); pickFiles.launch(arrayOf("*/*")) }, content = C.selectFilesButtonContentSlot)
                    TextButton({ close(); pickFolder.launch(null) }, content = C.selectFolderButtonContentSlot)
                }
            },
            confirmButton = {}, dismissButton = { TextButton(close, content = C.cancelSelectFolderButtonTextSlot) },
        )
        if (dialog == "queue") AlertDialog(
            onDismissRequest = close, icon = C.uploadQueueIconSlot, title = C.uploadQueueTextSlot,
            text = {
                val onOpen: (UploadQueueItem) -> Unit = { close(); model.openUpload(it) }
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    state.uploads.forEach { upload ->
                        item(upload.id) { UploadQueueRow(upload, onOpen) }
                        if (upload.files.size > 1) items(
                            upload.files.size,
                            key = UploadItemKeys({ upload.id + it.targetPath }, upload.files) as (Int) -> Any,
                            contentType = UploadItemContentTypes(NullItemKey, upload.files),
                        ) { UploadQueueRowItem(upload.files, upload, onOpen).invoke(this, it, currentComposer, 0) }
                    }
                }
            },
            confirmButton = { TextButton(close, content = C.doneButtonTextSlot) },
            dismissButton = {
                Row {
                    TextButton(model::retryFailed, content = C.retryFailedButtonTextSlot)
                    TextButton(model::clearFinished, content = C.clearFinishedButtonTextSlot)
                }
            },
        )
        state.previewFile?.let { file ->
            Dialog(model::closePreview, DialogProperties(usePlatformDefaultWidth = false)) {
                var options by remember { mutableStateOf(false) }
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    val image = state.previewImage
                    when {
                        image != null -> Image(image.asImageBitmap(), file.name, Modifier.fillMaxSize())
                        state.isPreviewLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                        else -> Text(state.previewError ?: "", Modifier.align(Alignment.Center), color = Color.White)
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(model::closePreview, content = C.closeIconWhiteSlot)
                        Text(file.name, Modifier.weight(1f), color = Color.White, maxLines = 1)
                        IconButton({ options = !options }, content = C.fileOptionsIconWhiteSlot)
                    }
                    if (options) Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), Arrangement.spacedBy(8.dp)) {
                        TextButton({ sharing.value = file }, content = C.shareButtonContentSlot)
                        Button(downloadAction(file, downloadLauncher, pendingDownload), content = C.downloadButtonContentSlot)
                    }
                }
            }
        }
        sharing.value?.let { file ->
            SharingDialog(model, state, file, { sharing.value = null }) { clipboardManager.setText(AnnotatedString(it)) }
        }
    }
}

@Composable
private fun SharingDialog(model: FileViewModel, state: FileUiState, file: CloudFile, onClose: () -> Unit, copy: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    var user by remember { mutableStateOf<ShareUser?>(null) }
    var expiry by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Share?>(null) }
    var removing by remember { mutableStateOf<Share?>(null) }
    LaunchedEffect(file.path) { model.loadShares(file) }
    Dialog(onClose) {
        Column(Modifier.background(MaterialTheme.colorScheme.surface).padding(16.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Share ${file.name}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClose, content = C.closeSharingIconSlot)
            }
            OutlinedTextField(query, { query = it; user = null; if (it.isNotBlank()) model.searchShareUsers(file, it) },
                label = C.findUserTextSlot, leadingIcon = C.searchUserIconSlot, singleLine = true)
            if (state.isSearchingShareUsers) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.shareUsers.forEach { candidate ->
                Text(candidate.label, Modifier.fillMaxWidth().clickable { user = candidate; query = candidate.label }.padding(8.dp),
                    color = if (candidate == user) MaterialTheme.colorScheme.primary else Color.Unspecified)
            }
            Button({ user?.let { model.shareWithUser(file, it) } }, enabled = user != null, content = C.shareWithUserButtonTextSlot)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(expiry, { expiry = it }, label = C.expirationDateOptionalLabelSlot, placeholder = C.datePlaceholderTextSlot, singleLine = true)
            Button({ model.createLink(file, expiry, copy) }, content = C.createAndCopyLinkButtonTextSlot)
            state.shareError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.shares.forEach { share ->
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(share.shareWith ?: share.url ?: share.id, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        share.expiration?.let { Text("Expires $it", style = MaterialTheme.typography.bodySmall) }
                    }
                    share.url?.let { url ->
                        IconButton({ copy(url) }, content = C.copyLinkIconSlot)
                        TextButton({ editing = share }) { Text("Edit") }
                    }
                    TextButton({ removing = share }, content = C.removeButtonTextSlot)
                }
            }
        }
    }
    removing?.let { share ->
        AlertDialog(
            onDismissRequest = { removing = null }, text = { Text(share.shareWith ?: share.url ?: share.id) },
            confirmButton = { TextButton({ removing = null; model.deleteShare(file, share) }, content = C.confirmRemoveButtonTextSlot) },
            dismissButton = { TextButton({ removing = null }, content = C.cancelShareButtonTextSlot) },
        )
    }
    editing?.let { share ->
        var date by remember(share) { mutableStateOf(share.expiration?.take(10) ?: "") }
        var password by remember(share) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { editing = null },
            text = {
                Column {
                    OutlinedTextField(date, { date = it }, label = C.expirationDateLabelTextSlot, placeholder = C.expirationDatePlaceholderTextSlot, singleLine = true)
                    OutlinedTextField(password, { password = it }, label = { Text("Password") }, supportingText = C.keepPasswordHintTextSlot, singleLine = true)
                }
            },
            confirmButton = { TextButton({ editing = null; model.updateShare(file, share, date, password) }, content = C.saveButtonTextSlot) },
            dismissButton = { TextButton({ editing = null }, content = C.cancelSaveButtonTextSlot) },
        )
    }
}
