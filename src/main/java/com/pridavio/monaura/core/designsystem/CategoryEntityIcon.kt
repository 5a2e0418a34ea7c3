/*
 * Turns a stored category icon value, and optionally a color string, into what is drawn on screen.
 * CategoryEntityIcon picks one of three paths in order: an image at customIconPath, a value that
 * is exactly one emoji drawn as sized text, or a vector icon that categorySymbol looks up by name.
 * When the image path is used, the same value is handed to a fallback, so the value is always
 * needed even when an image is set. categoryEntityColor stands apart: it parses a color string and
 * falls back to a caller-given Color. The only state is the emoji lookup, which is remembered per
 * value.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Abc
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.AddRoad
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AttachMoney
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Backpack
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Bed
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Cake
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.Chair
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Countertops
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.CurrencyYen
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Desk
import androidx.compose.material.icons.rounded.DesktopMac
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.DirectionsBike
import androidx.compose.material.icons.rounded.DirectionsBoat
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.DirectionsWalk
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ElectricScooter
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Euro
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Festival
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.Handyman
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Healing
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Help
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.IceSkating
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Kitchen
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.Light
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LocalCafe
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.LocalLaundryService
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.LocalParking
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.Microwave
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Scanner
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SetMeal
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.ShoppingBasket
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Shower
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material.icons.rounded.SportsBasketball
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.TakeoutDining
import androidx.compose.material.icons.rounded.TheaterComedy
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Train
import androidx.compose.material.icons.rounded.Tram
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.UTurnLeft
import androidx.compose.material.icons.rounded.Vaccines
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material.icons.rounded.Wc
import androidx.compose.material.icons.rounded.WineBar
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

/**
 * Returns fallback when value is null or when AndroidColor.parseColor throws, which runCatching
 * turns into null. parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names. For
 * example, "#FF0000" gives opaque red and "#80FF0000" gives half-transparent red. "#F00" or a
 * misspelt name throws, so the fallback is used. The parsed Int is in ARGB order, which is what
 * the Compose Color(Int) constructor expects.
 */
fun categoryEntityColor(value: String?, fallback: Color): Color =
    value
        ?.let { runCatching { Color(AndroidColor.parseColor(it)) }.getOrNull() }
        ?: fallback

/**
 * Draws one category icon in the space the modifier gives it. tint is used only by the vector
 * path, including the fallback under a custom image. The emoji Text is given no color, so tint has
 * no effect on it. contentDescription may be null, which leaves the icon with no spoken label on
 * every path.
 */
@Composable
fun CategoryEntityIcon(
    value: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color,
    customIconPath: String? = null,
) {
    // A custom image path wins over value whenever it is non-null. No check is made here that the
    // file exists; that is left to EntityMediaImage.
    if (customIconPath != null) {
        // The fallback lambda calls this composable again without customIconPath. Because that
        // parameter defaults to null, the nested call takes the emoji or symbol branch and cannot
        // recurse a second time. The fallback passes a null description because the outer modifier
        // already carries the label. fillMaxSize makes the fallback use the image's whole box, not
        // its own intrinsic size.
        EntityMediaImage(
            path = customIconPath,
            modifier = modifier.clearAndSetSemantics {
                // clearAndSetSemantics drops the semantics of everything inside, including the
                // fallback. It then sets only this label, so a screen reader announces the icon
                // once. With a null label, the node and all its children stay silent.
                contentDescription?.let { label -> this.contentDescription = label }
            },
            contentScale = ContentScale.Fit,
            fallback = {
                CategoryEntityIcon(
                    value = value,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
        // Without this early return, the emoji or symbol branch below would also compose into the
        // same layout as the image.
        return
    }

    // Only a value that is exactly one emoji is drawn as text; anything else maps to a symbol.
    val emoji = remember(value) { firstCategoryEmoji(value)?.takeIf { it == value } }
    // A null emoji means either firstCategoryEmoji found none, or it found one that is not the
    // whole value. In both cases the value is treated as a symbol name, and an unknown name ends
    // up as the generic Category icon.
    if (emoji == null) {
        // Icon sets its own semantics from contentDescription, so no clearAndSetSemantics is
        // needed on this path. The modifier is passed through unchanged, so the size comes from
        // the caller or from Icon's default size.
        Icon(
            imageVector = categorySymbol(value),
            contentDescription = contentDescription,
            tint = tint,
            modifier = modifier,
        )
    } else {
        // BoxWithConstraints is used so that the incoming maximum height can be read and turned
        // into a font size. The emoji is then sized to the box, not to the current text style. The
        // box height is assumed to be bounded by the modifier, since an unbounded height gives no
        // finite size to scale from.
        BoxWithConstraints(
            modifier = modifier.clearAndSetSemantics {
                // Same clearing as on the image path: without it, the Text's emoji character would
                // be read out in addition to, or instead of, the label.
                contentDescription?.let { label -> this.contentDescription = label }
            },
            contentAlignment = Alignment.Center,
        ) {
            // LocalDensity supplies both the pixel density and the user's font scale, and both are
            // needed for the Dp to sp conversion below.
            val density = LocalDensity.current
            // Dp.toSp divides by the font scale, and drawing the text multiplies by it again. The
            // glyph therefore tracks the box height whatever the user's font size setting is. For
            // example, a 24.dp box at fontScale 1.0 gives 24.sp. At fontScale 1.5 it gives 16.sp,
            // which still renders at 24.dp.
            val baseSize = with(density) { maxHeight.toSp() }
            // Shrinks the emoji to 82 percent of the box height so the glyph's own padding and
            // outline stay inside the bounds. A 24.dp box gives 24 × 0.82 = 19.68.sp. Setting
            // lineHeight to the same value keeps the line box from adding extra leading, which
            // would push the glyph off center. maxLines = 1 keeps a wide glyph from wrapping.
            val emojiSize = baseSize * 0.82f
            Text(
                text = emoji,
                fontSize = emojiSize,
                lineHeight = emojiSize,
                maxLines = 1,
            )
        }
    }
}

/**
 * Maps an icon name to a Material rounded vector by exact, case-sensitive string match, with no
 * trimming. "Car" or " car" therefore fall to the else branch and show Icons.Rounded.Category, the
 * same result as the explicit "category" and "other" keys. Two naming styles are accepted side by
 * side: dotted names such as "fork.knife.circle" and snake_case names such as "medical_services".
 * Many keys share one icon. For example, "fork.knife", "fork.knife.circle", "restaurant" and
 * "food" all give Restaurant, and "pencil" and "square.and.pencil" both give Edit. The MenuBook
 * and TrendingUp results come from the AutoMirrored set, so they flip horizontally in
 * right-to-left layouts; all other icons keep one direction. To add a name, add one more branch;
 * to reuse an icon, point the new key at an existing vector.
 */
fun categorySymbol(value: String): ImageVector =
    when (value) {
        "dumbbell" -> Icons.Rounded.FitnessCenter
        "envelope" -> Icons.Rounded.Email
        "headphones" -> Icons.Rounded.Headphones
        "studentdesk" -> Icons.Rounded.Desk
        "heart.text.square" -> Icons.Rounded.MonitorHeart
        "sun.max" -> Icons.Rounded.WbSunny
        "creditcard.circle" -> Icons.Rounded.CreditCard
        "square.and.pencil" -> Icons.Rounded.Edit
        "restaurant" -> Icons.Rounded.Restaurant
        "syringe" -> Icons.Rounded.Vaccines
        "parkingsign" -> Icons.Rounded.LocalParking
        "cup.and.saucer" -> Icons.Rounded.LocalCafe
        "shopping_bag" -> Icons.Rounded.ShoppingBag
        "menu_book" -> Icons.AutoMirrored.Rounded.MenuBook
        "basket" -> Icons.Rounded.ShoppingBasket
        "camera" -> Icons.Rounded.CameraAlt
        "carrot" -> Icons.Rounded.Grass
        "desktopcomputer" -> Icons.Rounded.DesktopMac
        "arrow.up.right.circle.fill" -> Icons.Rounded.NorthEast
        "person.fill.checkmark" -> Icons.Rounded.HowToReg
        "folder" -> Icons.Rounded.Folder
        "hammer" -> Icons.Rounded.Handyman
        "yensign.circle" -> Icons.Rounded.CurrencyYen
        "iphone" -> Icons.Rounded.Smartphone
        "person.crop.circle" -> Icons.Rounded.AccountCircle
        "pencil" -> Icons.Rounded.Edit
        "trending_up" -> Icons.AutoMirrored.Rounded.TrendingUp
        "redeem" -> Icons.Rounded.Redeem
        "bed.double" -> Icons.Rounded.Bed
        "eurosign.circle" -> Icons.Rounded.Euro
        "salary" -> Icons.Rounded.Payments
        "shower" -> Icons.Rounded.Shower
        "snacks" -> Icons.Rounded.Cake
        "toilet" -> Icons.Rounded.Wc
        "trophy" -> Icons.Rounded.EmojiEvents
        "tshirt" -> Icons.Rounded.Checkroom
        "questionmark.circle.fill" -> Icons.Rounded.Help
        "music.note" -> Icons.Rounded.MusicNote
        "washer" -> Icons.Rounded.LocalLaundryService
        "plus.circle" -> Icons.Rounded.AddCircle
        "wrench" -> Icons.Rounded.Build
        "tennis.racket" -> Icons.Rounded.SportsTennis
        "percent" -> Icons.Rounded.Percent
        "airplane" -> Icons.Rounded.Flight
        "scissors" -> Icons.Rounded.ContentCut
        "fork.knife.circle" -> Icons.Rounded.Restaurant
        "creditcard" -> Icons.Rounded.CreditCard
        "dollarsign.circle" -> Icons.Rounded.AttachMoney
        "slider.horizontal.3" -> Icons.Rounded.Tune
        "checkmark.circle" -> Icons.Rounded.CheckCircle
        "figure.walk" -> Icons.Rounded.DirectionsWalk
        "figure.run" -> Icons.Rounded.DirectionsRun
        "bolt.fill" -> Icons.Rounded.Bolt
        "shopping" -> Icons.Rounded.ShoppingBag
        "balloon" -> Icons.Rounded.Festival
        "bandage" -> Icons.Rounded.Healing
        "printer" -> Icons.Rounded.Print
        "minus.circle" -> Icons.Rounded.RemoveCircle
        "education" -> Icons.AutoMirrored.Rounded.MenuBook
        "fireworks" -> Icons.Rounded.Celebration
        "lamp.table" -> Icons.Rounded.Light
        "wineglass" -> Icons.Rounded.WineBar
        "calendar" -> Icons.Rounded.CalendarMonth
        "sports_esports" -> Icons.Rounded.SportsEsports
        "puzzlepiece" -> Icons.Rounded.Extension
        "bicycle" -> Icons.Rounded.DirectionsBike
        "circle.fill" -> Icons.Rounded.Circle
        "archivebox" -> Icons.Rounded.Archive
        "microwave" -> Icons.Rounded.Microwave
        "magazine" -> Icons.Rounded.AutoStories
        "tv" -> Icons.Rounded.Tv
        "abc" -> Icons.Rounded.Abc
        "bag" -> Icons.Rounded.ShoppingBag
        "bus" -> Icons.Rounded.DirectionsBus
        "car" -> Icons.Rounded.DirectionsCar
        "doc" -> Icons.Rounded.Description
        "eye" -> Icons.Rounded.Visibility
        "fan" -> Icons.Rounded.Air
        "map" -> Icons.Rounded.Map
        "mug" -> Icons.Rounded.LocalCafe
        "tag" -> Icons.Rounded.LocalOffer
        "book" -> Icons.AutoMirrored.Rounded.MenuBook
        "cake" -> Icons.Rounded.Cake
        "cart" -> Icons.Rounded.ShoppingCart
        "dice" -> Icons.Rounded.Casino
        "drop" -> Icons.Rounded.WaterDrop
        "fish" -> Icons.Rounded.SetMeal
        "flag" -> Icons.Rounded.Flag
        "food" -> Icons.Rounded.Restaurant
        "gear" -> Icons.Rounded.Settings
        "gift" -> Icons.Rounded.Redeem
        "home" -> Icons.Rounded.Home
        "leaf" -> Icons.Rounded.Grass
        "oven" -> Icons.Rounded.Countertops
        "shoe" -> Icons.Rounded.IceSkating
        "sofa" -> Icons.Rounded.Chair
        "star" -> Icons.Rounded.Star
        "tram" -> Icons.Rounded.Tram
        "tray" -> Icons.Rounded.Inbox
        "category" -> Icons.Rounded.Category
        "alarm" -> Icons.Rounded.Alarm
        "bonus" -> Icons.Rounded.Redeem
        "clock" -> Icons.Rounded.Schedule
        "crown" -> Icons.Rounded.EmojiEvents
        "ferry" -> Icons.Rounded.DirectionsBoat
        "globe" -> Icons.Rounded.Public
        "heart" -> Icons.Rounded.Favorite
        "house" -> Icons.Rounded.Home
        "lungs" -> Icons.Rounded.Air
        "other" -> Icons.Rounded.Category
        "phone" -> Icons.Rounded.Phone
        "pills" -> Icons.Rounded.Medication
        "ruler" -> Icons.Rounded.Straighten
        "timer" -> Icons.Rounded.Timer
        "video" -> Icons.Rounded.Videocam
        "exclamationmark.triangle.fill" -> Icons.Rounded.Warning
        "graduationcap" -> Icons.Rounded.School
        "ellipsis.circle" -> Icons.Rounded.MoreHoriz
        "sportscourt" -> Icons.Rounded.SportsBasketball
        "paperclip" -> Icons.Rounded.AttachFile
        "newspaper" -> Icons.Rounded.Newspaper
        "cross.case" -> Icons.Rounded.MedicalServices
        "car.circle" -> Icons.Rounded.DirectionsCar
        "arrow.uturn.left.circle" -> Icons.Rounded.UTurnLeft
        "entertainment" -> Icons.Rounded.SportsEsports
        "refrigerator" -> Icons.Rounded.Kitchen
        "keyboard" -> Icons.Rounded.Keyboard
        "gift.fill" -> Icons.Rounded.Redeem
        "bubble.left.and.bubble.right" -> Icons.Rounded.Forum
        "party.popper" -> Icons.Rounded.Celebration
        "birthday.cake" -> Icons.Rounded.Cake
        "cross.case.fill" -> Icons.Rounded.MedicalServices
        "creditcard.fill" -> Icons.Rounded.CreditCard
        "air.conditioner.horizontal" -> Icons.Rounded.AcUnit
        "laptopcomputer" -> Icons.Rounded.Laptop
        "train.side.front.car" -> Icons.Rounded.Train
        "lightbulb" -> Icons.Rounded.Lightbulb
        "handbag" -> Icons.Rounded.ShoppingBag
        "directions_car" -> Icons.Rounded.DirectionsCar
        "paintbrush" -> Icons.Rounded.Brush
        "xmark.circle" -> Icons.Rounded.Cancel
        "giftcard" -> Icons.Rounded.CardGiftcard
        "minus.circle.fill" -> Icons.Rounded.RemoveCircle
        "healthcare" -> Icons.Rounded.MedicalServices
        "storefront" -> Icons.Rounded.Storefront
        "transport" -> Icons.Rounded.DirectionsCar
        "shippingbox" -> Icons.Rounded.Inventory2
        "housing" -> Icons.Rounded.Home
        "theatermasks" -> Icons.Rounded.TheaterComedy
        "fuelpump" -> Icons.Rounded.LocalGasStation
        "building.columns" -> Icons.Rounded.AccountBalance
        "exclamationmark.circle" -> Icons.Rounded.Error
        "wrench.fill" -> Icons.Rounded.Build
        "arrow.down.left.circle.fill" -> Icons.Rounded.SouthWest
        "trophy.fill" -> Icons.Rounded.EmojiEvents
        "fork.knife" -> Icons.Rounded.Restaurant
        "payments" -> Icons.Rounded.Payments
        "rosette" -> Icons.Rounded.WorkspacePremium
        "plus.circle.fill" -> Icons.Rounded.AddCircle
        "takeoutbag.and.cup.and.straw" -> Icons.Rounded.TakeoutDining
        "info.circle" -> Icons.Rounded.Info
        "medical_services" -> Icons.Rounded.MedicalServices
        "brain.head.profile" -> Icons.Rounded.Psychology
        "chart.bar" -> Icons.Rounded.BarChart
        "chart.pie" -> Icons.Rounded.PieChart
        "stopwatch" -> Icons.Rounded.Timer
        "diamond" -> Icons.Rounded.Diamond
        "chart.line.uptrend.xyaxis" -> Icons.AutoMirrored.Rounded.TrendingUp
        "stethoscope" -> Icons.Rounded.HealthAndSafety
        "briefcase" -> Icons.Rounded.Work
        "gamecontroller" -> Icons.Rounded.SportsEsports
        "road.lanes" -> Icons.Rounded.AddRoad
        "heart.fill" -> Icons.Rounded.Favorite
        "location" -> Icons.Rounded.LocationOn
        "scanner" -> Icons.Rounded.Scanner
        "questionmark.circle" -> Icons.Rounded.Help
        "scooter" -> Icons.Rounded.ElectricScooter
        "investment" -> Icons.AutoMirrored.Rounded.TrendingUp
        "house.fill" -> Icons.Rounded.Home
        "book.fill" -> Icons.AutoMirrored.Rounded.MenuBook
        "gamecontroller.fill" -> Icons.Rounded.SportsEsports
        "bookmark" -> Icons.Rounded.Bookmark
        "eyeglasses" -> Icons.Rounded.Face
        "battery.100" -> Icons.Rounded.BatteryFull
        "sparkles" -> Icons.Rounded.AutoAwesome
        "star.fill" -> Icons.Rounded.Star
        "backpack" -> Icons.Rounded.Backpack
        else -> Icons.Rounded.Category
    }
