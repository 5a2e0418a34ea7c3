/*
 * Shows a full-screen dialog where the user picks, previews, clears or accepts a card cover image,
 * and can also open an online cover library. The caller owns the image state: `path` being null or
 * not switches between an empty state and a set state, and `loading` disables the interactive
 * controls and replaces the cover with a spinner. Every action is reported back through callbacks,
 * so the caller must update `path` and `loading` for the screen to change. The only local state is
 * the `showOnlineCovers` flag, which opens the library that is composed next to the dialog.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * `preview` is drawn only when a path is set and nothing is loading. In every other case the cover
 * comes from `EntityMediaImage`. `onlineCatalog` is used only when the online library is opened.
 */
@Composable
fun CardCoverEditor(
    path: String?,
    loading: Boolean,
    cancelLabel: String,
    changeCoverLabel: String,
    onChoose: () -> Unit,
    onClear: () -> Unit,
    onUse: () -> Unit,
    onCancel: () -> Unit,
    preview: (@Composable () -> Unit)? = null,
    onOnlineCover: ((ByteArray) -> Unit)? = null,
    onlineCatalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT,
) {
    // `remember` keeps the flag across recompositions but not across activity recreation, so an
    // open online library closes on a configuration change.
    var showOnlineCovers by remember { mutableStateOf(false) }
    // Turning off the platform width and decor fitting lets the dialog span the whole window. The
    // `safeDrawingPadding` on the column below then keeps content clear of system bars and
    // cutouts. Dismissing the dialog from outside counts as a cancel.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        PredictiveBackSurface(canAnimate = true) {
            // The system back action goes to the same `onCancel` as the top bar's cancel button,
            // so every way out behaves alike.
            MonauraBackHandler(onBack = onCancel)
            MonauraDialogSystemBars()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val coverSheetTitle = stringResource(R.string.upload_cover)
                val useImageLabel = stringResource(R.string.use_image)
                MonauraFieldTopAppBar(
                    title = coverSheetTitle,
                    cancelDescription = cancelLabel,
                    onCancel = onCancel,
                    doneDescription = useImageLabel,
                    onDone = { if (path == null) onChoose() else onUse() },
                    doneEnabled = !loading,
                )
                // The content scrolls so the action buttons stay reachable when the tall card and
                // large text do not fit on screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = MonauraSpacing.page)
                        .padding(top = 12.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(MonauraSpacing.section),
                ) {
                    // The accessibility description changes with the state, because tapping the
                    // card either uploads a first cover or replaces the current one.
                    val coverEntityDescription = if (path == null) {
                        stringResource(R.string.tap_upload_cover)
                    } else {
                        changeCoverLabel
                    }
                    // The frame is a faint outline while the cover is empty and turns into a
                    // primary-tinted frame once an image is set.
                    val coverFrameColor = if (path == null) {
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                    } else {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.34f)
                    }
                    val creditCard = RoundedCornerShape(MonauraRadii.finance)
                    val contentSurface = MaterialTheme.colorScheme.surface
                    ContentSurface(
                        onClick = onChoose,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f / 0.63f)
                            .semantics { contentDescription = coverEntityDescription }
                            .drawWithContent {
                                // The content is drawn first, so the frame sits on top of the
                                // image edges and is not hidden by a cropped picture.
                                drawContent()
                                // A stroke is centred on its path, so the rectangle is inset by
                                // half the stroke width on every side to keep the whole line
                                // inside the bounds. At density 2 the width is 1.8px, `topLeft` is
                                // (0.9, 0.9), and each dimension shrinks by 1.8px.
                                val width = 0.9f.dp.toPx()
                                drawRoundRect(
                                    color = coverFrameColor,
                                    topLeft = Offset(width / 2, width / 2),
                                    size = Size(
                                        size.width - width,
                                        size.height - width,
                                    ),
                                    cornerRadius = CornerRadius(MonauraRadii.finance.toPx()),
                                    style = Stroke(
                                        width = width,
                                        // Dashed frame while no cover is set
                                        pathEffect = if (path == null) {
                                            // The dash pattern uses equal 7dp dashes and 7dp gaps.
                                            PathEffect.dashPathEffect(
                                                floatArrayOf(7.dp.toPx(), 7.dp.toPx()),
                                            )
                                        } else {
                                            null
                                        },
                                    ),
                                )
                            },
                        enabled = !loading,
                        shape = creditCard,
                        color = contentSurface,
                    ) {
                        // Loading is checked first, so a spinner replaces both the preview and the
                        // stored image while work is in progress.
                        if (loading) {
                            Box(contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else if (path != null && preview != null) {
                            preview()
                        } else {
                            // `path` may be null here. The centred attach-file symbol is passed as
                            // this call's trailing content.
                            EntityMediaImage(
                                path = path,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    MonauraSymbol(
                                        Symbols.AttachFile,
                                        contentDescription = null,
                                        modifier = Modifier.size(28.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                    // The re-upload and clear buttons appear only once a cover exists. In the
                    // empty state the card itself is the upload target.
                    if (path != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A weight of 1 gives this button all the row width left over by the
                            // fixed 44dp clear button.
                            OutlinedButton(
                                onClick = onChoose,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp),
                                enabled = !loading,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                MonauraSymbol(Symbols.AttachFile, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(stringResource(R.string.upload_again))
                            }
                            // The clear button is a 44dp square, matching the minimum height of
                            // the upload button beside it. It is icon-only, so its symbol carries
                            // the content description.
                            Surface(
                                onClick = onClear,
                                modifier = Modifier.size(44.dp),
                                enabled = !loading,
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(
                                    0.8f.dp,
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                                ),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    MonauraSymbol(Symbols.Delete, stringResource(R.string.clear_image), Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                    // The online library entry appears only when the caller can accept downloaded
                    // cover bytes.
                    if (onOnlineCover != null) {
                        OutlinedButton(
                            onClick = { showOnlineCovers = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp),
                            enabled = !loading,
                        ) {
                            MonauraSymbol(Symbols.Public, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.online_card_library))
                        }
                    }
                    // The crop guidance panel has no click handler and is not disabled by
                    // `loading`, because it is purely informational.
                    Surface(
                        shape = RoundedCornerShape(MonauraRadii.control),
                        border = BorderStroke(
                            0.8f.dp,
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                        ),
                    ) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            MonauraSymbol(
                                Symbols.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                stringResource(R.string.cover_crop_guidance),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
    // The library is composed after the dialog rather than inside it. It needs both the flag and
    // the callback. The null check also lets `onOnlineCover` be called directly in the lambda. A
    // selection hands the bytes to the caller first and then closes the library. Cancel only
    // closes it.
    if (showOnlineCovers && onOnlineCover != null) {
        OnlineCardCoverLibrary(
            onSelect = {
                onOnlineCover(it)
                showOnlineCovers = false
            },
            onCancel = { showOnlineCovers = false },
            catalog = onlineCatalog,
        )
    }
}
