/*
 * Builds the pause-or-dispose result for a resume/pause lifecycle effect, and its cleanup does
 * nothing.
 */
package md.where.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

fun SetupCardPauseOrDispose(scope: LifecycleResumePauseEffectScope): LifecyclePauseOrDisposeEffectResult {

    // The anonymous object exists to satisfy the result type that the resume side must return.
    return object : LifecyclePauseOrDisposeEffectResult {

        override fun runPauseOrOnDisposeEffect() {
            // Nothing to clean up on pause or dispose.
        }
    }
}
