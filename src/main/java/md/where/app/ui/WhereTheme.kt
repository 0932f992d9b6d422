/*
 * Picks the app's Material colour scheme from the system dark-mode setting and the device's API
 * level, then wraps content in MaterialTheme with it.
 */
package md.where.app.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun WhereTheme(content: @Composable () -> Unit) {
    // Read on each composition, so a change of the system theme switches between the light and
    // dark variants.
    val dark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    // Dynamic colour schemes need API 31; older devices fall back to the fixed Material light and
    // dark schemes.
    val scheme = if (Build.VERSION.SDK_INT >= 31)
        // The dynamic schemes take their colours from the context.
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    else if (dark) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = scheme, content = content)
}
