package md.where.app.ui

import android.content.Context
import android.widget.Toast
import androidx.core.content.ContextCompat

/** A short toast, shown from the main thread whichever thread asks. */
fun toast(ctx: Context, text: String) =
    ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
