/*
 * Each screen imports this object under the alias S and passes its values straight into Material
 * slots: field labels, dialog titles and texts, top bar icons and button contents. Button contents
 * take a RowScope receiver and everything else is a plain composable, so each value fits only the
 * slot type it was declared for. Several values show the same words but stay separate, so each
 * screen's wording can change on its own.
 */
package md.where.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless composable lambdas shared by the screens. They capture no state, so each value is
 * built once and reused on every recomposition. Text edits here reach every screen that passes the
 * same value.
 */
internal object ScreenSlots {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "Back" keeps pointing toward the
     * start edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * PrecisionChoice uses this as the extra chip's label only when noAccess is true, so on the
     * person screen only the policy pickers show it.
     */
    internal val noAccessLabel: @Composable () -> Unit = {
        Text("No access")
    }

    /**
     * Label for the sign-up name field, which AuthScreen shows only in create-account mode.
     */
    internal val signUpNameLabel: @Composable () -> Unit = {
        Text("Your name (shown to contacts)")
    }

    internal val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    /**
     * Label for the password field, which AuthScreen masks with PasswordVisualTransformation.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text("Password (8+ characters)")
    }

    /**
     * A RowScope receiver is needed for slots that lay out their content in a row, such as
     * Material 3 button content. These values cannot be passed where a plain () -> Unit is
     * expected, and the reverse is also true.
     */
    internal val acceptInviteButton: @Composable RowScope.() -> Unit = {
        Text("Accept")
    }

    /**
     * "Cancel" also appears in two other values. They are separate, so changing the text here
     * leaves the others unchanged.
     */
    internal val cancelInviteButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Title of the dialog Home shows for an invite handed in through pendingInvite.
     */
    internal val acceptInviteTitle: @Composable () -> Unit = {
        Text("Add contact?")
    }

    /**
     * Home's top bar button that pushes Route.Log; the button is icon-only, so screen readers
     * announce this contentDescription.
     */
    internal val activityIcon: @Composable () -> Unit = {
        Icon(Icons.Default.History, contentDescription = "Activity")
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = "Settings")
    }

    /**
     * Text of Home's extended floating action button, which opens the add dialog; this is the
     * nearby text that addPersonIcon relies on.
     */
    internal val addPersonText: @Composable () -> Unit = {
        Text("Add person")
    }

    /**
     * A null contentDescription makes the icon decorative, so screen readers skip it. Its meaning
     * has to come from nearby text.
     */
    internal val addPersonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PersonAdd, contentDescription = null)
    }

    /**
     * Resolves a pending ask on Home with Decision.REQUESTED.
     */
    internal val shareAskButton: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    /**
     * Shown only when the asker's effective REQUEST access is instant; it resolves the ask with
     * Decision.ALLOWED.
     */
    internal val sendAllowedAskButton: @Composable RowScope.() -> Unit = {
        Text("Send allowed")
    }

    /**
     * Resolves the ask with Decision.DENY.
     */
    internal val declineAskButton: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    /**
     * Three separate values show "Locate". Editing one changes only the screens that use that one.
     */
    internal val locateContactButton: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    /**
     * Locate button for this account's other devices on Home, always at EXACT precision.
     */
    internal val locateOtherDeviceButton: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    /**
     * Confirms the add dialog; it is enabled only while busy is false and the trimmed code is not
     * empty.
     */
    internal val addCodeButton: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    /**
     * Closes the add dialog without clearing the typed code, so the code is still there when the
     * dialog reopens.
     */
    internal val closeAddPersonButton: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val addPersonTitle: @Composable () -> Unit = {
        Text("Add a person")
    }

    /**
     * Starts shareInvite; the dialog stays open while it runs.
     */
    internal val shareInviteButton: @Composable RowScope.() -> Unit = {
        Text("Share invite link")
    }

    /**
     * Label for the code field, whose text is trimmed on every change.
     */
    internal val codeLabel: @Composable () -> Unit = {
        Text("Code")
    }

    /**
     * Sits inside Home's permission card and launches the prompt for the permissions still
     * missing.
     */
    internal val allowPermissionsButton: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }

    /**
     * Shown in place of the whole body when PersonScreen finds no contact for its account.
     */
    internal val contactRemovedText: @Composable () -> Unit = {
        Text("This contact was removed.")
    }

    /**
     * The escaped quotes put literal double quotes around the example in the label.
     */
    internal val noteLabel: @Composable () -> Unit = {
        Text("Note (optional), e.g. \"can't reach you\"")
    }

    /**
     * Disabled when the contact has no primary device.
     */
    internal val requestLocationButton: @Composable RowScope.() -> Unit = {
        Text("Request location")
    }

    /**
     * PersonScreen uses this twice, on the button that opens the confirmation and on that dialog's
     * confirm button, so one edit renames both.
     */
    internal val removeContactButton: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val cancelRemoveButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val removeContactText: @Composable () -> Unit = {
        Text("Neither of you will be able to request the other's location. You can invite them again later.")
    }

    /**
     * RequestState's button that opens a geo URI for the fix.
     */
    internal val openInMapsButton: @Composable RowScope.() -> Unit = {
        Text("Open in maps")
    }

    /**
     * Puts Engine.shareText, not the coordinate line, on the clipboard.
     */
    internal val copyButton: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    /**
     * Appears only beside a feature that has an override, and removes that override.
     */
    internal val resetOverrideButton: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    /**
     * Shown when the device id is no longer in the account's devices or no account is loaded.
     */
    internal val deviceRemovedText: @Composable () -> Unit = {
        Text("Device removed.")
    }

    internal val locateDeviceButton: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    /**
     * Calls Engine.ring with true; stopRingButton calls it with false.
     */
    internal val ringButton: @Composable RowScope.() -> Unit = {
        Text("Ring")
    }

    internal val stopRingButton: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    /**
     * This text is the same as makeThisDevicePrimaryButton's. Keep both in step when rewording.
     */
    internal val makeDevicePrimaryButton: @Composable RowScope.() -> Unit = {
        Text("Make this the device that answers people")
    }

    internal val signDeviceOutButton: @Composable RowScope.() -> Unit = {
        Text("Sign this device out")
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("Your name")
    }

    internal val saveNameButton: @Composable RowScope.() -> Unit = {
        Text("Save name")
    }

    internal val makeThisDevicePrimaryButton: @Composable RowScope.() -> Unit = {
        Text("Make this the device that answers people")
    }

    internal val installUpdateButton: @Composable RowScope.() -> Unit = {
        Text("Install update")
    }

    internal val checkForUpdatesButton: @Composable RowScope.() -> Unit = {
        Text("Check for updates")
    }

    internal val sendDebugLogButton: @Composable RowScope.() -> Unit = {
        Text("Send debug log")
    }

    /**
     * confirmSignOutButton shows the same "Sign out" text. Change them together if the wording should
     * match.
     */
    internal val signOutButton: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val confirmSignOutButton: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val cancelSignOutButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val signOutTitle: @Composable () -> Unit = {
        Text("Sign out?")
    }

    internal val signOutText: @Composable () -> Unit = {
        Text("This device's keys and settings for your contacts are deleted. Contacts will need to re-share settings when you sign back in.")
    }
}
