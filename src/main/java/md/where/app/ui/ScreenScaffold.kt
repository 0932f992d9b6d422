/*
 * Wraps a screen's content in a Scaffold with a back-arrow top bar and a padded column that
 * scrolls vertically.
 */
package md.where.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import md.where.app.ui.ScreenSlots as S

/** A screen under Home: a top bar with the back arrow and [title], and a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(title: String, nav: Nav, content: @Composable ColumnScope.() -> Unit) {
    // The back button calls nav.pop directly as its click lambda. verticalScroll sits between the
    // Scaffold padding and the 16 dp padding, so the inner padding scrolls with the content while
    // the bars stay clear. Because the column scrolls, a LazyColumn placed in content would get an
    // unbounded height and fail.
    Scaffold(topBar = {
        TopAppBar(title = { Text(title) }, navigationIcon = { IconButton(onClick = nav.pop, content = S.backIcon) })
    }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
