/*
 * Turns a symbol identifier string into a localized, human-readable label built from Android
 * string resources. The single function peels an optional ".fill" suffix and then an optional
 * ".circle" suffix off the identifier. It looks the remaining shape name up in a fixed table of
 * string resource IDs and resolves that text. It then nests the text inside the circled format
 * string and then the filled one, so both modifiers can show in the label. Shape names missing
 * from the table resolve to a generic unknown-symbol label instead of failing.
 */
package com.pridavio.monaura.core.designsystem

import android.content.res.Resources

/**
 * Returns the display label for `value`, resolved through `resources` so the text follows that
 * object's locale and configuration. Any string is accepted: unrecognized shape names still yield
 * a label, and the two suffix flags are applied on top of whichever base label was chosen.
 */
fun categorySymbolLabel(
    resources: Resources,
    value: String,
): String {
    // ".fill" and ".circle" suffixes become label modifiers rather than part of the shape name
    val filled = value.endsWith(".fill")
    // Stripping ".fill" before testing ".circle" fixes the accepted suffix order. For
    // "heart.circle.fill", filled is true, baseName is "heart.circle", circled is true and
    // shapeName is "heart". For "heart.fill.circle", filled is false and circled is true. The
    // shape name then stays "heart.fill", which has no table entry and falls to the unknown label.
    val baseName = value.removeSuffix(".fill")
    // Only a trailing ".circle" counts, and removeSuffix drops just one occurrence. So
    // "star.circle.circle" leaves shapeName "star.circle", which is not in the table.
    val circled = baseName.endsWith(".circle")
    // A ".fill" inside the name survives, because only the end of the string was checked. That is
    // why "person.fill.checkmark" reaches the table intact and matches its own entry rather than
    // being read as a filled "person.checkmark".
    val shapeName = baseName.removeSuffix(".circle")
    // Matching is exact and case-sensitive. "Heart", an empty string, or a name with stray
    // whitespace all land in the else branch. Adding a shape needs both a branch here and a
    // matching string resource, because each branch refers to a generated R.string constant.
    // Digits such as those in "battery.100" are part of the key, not a modifier.
    val shapeRes = when (shapeName) {
        "abc" -> R.string.entity_symbol_abc
        "airplane" -> R.string.entity_symbol_airplane
        "air.conditioner.horizontal" -> R.string.entity_symbol_air_conditioner_horizontal
        "alarm" -> R.string.entity_symbol_alarm
        "archivebox" -> R.string.entity_symbol_archivebox
        "arrow.uturn.left" -> R.string.entity_symbol_arrow_uturn_left
        "balloon" -> R.string.entity_symbol_balloon
        "bicycle" -> R.string.entity_symbol_bicycle
        "bag" -> R.string.entity_symbol_bag
        "backpack" -> R.string.entity_symbol_backpack
        "bandage" -> R.string.entity_symbol_bandage
        "battery.100" -> R.string.entity_symbol_battery_100
        "bed.double" -> R.string.entity_symbol_bed_double
        "birthday.cake" -> R.string.entity_symbol_birthday_cake
        "bolt" -> R.string.entity_symbol_bolt
        "book" -> R.string.entity_symbol_book
        "bookmark" -> R.string.entity_symbol_bookmark
        "briefcase" -> R.string.entity_symbol_briefcase
        "brain.head.profile" -> R.string.entity_symbol_brain_head_profile
        "bubble.left.and.bubble.right" -> R.string.entity_symbol_bubble_left_and_bubble_right
        "building.columns" -> R.string.entity_symbol_building_columns
        "bus" -> R.string.entity_symbol_bus
        "car" -> R.string.entity_symbol_car
        "basket" -> R.string.entity_symbol_basket
        "camera" -> R.string.entity_symbol_camera
        "carrot" -> R.string.entity_symbol_carrot
        "cart" -> R.string.entity_symbol_cart
        "calendar" -> R.string.entity_symbol_calendar
        "chart.bar" -> R.string.entity_symbol_chart_bar
        "chart.line.uptrend.xyaxis" -> R.string.entity_symbol_chart_line_uptrend_xyaxis
        "chart.pie" -> R.string.entity_symbol_chart_pie
        "checkmark" -> R.string.entity_symbol_checkmark
        "clock" -> R.string.entity_symbol_clock
        "creditcard" -> R.string.entity_symbol_creditcard
        "cross.case" -> R.string.entity_symbol_cross_case
        "crown" -> R.string.entity_symbol_crown
        "cup.and.saucer" -> R.string.entity_symbol_cup_and_saucer
        "desktopcomputer" -> R.string.entity_symbol_desktopcomputer
        "diamond" -> R.string.entity_symbol_diamond
        "dice" -> R.string.entity_symbol_dice
        "doc" -> R.string.entity_symbol_doc
        "dollarsign" -> R.string.entity_symbol_dollarsign
        "drop" -> R.string.entity_symbol_drop
        "dumbbell" -> R.string.entity_symbol_dumbbell
        "ellipsis" -> R.string.entity_symbol_ellipsis
        "envelope" -> R.string.entity_symbol_envelope
        "eurosign" -> R.string.entity_symbol_eurosign
        "exclamationmark" -> R.string.entity_symbol_exclamationmark
        "exclamationmark.triangle" -> R.string.entity_symbol_exclamationmark_triangle
        "eye" -> R.string.entity_symbol_eye
        "eyeglasses" -> R.string.entity_symbol_eyeglasses
        "fan" -> R.string.entity_symbol_fan
        "ferry" -> R.string.entity_symbol_ferry
        "fish" -> R.string.entity_symbol_fish
        "flag" -> R.string.entity_symbol_flag
        "folder" -> R.string.entity_symbol_folder
        "fork.knife" -> R.string.entity_symbol_fork_knife
        "graduationcap" -> R.string.entity_symbol_graduationcap
        "fireworks" -> R.string.entity_symbol_fireworks
        "figure.run" -> R.string.entity_symbol_figure_run
        "figure.walk" -> R.string.entity_symbol_figure_walk
        "fuelpump" -> R.string.entity_symbol_fuelpump
        "giftcard" -> R.string.entity_symbol_giftcard
        "gift" -> R.string.entity_symbol_gift
        "gamecontroller" -> R.string.entity_symbol_gamecontroller
        "gear" -> R.string.entity_symbol_gear
        "globe" -> R.string.entity_symbol_globe
        "handbag" -> R.string.entity_symbol_handbag
        "headphones" -> R.string.entity_symbol_headphones
        "heart" -> R.string.entity_symbol_heart
        "heart.text.square" -> R.string.entity_symbol_heart_text_square
        "house" -> R.string.entity_symbol_house
        "hammer" -> R.string.entity_symbol_hammer
        "info" -> R.string.entity_symbol_info
        "iphone" -> R.string.entity_symbol_iphone
        "keyboard" -> R.string.entity_symbol_keyboard
        "lamp.table" -> R.string.entity_symbol_lamp_table
        "laptopcomputer" -> R.string.entity_symbol_laptopcomputer
        "leaf" -> R.string.entity_symbol_leaf
        "location" -> R.string.entity_symbol_location
        "lightbulb" -> R.string.entity_symbol_lightbulb
        "lungs" -> R.string.entity_symbol_lungs
        "magazine" -> R.string.entity_symbol_magazine
        "map" -> R.string.entity_symbol_map
        "microwave" -> R.string.entity_symbol_microwave
        "minus" -> R.string.entity_symbol_minus
        "mug" -> R.string.entity_symbol_mug
        "music.note" -> R.string.entity_symbol_music_note
        "newspaper" -> R.string.entity_symbol_newspaper
        "oven" -> R.string.entity_symbol_oven
        "paintbrush" -> R.string.entity_symbol_paintbrush
        "paperclip" -> R.string.entity_symbol_paperclip
        "parkingsign" -> R.string.entity_symbol_parkingsign
        "party.popper" -> R.string.entity_symbol_party_popper
        "pencil" -> R.string.entity_symbol_pencil
        "percent" -> R.string.entity_symbol_percent
        "person.crop" -> R.string.entity_symbol_person_crop
        "person.fill.checkmark" -> R.string.entity_symbol_person_fill_checkmark
        "phone" -> R.string.entity_symbol_phone
        "pills" -> R.string.entity_symbol_pills
        "plus" -> R.string.entity_symbol_plus
        "printer" -> R.string.entity_symbol_printer
        "puzzlepiece" -> R.string.entity_symbol_puzzlepiece
        "questionmark" -> R.string.entity_symbol_questionmark
        "refrigerator" -> R.string.entity_symbol_refrigerator
        "rosette" -> R.string.entity_symbol_rosette
        "road.lanes" -> R.string.entity_symbol_road_lanes
        "ruler" -> R.string.entity_symbol_ruler
        "scanner" -> R.string.entity_symbol_scanner
        "scissors" -> R.string.entity_symbol_scissors
        "scooter" -> R.string.entity_symbol_scooter
        "shippingbox" -> R.string.entity_symbol_shippingbox
        "shoe" -> R.string.entity_symbol_shoe
        "shower" -> R.string.entity_symbol_shower
        "slider.horizontal.3" -> R.string.entity_symbol_slider_horizontal_3
        "sofa" -> R.string.entity_symbol_sofa
        "sparkles" -> R.string.entity_symbol_sparkles
        "sportscourt" -> R.string.entity_symbol_sportscourt
        "square.and.pencil" -> R.string.entity_symbol_square_and_pencil
        "star" -> R.string.entity_symbol_star
        "stethoscope" -> R.string.entity_symbol_stethoscope
        "stopwatch" -> R.string.entity_symbol_stopwatch
        "storefront" -> R.string.entity_symbol_storefront
        "studentdesk" -> R.string.entity_symbol_studentdesk
        "syringe" -> R.string.entity_symbol_syringe
        "tag" -> R.string.entity_symbol_tag
        "takeoutbag.and.cup.and.straw" -> R.string.entity_symbol_takeoutbag_and_cup_and_straw
        "tennis.racket" -> R.string.entity_symbol_tennis_racket
        "theatermasks" -> R.string.entity_symbol_theatermasks
        "timer" -> R.string.entity_symbol_timer
        "toilet" -> R.string.entity_symbol_toilet
        "train.side.front.car" -> R.string.entity_symbol_train_side_front_car
        "tram" -> R.string.entity_symbol_tram
        "trophy" -> R.string.entity_symbol_trophy
        "tshirt" -> R.string.entity_symbol_tshirt
        "tv" -> R.string.entity_symbol_tv
        "tray" -> R.string.entity_symbol_tray
        "video" -> R.string.entity_symbol_video
        "wineglass" -> R.string.entity_symbol_wineglass
        "wrench" -> R.string.entity_symbol_wrench
        "washer" -> R.string.entity_symbol_washer
        "xmark" -> R.string.entity_symbol_xmark
        "yensign" -> R.string.entity_symbol_yensign
        else -> R.string.entity_symbol_unknown
    }
    // The base text is resolved even when the unknown fallback was chosen. As a result, an
    // identifier like "foo.fill" still gets the filled modifier around the unknown-symbol text.
    val base = resources.getString(shapeRes)
    // The circled resource is used as a format string with the base label as its single argument.
    // For example, "star.circle" produces the circled text formatted around the star label, and
    // plain "star" returns the base label unchanged.
    val circledLabel = if (circled) resources.getString(R.string.entity_symbol_circled, base) else base
    // The filled format wraps the already circled label, so the filled modifier is always the
    // outermost layer. For "star.circle.fill", the result is filled(circled(star)). For
    // "star.fill", it is filled(star), and with neither suffix the base text is returned as is.
    return if (filled) resources.getString(R.string.entity_symbol_filled, circledLabel) else circledLabel
}
