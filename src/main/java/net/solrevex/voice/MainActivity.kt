package net.solrevex.voice

import androidx.compose.ui.graphics.Color

// 主界面配色：纸白底，墨色字
private val Paper = Color(0xFFF8F0DF)
/**
 * Values are ARGB, and the leading FF makes each color fully opaque.
 */
private val Ink = Color(0xFF193F4B)
private val Faint = Color(0xFF70521C)
private val Sage = Color(0xFF287A74)
