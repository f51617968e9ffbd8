/*
 * Describes one row of an icon option list: title, optional subtitle, icon resource, colours and
 * an optional bitmap thumbnail.
 */
package com.sellarix.paltoscan.core.ui

import android.graphics.Bitmap

data class DialogIconOption(
    val title: String,
    val subtitle: String? = null,
    val iconRes: Int = 0,
    val iconTintColor: Int = 0xFF1B5E20.toInt(),
    val containerBgColor: Int = 0xFFE8F5E9.toInt(),
    val containerStrokeColor: Int = 0xFFC8E6C9.toInt(),
    val thumbnail: Bitmap? = null
)
