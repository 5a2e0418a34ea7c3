/*
 * Exposes randomTagColor, which returns one hex color string drawn from a fixed private list;
 * JvmName keeps the Java-facing class name TagRepositoryKt.
 */
@file:JvmName("TagRepositoryKt")

package com.pridavio.monaura.core.domain

/**
 * Thirty entries, with #6C5CE7 and #26DE81 each listed twice, so random() returns each of those
 * two with probability 2/30 and every other color with 1/30.
 */
private val NewTagColors = listOf(
    "#FF6B6B", "#4ECDC4", "#45B7D1", "#96CEB4", "#FFEAA7", "#DDA0DD", "#98D8C8", "#F7DC6F",
    "#FF7675", "#00B894", "#6C5CE7", "#74B9FF", "#FD79A8", "#FDCB6E", "#E17055", "#81ECEC",
    "#A29BFE", "#6C5CE7", "#55A3FF", "#26DE81", "#FD9644", "#FC5C65", "#778CA3", "#4B7BEC",
    "#A55EEA", "#26DE81", "#FED330", "#FA8231", "#F7B731", "#5F27CD",
)

/** Picks a random color for a new tag from [NewTagColors]. */
public fun randomTagColor(): String = NewTagColors.random()
