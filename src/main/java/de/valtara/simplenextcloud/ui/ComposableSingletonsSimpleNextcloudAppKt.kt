/*
 * Keeps the fixed captions and icons of the app's screens as composable lambdas that are built
 * once and then reused. Each piece is a private val holding a lambda that emits a Material 3 Text,
 * an Icon, or an Icon followed by a Text. A matching internal getter hands that same instance to
 * callers in this module. The object is set up once and its vals never change, so every read of a
 * getter yields the identical lambda, and a composable receiving it sees an unchanged argument on
 * each recomposition. The lambdas take no inputs: what they show comes from string literals,
 * Material icons, MaterialTheme colors and one SectionHeader call.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Being a Kotlin object, it is initialized once, on first access, under the JVM
 * class-initialization lock. Every val inside then lives for the rest of the process, and none is
 * ever reassigned, so callers on any thread read the same lambdas.
 */
object ComposableSingletonsSimpleNextcloudAppKt {
    /**
     * Getters like this one have no backing field and read the private val only when called, which
     * is why they can sit above the vals they return. Turning one into an initialized property
     * such as = connectAnywayButtonText would read the val during object setup, before it is
     * assigned, and would store null. The RowScope receiver matches content slots typed
     * RowScope.() -> Unit, such as the content of Material 3 buttons.
     */
    internal val connectAnywayButtonTextSlot: @Composable RowScope.() -> Unit
        get() = connectAnywayButtonText

    internal val cancelButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelButtonText

    /**
     * Lambdas with no receiver fit slots typed () -> Unit, such as dialog titles or text field
     * labels. A RowScope lambda cannot be passed there, so mixing up the two kinds fails at
     * compile time, not at runtime.
     */
    internal val connectWithoutEncryptionTextSlot: @Composable () -> Unit
        get() = connectWithoutEncryptionText

    internal val trustButtonTextSlot: @Composable RowScope.() -> Unit
        get() = trustButtonText

    internal val cancelTrustButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelTrustButtonText

    internal val trustCertificateTitleTextSlot: @Composable () -> Unit
        get() = trustCertificateTitleText

    internal val cloudIconOnPrimarySlot: @Composable () -> Unit
        get() = cloudIconOnPrimary

    internal val nextcloudAddressLabelTextSlot: @Composable () -> Unit
        get() = nextcloudAddressLabelText

    internal val exampleAddressTextSlot: @Composable () -> Unit
        get() = exampleAddressText

    internal val cancelLoginButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelLoginButtonText

    internal val folderIconSlot: @Composable () -> Unit
        get() = folderIcon

    internal val cloudIconPrimarySlot: @Composable () -> Unit
        get() = cloudIconPrimary

    internal val refreshIconSlot: @Composable () -> Unit
        get() = refreshIcon

    internal val sortFilesIconSlot: @Composable () -> Unit
        get() = sortFilesIcon

    /**
     * Four getters return lambdas that show the ContentPaste icon. Only this one gives it the
     * description "Clipboard"; the others pass null. They are separate instances, so changing the
     * icon or description in one leaves the others as they are.
     */
    internal val clipboardIconSlot: @Composable () -> Unit
        get() = clipboardIcon

    internal val contentPasteIconSlot: @Composable () -> Unit
        get() = contentPasteIcon

    internal val pasteHereButtonTextSlot: @Composable () -> Unit
        get() = pasteHereButtonText

    internal val pasteHereIconSlot: @Composable () -> Unit
        get() = pasteHereIcon

    internal val clearClipboardTextSlot: @Composable () -> Unit
        get() = clearClipboardText

    internal val closeIconSlot: @Composable () -> Unit
        get() = closeIcon

    internal val showHiddenFilesTextSlot: @Composable () -> Unit
        get() = showHiddenFilesText

    internal val notificationsTextSlot: @Composable () -> Unit
        get() = notificationsText

    internal val uploadIconSlot: @Composable () -> Unit
        get() = uploadIcon

    internal val disconnectTextSlot: @Composable () -> Unit
        get() = disconnectText

    internal val logoutIconSlot: @Composable () -> Unit
        get() = logoutIcon

    internal val folderOptionsIconSlot: @Composable () -> Unit
        get() = folderOptionsIcon

    internal val clipboardPasteIconSlot: @Composable () -> Unit
        get() = clipboardPasteIcon

    internal val createNewFolderIconSlot: @Composable () -> Unit
        get() = createNewFolderIcon

    internal val newFolderTextSlot: @Composable () -> Unit
        get() = newFolderText

    internal val uploadFilesIconSlot: @Composable () -> Unit
        get() = uploadFilesIcon

    internal val uploadTextSlot: @Composable () -> Unit
        get() = uploadText

    internal val searchIconSlot: @Composable () -> Unit
        get() = searchIcon

    /**
     * The LazyItemScope receiver is the type of content taken by LazyListScope.item. This lambda
     * can therefore only be placed inside a lazy list, not in an ordinary Row or Column slot.
     */
    internal val filesSectionHeaderSlot: @Composable LazyItemScope.() -> Unit
        get() = filesSectionHeader

    internal val deleteConfirmationTextSlot: @Composable () -> Unit
        get() = deleteConfirmationText

    /**
     * This Delete label is drawn in the theme's error color. The Delete label behind
     * deleteActionButtonTextSlot uses the default text color, so swapping one getter for the other
     * changes how the button looks.
     */
    internal val deleteButtonTextSlot: @Composable RowScope.() -> Unit
        get() = deleteButtonText

    internal val cancelDeleteButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelDeleteButtonText

    internal val errorIconSlot: @Composable () -> Unit
        get() = errorIcon

    internal val nextcloudErrorTextSlot: @Composable () -> Unit
        get() = nextcloudErrorText

    internal val okButtonTextSlot: @Composable RowScope.() -> Unit
        get() = okButtonText

    internal val folderIconPrimarySlot: @Composable () -> Unit
        get() = folderIconPrimary

    internal val clearSelectionIconSlot: @Composable () -> Unit
        get() = clearSelectionIcon

    internal val copySelectedFilesIconSlot: @Composable () -> Unit
        get() = copySelectedFilesIcon

    internal val cutSelectedFilesIconSlot: @Composable () -> Unit
        get() = cutSelectedFilesIcon

    internal val deleteSelectedFilesIconSlot: @Composable () -> Unit
        get() = deleteSelectedFilesIcon

    internal val deleteIconErrorSlot: @Composable () -> Unit
        get() = deleteIconError

    internal val deleteActionButtonTextSlot: @Composable RowScope.() -> Unit
        get() = deleteActionButtonText

    internal val cancelActionButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelActionButtonText

    internal val editIconSlot: @Composable () -> Unit
        get() = editIcon

    internal val renameTextSlot: @Composable () -> Unit
        get() = renameText

    internal val nameLabelTextSlot: @Composable () -> Unit
        get() = nameLabelText

    internal val renameButtonTextSlot: @Composable RowScope.() -> Unit
        get() = renameButtonText

    internal val cancelRenameButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelRenameButtonText

    internal val createNewFolderDialogIconSlot: @Composable () -> Unit
        get() = createNewFolderDialogIcon

    internal val newFolderDialogTextSlot: @Composable () -> Unit
        get() = newFolderDialogText

    internal val folderNameLabelTextSlot: @Composable () -> Unit
        get() = folderNameLabelText

    internal val createButtonTextSlot: @Composable RowScope.() -> Unit
        get() = createButtonText

    internal val cancelCreateButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelCreateButtonText

    internal val uploadDialogIconSlot: @Composable () -> Unit
        get() = uploadDialogIcon

    internal val uploadDialogTextSlot: @Composable () -> Unit
        get() = uploadDialogText

    internal val selectFilesButtonContentSlot: @Composable RowScope.() -> Unit
        get() = selectFilesButtonContent

    internal val selectFolderButtonContentSlot: @Composable RowScope.() -> Unit
        get() = selectFolderButtonContent

    internal val cancelSelectFolderButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelSelectFolderButtonText

    internal val uploadQueueIconSlot: @Composable () -> Unit
        get() = uploadQueueIcon

    internal val uploadQueueTextSlot: @Composable () -> Unit
        get() = uploadQueueText

    internal val doneButtonTextSlot: @Composable RowScope.() -> Unit
        get() = doneButtonText

    internal val retryFailedButtonTextSlot: @Composable RowScope.() -> Unit
        get() = retryFailedButtonText

    internal val clearFinishedButtonTextSlot: @Composable RowScope.() -> Unit
        get() = clearFinishedButtonText

    /**
     * This getter and the next two return lambdas colored with Color.White. That is a fixed color
     * that does not follow the light or dark color scheme, unlike the lambdas tinted through
     * MaterialTheme elsewhere in this object.
     */
    internal val closeIconWhiteSlot: @Composable () -> Unit
        get() = closeIconWhite

    internal val fileOptionsIconWhiteSlot: @Composable () -> Unit
        get() = fileOptionsIconWhite

    internal val shareButtonContentSlot: @Composable RowScope.() -> Unit
        get() = shareButtonContent

    internal val downloadButtonContentSlot: @Composable RowScope.() -> Unit
        get() = downloadButtonContent

    internal val closeSharingIconSlot: @Composable () -> Unit
        get() = closeSharingIcon

    internal val findUserTextSlot: @Composable () -> Unit
        get() = findUserText

    internal val searchUserIconSlot: @Composable () -> Unit
        get() = searchUserIcon

    internal val shareWithUserButtonTextSlot: @Composable RowScope.() -> Unit
        get() = shareWithUserButtonText

    /**
     * There are two expiration-date label and placeholder pairs. This one and
     * datePlaceholderTextSlot mark the date as optional, while expirationDateLabelTextSlot and
     * expirationDatePlaceholderTextSlot give a plain label.
     * Both placeholders read YYYY-MM-DD.
     */
    internal val expirationDateOptionalLabelSlot: @Composable () -> Unit
        get() = expirationDateOptionalLabel

    internal val datePlaceholderTextSlot: @Composable () -> Unit
        get() = datePlaceholderText

    internal val createAndCopyLinkButtonTextSlot: @Composable RowScope.() -> Unit
        get() = createAndCopyLinkButtonText

    internal val copyLinkIconSlot: @Composable () -> Unit
        get() = copyLinkIcon

    internal val expirationDateLabelTextSlot: @Composable () -> Unit
        get() = expirationDateLabelText

    internal val expirationDatePlaceholderTextSlot: @Composable () -> Unit
        get() = expirationDatePlaceholderText

    internal val keepPasswordHintTextSlot: @Composable () -> Unit
        get() = keepPasswordHintText

    internal val cancelShareButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelShareButtonText

    internal val confirmRemoveButtonTextSlot: @Composable RowScope.() -> Unit
        get() = confirmRemoveButtonText

    internal val removeButtonTextSlot: @Composable RowScope.() -> Unit
        get() = removeButtonText

    internal val saveButtonTextSlot: @Composable RowScope.() -> Unit
        get() = saveButtonText

    internal val cancelSaveButtonTextSlot: @Composable RowScope.() -> Unit
        get() = cancelSaveButtonText

    /**
     * Captions are string literals, not Android string resources, so they do not follow the device
     * language. Changing the wording means editing these lambdas.
     */
    private val connectAnywayButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Connect anyway")
    }

    /**
     * Several vals in this object emit an identical "Cancel" Text, each in its own lambda behind
     * its own getter. Editing one of them changes only the slots that use that particular getter.
     */
    private val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val connectWithoutEncryptionText: @Composable () -> Unit = @Composable {
        Text(text = "Connect without encryption?")
    }

    private val trustButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Trust")
    }

    private val cancelTrustButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val trustCertificateTitleText: @Composable () -> Unit = @Composable {
        Text(text = "Trust this certificate?")
    }

    /**
     * The 40dp cloud sits in a Box with a bare Modifier, so the Box wraps the icon. Center
     * alignment only has a visible effect when a parent forces the Box larger than 40dp. The
     * onPrimary tint is the scheme color meant for content drawn over the primary color, so the
     * icon contrasts with primary rather than with the surface color.
     */
    private val cloudIconOnPrimary: @Composable () -> Unit = @Composable {
        Box(contentAlignment = Alignment.Center, modifier = Modifier) {
            Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }

    private val nextcloudAddressLabelText: @Composable () -> Unit = @Composable {
        Text(text = "Nextcloud address")
    }

    private val exampleAddressText: @Composable () -> Unit = @Composable {
        // Shows the expected address form, with https scheme and host. example.com is a domain
        // reserved for documentation and examples, so the sample never names a real server.
        Text(text = "https://cloud.example.com")
    }

    private val cancelLoginButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel login")
    }

    private val folderIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it. Icons below that pass a string, such as refreshIcon, are announced with that text
        // instead.
        Icon(imageVector = Icons.Outlined.Folder, contentDescription = null)
    }

    private val cloudIconPrimary: @Composable () -> Unit = @Composable {
        // Padding comes before size in the chain, so it lies outside the 28dp icon. The icon
        // therefore occupies 18 + 28 + 10 = 56dp in width but only 28dp in height, since no
        // vertical padding is added.
        Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null, modifier = Modifier
            .padding(start = 18.dp, end = 10.dp)
            .size(28.dp), tint = MaterialTheme.colorScheme.primary)
    }

    private val refreshIcon: @Composable () -> Unit = @Composable {
        // This icon carries its own contentDescription, so accessibility services announce it as
        // "Refresh". Like the captions, that description is a fixed English literal.
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Refresh")
    }

    private val sortFilesIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Outlined.Sort, contentDescription = "Sort files")
    }

    private val clipboardIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentPaste, contentDescription = "Clipboard")
    }

    private val contentPasteIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentPaste, contentDescription = null)
    }

    private val pasteHereButtonText: @Composable () -> Unit = @Composable {
        Text(text = "Paste here")
    }

    private val pasteHereIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentPaste, contentDescription = null)
    }

    private val clearClipboardText: @Composable () -> Unit = @Composable {
        Text(text = "Clear clipboard")
    }

    private val closeIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
    }

    private val showHiddenFilesText: @Composable () -> Unit = @Composable {
        Text(text = "Show hidden files")
    }

    private val notificationsText: @Composable () -> Unit = @Composable {
        Text(text = "Notifications")
    }

    private val uploadIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Upload, contentDescription = null)
    }

    private val disconnectText: @Composable () -> Unit = @Composable {
        Text(text = "Disconnect")
    }

    private val logoutIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Outlined.Logout, contentDescription = null)
    }

    private val folderOptionsIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "Folder options")
    }

    private val clipboardPasteIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentPaste, contentDescription = null)
    }

    private val createNewFolderIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = null)
    }

    private val newFolderText: @Composable () -> Unit = @Composable {
        Text(text = "New folder")
    }

    private val uploadFilesIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Upload, contentDescription = null)
    }

    private val uploadText: @Composable () -> Unit = @Composable {
        Text(text = "Upload")
    }

    private val searchIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    private val filesSectionHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        // Passes the literal "Files" to SectionHeader. How the header is drawn is decided there,
        // not here.
        SectionHeader("Files")
    }

    private val deleteConfirmationText: @Composable () -> Unit = @Composable {
        // Emitted as a single Text with default wrapping. A long message therefore breaks over
        // several lines within the width the caller gives it, rather than being cut to one line.
        Text(text = "Delete the selected files and folders? Folders and their contents will be deleted.")
    }

    private val deleteButtonText: @Composable RowScope.() -> Unit = @Composable {
        // The error color comes from the current MaterialTheme. The caption therefore changes hue
        // along with the active color scheme.
        Text(text = "Delete", color = MaterialTheme.colorScheme.error)
    }

    private val cancelDeleteButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val errorIcon: @Composable () -> Unit = @Composable {
        // Tinted with the scheme's error color instead of the default content color. The icon
        // keeps that hue whatever container color surrounds it.
        Icon(imageVector = Icons.Outlined.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    private val nextcloudErrorText: @Composable () -> Unit = @Composable {
        Text(text = "Nextcloud error")
    }

    private val okButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }

    private val folderIconPrimary: @Composable () -> Unit = @Composable {
        // As with cloudIconOnPrimary, the Box wraps the icon, so centering only matters if a
        // parent stretches it. The primary tint overrides the content color the icon would
        // otherwise take from its surroundings.
        Box(contentAlignment = Alignment.Center, modifier = Modifier) {
            Icon(imageVector = Icons.Outlined.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }

    private val clearSelectionIcon: @Composable () -> Unit = @Composable {
        // Each of the four selection-action icons from here down has a contentDescription, and no
        // Text is emitted next to them here. That description is therefore what accessibility
        // services read for each one.
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Clear selection")
    }

    private val copySelectedFilesIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Copy selected files")
    }

    private val cutSelectedFilesIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentCut, contentDescription = "Cut selected files")
    }

    private val deleteSelectedFilesIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Delete selected files")
    }

    private val deleteIconError: @Composable () -> Unit = @Composable {
        // Same Delete icon as deleteSelectedFilesIcon, but with no description and an error tint.
        // It is a separate lambda, so the two can be changed independently.
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    private val deleteActionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete")
    }

    private val cancelActionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val editIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
    }

    private val renameText: @Composable () -> Unit = @Composable {
        Text(text = "Rename")
    }

    private val nameLabelText: @Composable () -> Unit = @Composable {
        Text(text = "Name")
    }

    private val renameButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Rename")
    }

    private val cancelRenameButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val createNewFolderDialogIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = null)
    }

    private val newFolderDialogText: @Composable () -> Unit = @Composable {
        Text(text = "New folder")
    }

    private val folderNameLabelText: @Composable () -> Unit = @Composable {
        Text(text = "Folder name")
    }

    private val createButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Create")
    }

    private val cancelCreateButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val uploadDialogIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Upload, contentDescription = null)
    }

    private val uploadDialogText: @Composable () -> Unit = @Composable {
        Text(text = "Upload")
    }

    private val selectFilesButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // Inside RowScope, the Icon and Text are laid out side by side by the enclosing row. The
        // Icon has the Material 3 default size of 24dp, so with the 8dp start padding the text
        // begins 32dp from the start of the content.
        Icon(imageVector = Icons.AutoMirrored.Outlined.InsertDriveFile, contentDescription = null)
        Text(text = "Select files", modifier = Modifier.padding(start = 8.dp))
    }

    private val selectFolderButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Folder, contentDescription = null)
        Text(text = "Select a folder", modifier = Modifier.padding(start = 8.dp))
    }

    private val cancelSelectFolderButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val uploadQueueIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Upload, contentDescription = null)
    }

    private val uploadQueueText: @Composable () -> Unit = @Composable {
        Text(text = "Upload queue")
    }

    private val doneButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    private val retryFailedButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Retry failed")
    }

    private val clearFinishedButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Clear finished")
    }

    private val closeIconWhite: @Composable () -> Unit = @Composable {
        // Color.White stays white in both light and dark schemes. It stays readable only against a
        // dark background supplied by whatever draws behind it.
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close", tint = Color.White)
    }

    private val fileOptionsIconWhite: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "File options", tint = Color.White)
    }

    private val shareButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Share, contentDescription = null, tint = Color.White)
        // Both the icon tint and the text color are set to white, so neither takes the content
        // color that the enclosing button would otherwise provide.
        Text(text = "Share", color = Color.White, modifier = Modifier.padding(start = 8.dp))
    }

    private val downloadButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // No tint or color is set here, so both pieces take LocalContentColor from their
        // container. This differs from shareButtonContent just above.
        Icon(imageVector = Icons.Outlined.Download, contentDescription = null)
        Text(text = "Download", modifier = Modifier.padding(start = 8.dp))
    }

    private val closeSharingIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close sharing")
    }

    private val findUserText: @Composable () -> Unit = @Composable {
        Text(text = "Find a user")
    }

    private val searchUserIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    private val shareWithUserButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Share with user")
    }

    private val expirationDateOptionalLabel: @Composable () -> Unit = @Composable {
        Text(text = "Expiration date (optional)")
    }

    private val datePlaceholderText: @Composable () -> Unit = @Composable {
        // Only a placeholder: nothing in this lambda checks or parses what is typed, so any date
        // format rule must be enforced by the field's caller.
        Text(text = "YYYY-MM-DD")
    }

    private val createAndCopyLinkButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Create and copy link")
    }

    private val copyLinkIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Copy link")
    }

    private val expirationDateLabelText: @Composable () -> Unit = @Composable {
        Text(text = "Expiration date")
    }

    private val expirationDatePlaceholderText: @Composable () -> Unit = @Composable {
        Text(text = "YYYY-MM-DD")
    }

    private val keepPasswordHintText: @Composable () -> Unit = @Composable {
        // A hint string only; whether a blank password actually keeps the current one is decided
        // by the code that handles the form.
        Text(text = "Leave blank to keep the current password")
    }

    private val cancelShareButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    private val confirmRemoveButtonText: @Composable RowScope.() -> Unit = @Composable {
        // "Confirm remove" and "Remove" are separate captions behind separate getters. Nothing
        // here links them, so which one a button shows is up to its caller.
        Text(text = "Confirm remove")
    }

    private val removeButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove")
    }

    private val saveButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    private val cancelSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
        // The last of the identical "Cancel" captions. Like the others, it has a RowScope receiver
        // and its own lambda instance, reached only through cancelSaveButtonTextSlot.
        Text(text = "Cancel")
    }
}
