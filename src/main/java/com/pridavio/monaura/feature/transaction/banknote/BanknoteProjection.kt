package com.pridavio.monaura.feature.transaction.banknote

/**
 * Fixed projection of a flat banknote, drawn as a slanted quad inside a
 * WIDTH × HEIGHT box.
 */
object BanknoteProjection {
    val topLeft = BPoint(0.0, 13.0)
    val topRight = BPoint(76.0, 0.0)
    val bottomLeft = BPoint(16.0, 42.0)
    val bottomRight = BPoint(92.0, 29.0)
    val outline: List<BPoint> = listOf(topLeft, topRight, bottomRight, bottomLeft)

    /**
     * These match the largest x and y of the corners above.
     */
    const val WIDTH = 92.0
    const val HEIGHT = 42.0

    /**
     * Deterministic landing pose derived from the note's own number, so the
     * same note always lands the same way.
     *
     * @return horizontal shift and rotation angle.
     */
    fun landingPose(noteNumber: Long): Pair<Double, Double> {
        val i = noteNumber
        // For non-negative numbers the shift cycles through nine values in −2.96..2.96 and the
        // angle through seven in −0.066..0.066, so poses repeat every 63 notes.
        return Pair(((5 * i % 9) - 4) * 0.74, ((3 * i % 7) - 3) * 0.022)
    }

    /**
     * Coin size (width, height) by rank: rank 0 is the largest coin and
     * later ranks are smaller.
     */
    fun coinSize(rank: Int): Pair<Double, Double> =
        when (rank) {
            // Any rank other than 0 to 2, negative ones included, gets the smallest size.
            0 -> Pair(34.0, 26.0)
            1 -> Pair(29.0, 23.0)
            2 -> Pair(26.0, 20.0)
            else -> Pair(23.0, 18.0)
        }
}
