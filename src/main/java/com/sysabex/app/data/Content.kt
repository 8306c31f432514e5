package com.sysabex.app.data

// Home screen banners; c1 and c2 are the ARGB ends of each banner's gradient.
object Content {
    data class Banner(val title: String, val subtitle: String, val c1: Long, val c2: Long)

    val banners = listOf(
        Banner("First chat FREE 🎉", "Ask any AI astrologer — 2 minutes on us", 0xFF1B1042, 0xFF3D2B8C),
        Banner("Double money 🎁", "Your first recharge is doubled", 0xFF3D2B8C, 0xFF7A5CFF),
        Banner("Kundli match 💞", "36 gunas, read in seconds", 0xFF2A1466, 0xFF7A5CFF),
    )
}
