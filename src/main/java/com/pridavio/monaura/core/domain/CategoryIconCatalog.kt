/*
 * Holds two fixed catalogs of category icon choices, one of symbol names and one of emoji, each
 * split into keyed CategoryIconGroup entries, and filters either catalog for a picker. options
 * receives one catalog, a selected group index, a search query and a map from group keys to
 * display labels. With a blank query it returns only the selected group's values. Otherwise it
 * searches every group, matching either the group's label or each value's own text. The list order
 * here is the order options returns values in.
 */
package com.pridavio.monaura.core.domain

object CategoryIconCatalog {
    /**
     * Group keys are looked up in the labels map passed to options. Some keys, such as "work" or
     * "documents", exist only in this catalog and not in emoji.
     */
    val symbols: List<CategoryIconGroup> = listOf(
        CategoryIconGroup(
            "food",
            listOf("fork.knife", "cup.and.saucer", "wineglass", "birthday.cake", "takeoutbag.and.cup.and.straw", "mug", "carrot", "fish", "leaf", "drop", "fork.knife.circle")
        ),
        CategoryIconGroup(
            "transportation",
            listOf("car", "bus", "tram", "bicycle", "airplane", "ferry", "scooter", "fuelpump", "parkingsign", "road.lanes", "train.side.front.car", "car.circle")
        ),
        CategoryIconGroup(
            "shopping",
            listOf("bag", "cart", "creditcard", "giftcard", "tag", "basket", "storefront", "handbag", "backpack", "shippingbox")
        ),
        CategoryIconGroup(
            "entertainment",
            listOf("gamecontroller", "tv", "music.note", "headphones", "camera", "video", "theatermasks", "party.popper", "dice", "puzzlepiece", "sportscourt", "figure.walk", "figure.run", "dumbbell", "tennis.racket", "gamecontroller.fill")
        ),
        CategoryIconGroup(
            "health",
            listOf("cross.case", "pills", "stethoscope", "syringe", "bandage", "heart.text.square", "lungs", "eye", "brain.head.profile", "cross.case.fill")
        ),
        CategoryIconGroup(
            "education",
            listOf("book", "graduationcap", "pencil", "ruler", "studentdesk", "abc", "magazine", "newspaper", "book.fill", "person.fill.checkmark")
        ),
        CategoryIconGroup(
            "home",
            listOf("house", "bed.double", "sofa", "lamp.table", "shower", "toilet", "washer", "refrigerator", "oven", "microwave", "fan", "air.conditioner.horizontal", "house.fill", "bolt.fill", "wrench.fill")
        ),
        CategoryIconGroup(
            "finance",
            listOf("dollarsign.circle", "yensign.circle", "eurosign.circle", "chart.line.uptrend.xyaxis", "chart.pie", "percent", "creditcard.circle", "building.columns", "trophy", "chart.bar", "person.crop.circle", "square.and.pencil", "bubble.left.and.bubble.right")
        ),
        CategoryIconGroup(
            "work",
            listOf("briefcase", "laptopcomputer", "desktopcomputer", "keyboard", "printer", "scanner", "phone", "iphone", "envelope")
        ),
        CategoryIconGroup(
            "everyday",
            listOf("wrench", "hammer", "paintbrush", "scissors", "paperclip", "battery.100", "lightbulb")
        ),
        CategoryIconGroup(
            "clothing",
            listOf("tshirt", "shoe", "eyeglasses", "crown")
        ),
        CategoryIconGroup(
            "gifts",
            listOf("gift", "balloon", "fireworks", "heart", "star", "diamond", "sparkles", "rosette", "heart.fill", "gift.fill", "star.fill")
        ),
        CategoryIconGroup(
            "documents",
            listOf("folder", "doc", "calendar", "clock", "timer", "alarm", "stopwatch", "bookmark", "archivebox", "tray")
        ),
        CategoryIconGroup(
            "other",
            listOf("questionmark.circle", "ellipsis.circle", "plus.circle", "minus.circle", "checkmark.circle", "xmark.circle", "info.circle", "exclamationmark.circle", "gear", "slider.horizontal.3", "flag", "location", "map", "globe", "questionmark.circle.fill", "exclamationmark.triangle.fill", "arrow.uturn.left.circle", "trophy.fill")
        )
    )

    /**
     * Values can repeat across groups; for example "❤️" is in both health and other. This is why
     * options removes duplicates from its search results.
     */
    val emoji: List<CategoryIconGroup> = listOf(
        CategoryIconGroup(
            "food",
            listOf("🍚", "🍜", "🍝", "🍲", "🍛", "🍣", "🍱", "🍙", "🥟", "🍔", "🍟", "🍕", "🌮", "🥪", "🍖", "🍗", "🥩", "🍳", "🥚", "🧀", "🥗", "🥘")
        ),
        CategoryIconGroup(
            "fruit_and_produce",
            listOf("🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🫐", "🍒", "🍑", "🥭", "🍍", "🥝", "🍅", "🥑", "🥦", "🥕", "🌽", "🥔")
        ),
        CategoryIconGroup(
            "drinks_and_treats",
            listOf("☕", "🍵", "🧋", "🥛", "🍺", "🍻", "🥂", "🍷", "🍸", "🧃", "🥤", "🍦", "🍧", "🍨", "🍩", "🍪", "🎂", "🍰", "🧁", "🍫", "🍬", "🍭")
        ),
        CategoryIconGroup(
            "transportation",
            listOf("🚗", "🚕", "🚙", "🚌", "🚎", "🏎️", "🚓", "🚑", "🚒", "🛻", "🚚", "🏍️", "🛵", "🚲", "🛴", "🚂", "🚄", "🚇", "✈️", "🚀")
        ),
        CategoryIconGroup(
            "shopping",
            listOf("🛒", "🛍️", "👗", "👔", "👕", "👖", "🧥", "👛", "👜", "🎒", "👟", "👠", "👒", "💍", "💎", "👓", "⌚", "📱", "💻", "🎮")
        ),
        CategoryIconGroup(
            "entertainment",
            listOf("🎬", "🎭", "🎤", "🎧", "🎼", "🎹", "🎸", "🎲", "🎯", "🎳", "⚽", "🏀", "🏈", "⚾", "🎾", "🏐", "🎱", "🏓", "🏸", "⛳")
        ),
        CategoryIconGroup(
            "health",
            listOf("💊", "💉", "🩺", "🩹", "🏥", "🧬", "🦠", "🧪", "🔬", "❤️", "🧠", "🦷", "💪", "🏃", "🧘", "🚴")
        ),
        CategoryIconGroup(
            "education",
            listOf("📚", "📖", "📕", "📗", "📘", "📓", "📄", "📰", "✏️", "🖊️", "📝", "💼", "📁", "📅", "🎓")
        ),
        CategoryIconGroup(
            "home",
            listOf("🏠", "🏡", "🏢", "🏦", "🛋️", "🪑", "🚿", "🛁", "🚽", "🧹", "🧺", "🛏️", "🚪", "🧸", "🎁", "🎈")
        ),
        CategoryIconGroup(
            "finance",
            listOf("💰", "💵", "💴", "💶", "💷", "💳", "💸", "🪙", "🏧", "📈", "📉", "📊", "💹", "🧾", "🤑", "🏆")
        ),
        CategoryIconGroup(
            "animals",
            listOf("🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐔", "🐧", "🐦", "🦆")
        ),
        CategoryIconGroup(
            "nature",
            listOf("🌸", "🌺", "🌻", "🌹", "🌷", "🌼", "🌿", "🍀", "🌳", "🌴", "⭐", "🌟", "✨", "🔥", "💧", "🌈", "☀️", "🌙", "⚡")
        ),
        CategoryIconGroup(
            "other",
            listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "✅", "❌", "❓", "❗", "💯", "🔔", "📌", "📍")
        )
    )

    /**
     * Returns the icon strings to offer for the current group and query. The groups list is read
     * and never changed.
     */
    fun options(
        groups: List<CategoryIconGroup>,
        selectedGroup: Int,
        query: String,
        labels: Map<String, String>
    ): List<String> {
        // Surrounding spaces are ignored, so "  car " searches for "car".
        val searchText = query.trim()
        // With no search text the selected tab's values are returned as they are. getOrNull plus
        // orEmpty turns a negative or too-large index into an empty list instead of throwing.
        if (searchText.isEmpty()) return groups.getOrNull(selectedGroup)?.values.orEmpty()
        // flatMap keeps catalog order, and distinct then drops later repeats while keeping the
        // first occurrence.
        return groups.flatMap { group ->
            val labelMatches = labels[group.key].orEmpty().contains(searchText, ignoreCase = true)
            // A matching label brings in the whole group; otherwise only values containing the
            // text are kept. For example, searching symbols for "car" when no label contains it
            // yields carrot, car, train.side.front.car, car.circle, cart, creditcard,
            // creditcard.circle.
            if (labelMatches) group.values else group.values.filter { it.contains(searchText, ignoreCase = true) }
        }.distinct()
    }
}
