package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.EntityMediaImage
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.ProQuotaLabel
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.R

private val ControlShape = RoundedCornerShape(14.dp)
private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)

// Body of the images sheet: title, image grid or empty panel, error line and add button.
@Composable
private fun BoxWithConstraintsScope.imagesSheetContent(
    imagePaths: List<String>,
    imageCount: Int,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    imagePickerBusy: Boolean,
    proUi: ProUi?,
    maxEntryImages: Int,
    attemptedExtraImage: MutableState<Boolean>,
    imageError: String?,
    onRemoveImage: (String) -> Unit
) {
    // Large font scales get 84% of the available height instead of 52% so the grid and button
    // still fit. For example, an 800dp sheet gives 672dp at font scale 1.5 and 416dp otherwise.
    val height = maxHeight * if (LocalDensity.current.fontScale >= 1.5f) 0.84f else 0.52f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While the picker is busy, Done is disabled and the drag handle is hidden, so the sheet
        // cannot be closed mid-pick.
        FieldSheetTitle(
            title = stringResource(R.string.field_images_title, imagePaths.size, imageCount),
            onCancel = onCancel,
            onDone = onDone,
            doneEnabled = !imagePickerBusy,
            showDragHandle = !imagePickerBusy
        )

        // The weight lets this scrolling area take the height left over, so the add button stays
        // pinned at the bottom of the sheet.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The empty panel has a fixed height so the sheet keeps the same layout before any
            // image is added.
            if (imagePaths.isEmpty()) {
                Surface(
                    shape = EntrySheetPanelShape,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        0.8.dp,
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                    )
                ) {
                    MonauraEmptyState(
                        title = stringResource(R.string.field_images_empty_title),
                        message = stringResource(R.string.field_images_empty_message),
                        modifier = Modifier.height(FieldEntrySheetDefaults.EmptyStateHeight)
                    )
                }
            } else {
                // Each tile plus its 10dp gap takes 110dp, and the extra 10dp covers the missing
                // gap after the last tile. For example, 320dp wide gives (320 + 10) / 110 = 3
                // columns.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Roughly 110dp per tile, kept between two and five tiles per row.
                    val columns = ((maxWidth + 10.dp) / 110.dp).toInt().coerceIn(2, 5)
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The last chunk may be shorter than columns, and the spacer loop below
                        // pads it.
                        imagePaths.chunked(columns).forEach { rowPaths ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowPaths.forEach { path ->
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .clip(ControlShape)
                                            .border(
                                                0.8.dp,
                                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                                                ControlShape
                                            ),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        EntityMediaImage(
                                            mediaPath = path,
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .background(MaterialTheme.colorScheme.surface),
                                            loadingPlaceholder = {},
                                            contentScale = ContentScale.Crop
                                        )
                                        // The 44dp size gives the remove control a full touch
                                        // target even though the icon is small and the background
                                        // transparent.
                                        Surface(
                                            onClick = { onRemoveImage(path) },
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(44.dp),
                                            shape = CircleShape,
                                            color = Color.Transparent
                                        ) {
                                            Icon(Icons.Rounded.Close, contentDescription = null, tint = Color.White)
                                        }
                                    }
                                }
                                // Fill the last row so its tiles keep the same width.
                                repeat(columns - rowPaths.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
            // The error sits inside the scrolling area under the grid, so a long grid can push it
            // out of view.
            if (imageError != null) {
                Text(
                    text = imageError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }

        // Only a known non-Pro user at or past imageCount sees the Pro path. A null proUi never
        // takes it, so those callers are limited by maxEntryImages alone.
        val proAddVisible = proUi != null && !proUi.isPro && imagePaths.size >= imageCount
        // The Pro path keeps the button usable even at maxEntryImages, so a non-Pro user can
        // always reach the benefits screen.
        val canRequestAdd = proAddVisible || imagePaths.size < maxEntryImages
        val addLocked = !canRequestAdd
        // A busy picker disables the button but keeps its enabled colours, because styling follows
        // canRequestAdd only.
        val addButtonEnabled = canRequestAdd && !imagePickerBusy
        // The click lambda is keyed on proUi, imagePaths and attemptedExtraImage so it is rebuilt
        // when they change and never acts on an old list.
        ContentSurface(
            onClick = remember(proUi, imagePaths, attemptedExtraImage) {
                {
                    imagesSheetAddImage(proUi, imagePaths) { attemptedExtraImage.value = true }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 10.dp)
                .heightIn(min = 50.dp),
            enabled = addButtonEnabled,
            shape = ControlShape,
            color = if (canRequestAdd) Color.Transparent else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                0.8.dp,
                if (canRequestAdd) Color.White.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
            )
        ) {
            Row(
                modifier = Modifier
                    .then(
                        if (canRequestAdd) {
                            // The gradient is drawn only while adding can be requested. The locked
                            // state falls back to the plain surface colour set on ContentSurface.
                            Modifier.background(Brush.linearGradient(listOf(MonauraActionColors.start, MonauraActionColors.end)))
                        } else {
                            Modifier
                        }
                    )
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner replaces the icon, label and quota while the picker runs.
                if (imagePickerBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    if (canRequestAdd) {
                        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White)
                    }
                    Text(
                        text = when {
                            // The Pro text is checked first so it wins over the add labels.
                            // addLocked cannot be true at the same time, because proAddVisible
                            // forces canRequestAdd.
                            proAddVisible -> stringResource(R.string.pro_view_benefits)
                            addLocked -> stringResource(R.string.field_images_limit_reached, maxEntryImages)
                            imagePaths.isEmpty() -> stringResource(R.string.field_images_add)
                            else -> stringResource(R.string.field_images_add_more)
                        },
                        color = if (canRequestAdd) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    ProQuotaLabel(imagePaths.size, 1, color = Color.White)
                }
            }
        }
    }
}
