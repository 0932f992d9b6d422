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

// Stateless composable lambdas shared by the screens in Screens.kt.
internal object `ComposableSingletons$ScreensKt` {

    /**
     * These lambdas capture no state, so each value is built once and reused on every
     * recomposition. Text edits here reach every screen that passes the same value. This one and
     * the next draw nothing.
     */
    internal val `lambda$1136196810`: @Composable () -> Unit = {
    }

    internal val `lambda$_1035152640`: @Composable () -> Unit = {
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "Back" keeps pointing toward the
     * start edge.
     */
    internal val `lambda$_1628002154`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val `lambda$_1999374726`: @Composable () -> Unit = {
        Text("No access")
    }

    internal val `lambda$894400790`: @Composable () -> Unit = {
        Text("Your name (shown to contacts)")
    }

    internal val `lambda$39523281`: @Composable () -> Unit = {
        Text("Email")
    }

    internal val `lambda$_1407646278`: @Composable () -> Unit = {
        Text("Password (8+ characters)")
    }

    /**
     * A RowScope receiver is needed for slots that lay out their content in a row, such as
     * Material 3 button content. These values cannot be passed where a plain () -> Unit is
     * expected, and the reverse is also true.
     */
    internal val `lambda$_627293084`: @Composable RowScope.() -> Unit = {
        Text("Accept")
    }

    /**
     * "Cancel" also appears in two other values. They are separate, so changing the text here
     * leaves the others unchanged.
     */
    internal val `lambda$_289005534`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1983330051`: @Composable () -> Unit = {
        Text("Add contact?")
    }

    internal val `lambda$_1593633646`: @Composable () -> Unit = {
        Icon(Icons.Default.History, contentDescription = "Activity")
    }

    internal val `lambda$_1909545605`: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = "Settings")
    }

    internal val `lambda$1015381755`: @Composable () -> Unit = {
        Text("Add person")
    }

    /**
     * A null contentDescription makes the icon decorative, so screen readers skip it. Its meaning
     * has to come from nearby text.
     */
    internal val `lambda$883058010`: @Composable () -> Unit = {
        Icon(Icons.Default.PersonAdd, contentDescription = null)
    }

    internal val `lambda$_440091037`: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    internal val `lambda$289579866`: @Composable RowScope.() -> Unit = {
        Text("Send allowed")
    }

    internal val `lambda$_1913857893`: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    /**
     * Three separate values show "Locate". Editing one changes only the screens that use that one.
     */
    internal val `lambda$_2115618740`: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    internal val `lambda$1475947608`: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    internal val `lambda$1808559716`: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val `lambda$_609344350`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$_221638723`: @Composable () -> Unit = {
        Text("Add a person")
    }

    internal val `lambda$1360347574`: @Composable RowScope.() -> Unit = {
        Text("Share invite link")
    }

    internal val `lambda$_1313208756`: @Composable () -> Unit = {
        Text("Code")
    }

    internal val `lambda$_1747028821`: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }

    internal val `lambda$_1494937941`: @Composable () -> Unit = {
        Text("This contact was removed.")
    }

    /**
     * The escaped quotes put literal double quotes around the example in the label.
     */
    internal val `lambda$_537886529`: @Composable () -> Unit = {
        Text("Note (optional), e.g. \"can't reach you\"")
    }

    internal val `lambda$_1488225899`: @Composable RowScope.() -> Unit = {
        Text("Request location")
    }

    internal val `lambda$_2053950139`: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val `lambda$_452879033`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_2110897715`: @Composable () -> Unit = {
        Text("Neither of you will be able to request the other's location. You can invite them again later.")
    }

    internal val `lambda$1913784494`: @Composable RowScope.() -> Unit = {
        Text("Open in maps")
    }

    internal val `lambda$_1499511721`: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    internal val `lambda$482255785`: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    internal val `lambda$487128843`: @Composable () -> Unit = {
        Text("Device removed.")
    }

    internal val `lambda$_460388010`: @Composable RowScope.() -> Unit = {
        Text("Locate")
    }

    internal val `lambda$_1128262941`: @Composable RowScope.() -> Unit = {
        Text("Ring")
    }

    internal val `lambda$_1002547355`: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    /**
     * This text is the same as a later value's. Keep both in step when rewording.
     */
    internal val `lambda$_260844922`: @Composable RowScope.() -> Unit = {
        Text("Make this the device that answers people")
    }

    internal val `lambda$1359323435`: @Composable RowScope.() -> Unit = {
        Text("Sign this device out")
    }

    internal val `lambda$1886306514`: @Composable () -> Unit = {
        Text("Your name")
    }

    internal val `lambda$1754486991`: @Composable RowScope.() -> Unit = {
        Text("Save name")
    }

    internal val `lambda$447459339`: @Composable RowScope.() -> Unit = {
        Text("Make this the device that answers people")
    }

    internal val `lambda$_589222116`: @Composable RowScope.() -> Unit = {
        Text("Install update")
    }

    internal val `lambda$1745299526`: @Composable RowScope.() -> Unit = {
        Text("Check for updates")
    }

    internal val `lambda$_1687038904`: @Composable RowScope.() -> Unit = {
        Text("Send debug log")
    }

    /**
     * Another value shows the same "Sign out" text. Change them together if the wording should
     * match.
     */
    internal val `lambda$_1584191547`: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val `lambda$425906316`: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val `lambda$397406026`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_679641179`: @Composable () -> Unit = {
        Text("Sign out?")
    }

    internal val `lambda$_693891324`: @Composable () -> Unit = {
        Text("This device's keys and settings for your contacts are deleted. Contacts will need to re-share settings when you sign back in.")
    }
}
