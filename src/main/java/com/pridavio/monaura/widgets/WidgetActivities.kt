/*
 * Builds a Compose screen that shows rendered sample bitmaps of each widget kind, plus a bottom
 * sheet explaining how to add widgets to the home screen. WidgetGallery takes the application's
 * base widget model and marks it dark or light from the theme background. For each WidgetKind it
 * hands a kind-specific sample model to GallerySection, which renders one to three preview sizes
 * through WidgetArtwork. All visible text comes from WidgetWords by string key, so every key built
 * here must exist there. The help flag is local state: the header's help button sets it, and
 * dismissing or closing the sheet clears it.
 */
package com.pridavio.monaura.widgets

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.designsystem.MonauraManagementLayout
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import java.util.Locale

/**
 * Maps each kind to the WidgetWords key for its title, which is used both as the section heading
 * and inside the preview's content description. The when has no else branch, so adding a
 * WidgetKind entry stops compilation until a branch is added here.
 */
private fun galleryKey(kind: WidgetKind) = when (kind) {
    WidgetKind.SUMMARY -> "gallerySummary"
    WidgetKind.BUDGET -> "galleryBudget"
    WidgetKind.CALENDAR -> "galleryCalendar"
    WidgetKind.KEYPAD -> "galleryKeypad"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun WidgetGallery(onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a MonauraApplication.
    val app = context.applicationContext as MonauraApplication
    // Keyed on context, so the word lookup is rebuilt only when the context changes, not on every
    // recomposition.
    val words = remember(context) { WidgetWords(context) }
    val scroll = rememberScrollState()
    var help by remember { mutableStateOf(false) }
    // Luminance below one half counts as dark: a white background (1.0) gives a light model, and a
    // near-black one (about 0.0) gives a dark model.
    val dark = MaterialTheme.colorScheme.background.luminance() < .5f
    // Every category shares one model; only its kind changes.
    val model = app.widgets.base(WidgetKind.SUMMARY).copy(dark = dark)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        MonauraManagementLayout(
            modifier = Modifier.safeDrawingPadding(),
            topBar = { PageHeader(words.text("widgets"), onBack, onHelp = { help = true }) },
            content = {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(scroll)
                        .padding(
                            GalleryLayout.inset,
                            GalleryLayout.top,
                            GalleryLayout.inset,
                            GalleryLayout.bottom,
                        ),
                    verticalArrangement = Arrangement.spacedBy(GalleryLayout.previewGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        words.text("sample"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    // The order of WidgetKind.entries decides the section order, and the index
                    // check keeps a divider from appearing above the first section.
                    WidgetKind.entries.forEachIndexed { index, kind ->
                        // A divider between widget types.
                        if (index > 0) HorizontalDivider()
                        GallerySection(kind, WidgetSamples.model(model.copy(kind = kind), words), words)
                    }
                }
            },
        )
    }
    // The sheet exists in composition only while help is true; both onDismissRequest and the
    // header's close action set it back to false.
    if (help) {
        ModalBottomSheet(
            onDismissRequest = { help = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.background,
        ) {
            // Fills 90% of the sheet's height, and skipPartiallyExpanded makes the sheet open
            // straight to full height.
            Column(
                Modifier.fillMaxHeight(.9f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PageHeader(words.text("addToHome"), { help = false }, close = true)
                // weight(1f) gives the body the space left under the header, so only the body
                // scrolls and the header stays fixed.
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                        .padding(
                            GalleryLayout.inset,
                            GalleryLayout.top,
                            GalleryLayout.inset,
                            GalleryLayout.bottom,
                        ),
                    verticalArrangement = Arrangement.spacedBy(GalleryLayout.previewGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GalleryInstruction("1", words.text("helpStep1"))
                    GalleryInstruction("2", words.text("helpStep2"))
                    // The manufacturer check ignores case, so "xiaomi" and "XIAOMI" also match;
                    // the extra note appears only on those devices.
                    if (Build.MANUFACTURER.equals("Xiaomi", true)) {
                        Text(
                            words.text("helpXiaomi"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                    // These sections reuse the gallery title keys as headings and pair each with
                    // its own help text.
                    GalleryHelpSection(words.text("gallerySummary"), words.text("helpSummary"))
                    GalleryHelpSection(words.text("galleryBudget"), words.text("helpBudget"))
                    GalleryHelpSection(words.text("galleryKeypad"), words.text("helpKeypad"))
                }
            }
        }
    }
}

@Composable private fun GallerySection(kind: WidgetKind, model: WidgetModel, words: WidgetWords) {
    val context = LocalContext.current
    // Calendar and keypad count as large and get a single wide preview instead of three sizes.
    val large = kind == WidgetKind.CALENDAR || kind == WidgetKind.KEYPAD
    // Each pair is (small, wide): small is (true, false), medium is (false, false) and large is
    // (false, true).
    val previews = if (large) listOf(false to true) else
        listOf(true to false, false to false, false to true)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GalleryLayout.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(GalleryLayout.headingGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(words.text(galleryKey(kind)), Modifier.semantics { heading() },
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The key is built from the enum name, so BUDGET looks up "budgetDescription";
            // Locale.ROOT keeps lowercasing independent of the device locale, for example the
            // Turkish dotless i.
            Text(
                words.text("${kind.name.lowercase(Locale.ROOT)}Description"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
            // For large kinds the size label is shown once here, because the caption under the
            // preview is skipped.
            if (large) {
                Text(
                    words.text("large"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(GalleryLayout.previewGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            previews.forEach { (small, wide) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(GalleryLayout.captionGap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // small is checked first, so a pair with both flags set would read as small;
                    // the lists above never set both.
                    val label = words.text(
                        when {
                            small -> "small"
                            wide -> "large"
                            else -> "medium"
                        },
                    )
                    // Rendering is cached and runs again only when the context, model or size
                    // flags change.
                    val bitmap = remember(context, model, small, wide) {
                        WidgetArtwork.render(context, model, small, wide)
                    }
                    // Sizes come from the flags: small is 166×166 dp, medium is 340×166 dp and
                    // large is 340×350 dp. The description joins the kind title, size label and
                    // sample label with commas.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "${words.text(galleryKey(kind))}, " +
                            "$label, ${words.text("sampleLabel")}",
                        modifier = Modifier
                            .width(if (small) 166.dp else 340.dp)
                            .height(if (wide) 350.dp else 166.dp),
                    )
                    // The caption is cleared from semantics because the image description already
                    // speaks the same label, so screen readers do not read it twice.
                    if (!large) {
                        Text(
                            label,
                            Modifier.clearAndSetSemantics { },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one numbered help step; the fixed 24 dp number column keeps the step texts aligned with
 * each other.
 */
@Composable private fun GalleryInstruction(number: String, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            number,
            Modifier.width(24.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(text, fontSize = 17.sp)
    }
}

/**
 * Draws a titled help block; the heading semantics let screen-reader users jump between blocks.
 */
@Composable private fun GalleryHelpSection(title: String, text: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, Modifier.semantics { heading() }, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}

/**
 * Wraps the shared management top bar for both the gallery page and the help sheet. With close
 * set, the back action is described with the platform cancel string; otherwise it uses the "back"
 * word.
 */
@Composable fun PageHeader(
    title: String,
    onBack: () -> Unit,
    onHelp: (() -> Unit)? = null,
    close: Boolean = false,
) = MonauraManagementTopAppBar(
    title = title,
    navigateBack = onBack,
    backDescription = if (close) LocalContext.current.getString(android.R.string.cancel)
    else WidgetWords(LocalContext.current).text("back"),
    close = close,
) {
    // The trailing content adds a help button only when onHelp is supplied; the sheet's header
    // passes none, so it shows no help button.
    onHelp?.let {
        IconButton(onClick = it) {
            Icon(Icons.AutoMirrored.Outlined.HelpOutline, WidgetWords(LocalContext.current).text("help"))
        }
    }
}
