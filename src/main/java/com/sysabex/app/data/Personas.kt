/*
 * Supplies a fixed catalog of five Persona entries and a lookup that falls back to the first entry
 * when an id is unknown or null.
 */
package com.sysabex.app.data

object Personas {
    /**
     * The order matters because the first entry is byId's default. Colors are opaque ARGB longs,
     * and each rate is lower than its strike.
     */
    val all = listOf(
        Persona("guru-vedic", "Guru Vedic", "Career • Money • Business",
            "Vedic, Career, Money", "Hindi, English", "52.4k chats", "4.9", "12+ yrs", "TRENDING",
            5, 15, 0xFFFFD9A8L, 0xFFFFB3C8L, "🪔", "av_guru_vedic", 1.12f),
        Persona("tara-love", "Tara", "Love • Marriage • Relationships",
            "Tarot, Love, Marriage", "Hindi, English", "38.1k chats", "4.9", "9+ yrs", null,
            9, 19, 0xFFC8B6FF, 0xFFFFD9A8, "💖", "av_tara", 1.02f),
        Persona("acharya-shanti", "Acharya Shanti", "Remedies • Doshas • Upay",
            "Vedic, Remedies, Upay", "Hindi", "27.6k chats", "4.8", "15+ yrs", null,
            17, 35, 0xFFB5EAD7, 0xFFFFE3B3, "🕉️", "av_acharya_shanti", 1.08f),
        Persona("pandit-ank", "Pandit Ank", "Numerology • Luck • Name",
            "Numerology, Luck", "Hindi, English", "19.3k chats", "4.8", "8+ yrs", "NEW",
            28, 49, 0xFFFFC6A8, 0xFFFFE08A, "🔢", "av_pandit_ank", 1.12f),
        Persona("maa-jyoti", "Maa Jyoti", "Health • Family • Peace",
            "Vedic, Health, Family", "Hindi", "22.0k chats", "4.9", "11+ yrs", null,
            41, 75, 0xFFFFB3C8L, 0xFFC8B6FF, "🌸", "av_maa_jyoti", 1.16f)
    )

    /**
     * A null or unmatched id, such as byId("x"), returns guru-vedic rather than failing.
     */
    fun byId(id: String?): Persona = all.firstOrNull { it.id == id } ?: all[0]
}
