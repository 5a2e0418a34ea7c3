/*
 * Shows one of three settings information pages, chosen by a SettingsInformation value, as a
 * scrolling column under a fixed top app bar. SettingsInformationScreen picks the bar title and
 * hands the body to AboutContent for ABOUT or to LegalContent for any other value. AboutContent
 * reads the installed version name from the package manager, and LegalContent turns
 * privacySections or termsSections into a list of titled paragraphs. Small private composables
 * give the panels and text a shared look: shape, border, colours and type sizes. The only state is
 * the remembered scroll position.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.SettingsOverviewHeading
import com.pridavio.monaura.core.designsystem.SettingsOverviewSurface
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import java.util.Locale

/**
 * Ordered (heading, body) string resource pairs for the privacy page. LegalContent draws each pair
 * as one section, in list order, so adding, removing or reordering a pair here changes the page
 * directly. There are eight pairs.
 */
val privacySections = listOf(
    R.string.info_privacy_0 to R.string.info_privacy_1,
    R.string.info_privacy_2 to R.string.info_privacy_3,
    R.string.info_privacy_4 to R.string.info_privacy_5,
    R.string.info_privacy_6 to R.string.info_privacy_7,
    R.string.info_privacy_8 to R.string.info_privacy_9,
    R.string.info_privacy_10 to R.string.info_privacy_11,
    R.string.info_privacy_12 to R.string.info_privacy_13,
    R.string.info_privacy_14 to R.string.info_privacy_15,
)

/**
 * Same (heading, body) shape as privacySections, used for the terms page; nine pairs.
 */
val termsSections = listOf(
    R.string.info_terms_0 to R.string.info_terms_1,
    R.string.info_terms_2 to R.string.info_terms_3,
    R.string.info_terms_4 to R.string.info_terms_5,
    R.string.info_terms_6 to R.string.info_terms_7,
    R.string.info_terms_8 to R.string.info_terms_9,
    R.string.info_terms_10 to R.string.info_terms_11,
    R.string.info_terms_12 to R.string.info_terms_13,
    R.string.info_terms_14 to R.string.info_terms_15,
    R.string.info_terms_16 to R.string.info_terms_17,
)

@Composable
fun SettingsInformationScreen(
    page: SettingsInformation,
    onBack: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The when is used as an expression with no else branch, so it must cover every
    // SettingsInformation constant. A new constant will not compile until it gets a title branch
    // here.
    val title = stringResource(
        when (page) {
            SettingsInformation.ABOUT -> R.string.info_about_0
            // PRIVACY and TERMS reuse the same ids that LegalContent shows as its card title, so
            // the bar and the card always match.
            SettingsInformation.PRIVACY -> R.string.info_privacy_16
            SettingsInformation.TERMS -> R.string.info_terms_18
        },
    )

    // A transparent colour keeps the Surface from painting over the background that
    // financeAmbientCanvas draws.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .financeAmbientCanvas(),
        color = Color.Transparent,
    ) {
            // safeDrawingPadding keeps both the app bar and the scrolling content clear of system
            // bars and cutouts.
            Column(
                modifier = Modifier.safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
            ) {
            MonauraManagementTopAppBar(title = title, navigateBack = onBack, backDescription = stringResource(R.string.settings_back))
            // Only this inner column scrolls, so the app bar above it stays in place while long
            // legal text moves.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 10.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Every non-ABOUT value goes to LegalContent, which treats anything other than
                // PRIVACY as the terms page.
                if (page == SettingsInformation.ABOUT) {
                    AboutContent()
                } else {
                    LegalContent(page)
                }
            }
            }
        }
}

/**
 * Full-width rounded card whose content runs in a column with 10dp gaps. The defaults give 18dp
 * padding, 20dp corners and no minimum height; AboutContent overrides these for its header card.
 */
@Composable
private fun InfoPanel(
    highlight: Boolean = false,
    padding: Dp = 18.dp,
    corner: Dp = 20.dp,
    minHeight: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        shape = RoundedCornerShape(corner),
        color = colors.surface,
        border = BorderStroke(0.8.dp, colors.onSurface.copy(alpha = 0.08f)),
    ) {
        Column(
            modifier = (if (highlight) {
                Modifier.background(Brush.linearGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f))))
            } else {
                Modifier
            }).padding(padding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun InfoTitle(res: Int) {
    // Marked as a heading so screen readers can jump between section titles.
    Text(
        text = stringResource(res),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun InfoSectionTitle(res: Int) {
    // Uppercases with the device's default locale, so casing follows that language's rules. This
    // differs from the invariant uppercase() used in AboutContent.
    Text(
        text = stringResource(res).uppercase(Locale.getDefault()),
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.2.sp,
    )
}

/**
 * Decorative 18dp icon centred in a 38dp circle tinted with primary at 14% alpha. Its null
 * contentDescription keeps it silent for accessibility.
 */
@Composable
internal fun InfoIcon(icon: ImageVector) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)) {
        Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Body paragraph style: 13sp text on a 20sp line height, in the muted onSurfaceVariant colour.
 */
@Composable
internal fun InfoBody(res: Int) {
    Text(
        text = stringResource(res),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun AboutContent() {
    val context = LocalContext.current
    // orEmpty turns a null versionName into "", so the version line still renders, just with an
    // empty value in the info_version format.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    // Header card with the gradient highlight, larger 24dp corners and at least 112dp of height,
    // even if the text is shorter.
    InfoPanel(highlight = true, corner = 24.dp, minHeight = 112.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The logo has no content description because the brand name is shown as text beside
            // it.
            Image(
                painter = painterResource(com.pridavio.monaura.core.designsystem.R.drawable.monaura_brand),
                contentDescription = null,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)),
            )
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // uppercase() without a locale uses invariant rules, so this label does not change
                // casing with the device language.
                Text(
                    stringResource(R.string.info_about_1).uppercase(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.3.sp,
                )
                Text(
                    stringResource(com.pridavio.monaura.core.designsystem.R.string.brand_name),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.6).sp,
                )
                // info_version is a format string; the version name fills its single argument.
                Text(
                    stringResource(R.string.info_version, version),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // Each About section is a small uppercase heading over an InfoPanel, spaced 10dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InfoSectionTitle(R.string.info_about_2)
        InfoPanel { InfoBody(R.string.info_about_3) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InfoSectionTitle(R.string.info_about_4)
        // Three paragraphs share one panel and get InfoPanel's 10dp spacing between them.
        InfoPanel {
            InfoBody(R.string.info_about_5)
            InfoBody(R.string.info_about_6)
            InfoBody(R.string.info_about_7)
        }
    }
}

@Composable
private fun LegalContent(page: SettingsInformation) {
    // Any value other than PRIVACY, ABOUT included, selects the terms strings and terms sections
    // below.
    val privacy = page == SettingsInformation.PRIVACY
    SettingsOverviewSurface {
        // On the terms page, info_terms_18 serves as both the eyebrow and the title.
        SettingsOverviewHeading(
            icon = if (privacy) Icons.Rounded.Shield else Icons.Rounded.Description,
            eyebrow = stringResource(if (privacy) R.string.info_privacy_19 else R.string.info_terms_18),
            title = stringResource(if (privacy) R.string.info_privacy_16 else R.string.info_terms_18),
            detail = stringResource(if (privacy) R.string.info_privacy_20 else R.string.info_terms_overview),
        )
        // FlowRow lets the two short meta lines sit side by side and wrap to a second row when the
        // width is too narrow.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(stringResource(if (privacy) R.string.info_privacy_17 else R.string.info_terms_19), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(stringResource(if (privacy) R.string.info_privacy_18 else R.string.info_terms_20), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InfoSectionTitle(R.string.info_details)
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
        ) {
            // This column has no spacing of its own; gaps come from each section's 18dp padding
            // plus the dividers.
            Column {
                (if (privacy) privacySections else termsSections).forEachIndexed { index, item ->
                    if (index > 0) {
                        // A divider is drawn only before sections after the first, so n sections
                        // give n−1 dividers; the nine terms sections get eight.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 18.dp),
                            thickness = 0.8.dp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                        )
                    }
                    // mergeDescendants makes a screen reader read each title and body as one item,
                    // while the title still counts as a heading.
                    Column(
                        modifier = Modifier
                            .padding(18.dp)
                            .semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        InfoTitle(item.first)
                        InfoBody(item.second)
                    }
                }
            }
        }
    }
}
