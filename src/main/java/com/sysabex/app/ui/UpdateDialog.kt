/*
 * Shows a modal update prompt for a VersionRes, with its version name, optional notes and a button
 * that downloads and installs the update through AppUpdater. One integer, progress, drives the
 * layout: -1 shows the button, and 0..100 shows a progress bar and blocks every way of closing the
 * dialog. The click handler checks install permission, sets progress to 0, then starts a coroutine
 * in the composition's scope. That coroutine feeds progress from the download callback, resets it
 * to -1, and either installs the file or sets failed, which relabels the button and shows an error
 * line.
 */
package com.sysabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysabex.app.data.AppUpdater
import com.sysabex.app.data.VersionRes
import com.sysabex.app.ui.theme.green
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.pink
import com.sysabex.app.ui.theme.saffron
import kotlinx.coroutines.launch

/** In-app update popup with download progress; cannot be dismissed while downloading or when the update is mandatory. */
@Composable
fun UpdateDialog(u: VersionRes, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var progress by remember { mutableIntStateOf(-1) }       // -1 = idle, 0..100 = downloading
    var failed by remember { mutableStateOf(false) }
    // This is recomputed on each recomposition from progress, so every callback update flips the
    // layout, e.g. 42 gives true and -1 gives false.
    val downloading = progress in 0..100
    // The field is nullable, so comparing with true treats null as not mandatory.
    val mandatory = u.mandatory == true

    // This uses the same condition as the ✕ button, so back press, tapping outside and ✕ are all
    // disabled together while downloading or for a mandatory update.
    Dialog(
        onDismissRequest = { if (!downloading && !mandatory) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !downloading && !mandatory,
            dismissOnClickOutside = !downloading && !mandatory,
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
        ) {
            // Close “✕” (not shown while downloading or when the update is mandatory)
            if (!downloading && !mandatory) {
                // Clipping before clickable keeps the ripple circular. The outer padding insets
                // the glyph from the corner, and the inner padding enlarges the touch area.
                Text(
                    "✕", color = muted, fontSize = 17.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(CircleShape)
                        .clickable { onDismiss() }
                        .padding(9.dp)
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon bubble
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(saffron, pink))),
                    contentAlignment = Alignment.Center
                ) { Text("⬆", color = Color.White, fontSize = 26.sp) }

                Spacer(Modifier.height(14.dp))
                Text("Update available", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                // A null version name renders as just "Version ".
                Text("Version ${u.versionName.orEmpty()}", color = muted, fontSize = 12.sp)

                // Blank or null notes skip both the spacer and the text, leaving no empty gap.
                // Inside the branch, notes is smart-cast to non-null.
                if (!u.notes.isNullOrBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        u.notes, color = muted, fontSize = 12.5.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp
                    )
                }

                Spacer(Modifier.height(20.dp))

                if (downloading) {
                    // The lambda maps 0..100 onto the indicator's 0..1 range, e.g. 37 becomes
                    // 0.37.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)),
                        color = green, trackColor = line
                    )
                    Spacer(Modifier.height(9.dp))
                    Text("Downloading… $progress%", color = muted, fontSize = 12.sp)
                } else {
                    // The label depends only on failed. Clicking first clears failed, so the error
                    // line disappears at once. A null url makes the click do nothing further.
                    PrimaryButton(
                        if (failed) "Try again" else "Update now",
                        onClick = {
                            failed = false
                            if (!AppUpdater.canInstall(context)) {
                                AppUpdater.requestInstallPermission(context)   // install permission missing → ask for it
                                // No download starts here, so after granting permission the user
                                // must tap the button again.
                                return@PrimaryButton
                            }
                            val url = u.url ?: return@PrimaryButton
                            progress = 0
                            scope.launch {
                                // The callback writes progress from inside the coroutine, which
                                // recomposes the bar. A null result is treated as a failed
                                // download.
                                val file = AppUpdater.download(context, url) { pct -> progress = pct }
                                // Resetting progress before branching brings back the button and
                                // the dismiss paths whether install runs or failure is shown.
                                progress = -1
                                if (file != null) AppUpdater.install(context, file)
                                else failed = true
                            }
                        }
                    )
                    // Failed stays true until the next click, so the message and the "Try again"
                    // label persist until then.
                    if (failed) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Download failed. Please check your internet 🙏",
                            color = pink, fontSize = 11.5.sp, textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
