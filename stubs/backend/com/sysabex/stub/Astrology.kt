// Stand-in for the backend's astrologer and kundli engine: mean (not true) sidereal positions of
// the Moon and Mars from the birth date and time (taken as Indian time), the eight kootas scored
// by their usual rules from the Moon's nakshatra and sign, and a templated reply in place of the AI.
package com.sysabex.stub

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object Astrology {
    private val SIGNS = listOf("Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra",
        "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces")
    // Yoni animal of each nakshatra, from Ashwini to Revati.
    private val YONI = listOf("Horse", "Elephant", "Sheep", "Serpent", "Serpent", "Dog", "Cat", "Sheep", "Cat",
        "Rat", "Rat", "Cow", "Buffalo", "Tiger", "Buffalo", "Tiger", "Deer", "Deer", "Dog", "Monkey",
        "Mongoose", "Monkey", "Lion", "Horse", "Lion", "Cow", "Elephant")
    private val YONI_ENEMIES = setOf(setOf("Horse", "Buffalo"), setOf("Elephant", "Lion"), setOf("Sheep", "Monkey"),
        setOf("Serpent", "Mongoose"), setOf("Dog", "Deer"), setOf("Cat", "Rat"), setOf("Cow", "Tiger"))
    private const val GANA = "DMRMDMDDRRMMDRDRDRRMMDRRMMD"   // Deva, Manushya, Rakshasa by nakshatra
    private const val VASHYA = "CCMJVMMKMCMJ"                // by sign
    private val NADI = listOf(0, 1, 2, 2, 1, 0)              // Adi, Madhya, Antya, repeating by nakshatra
    // Sign lords as planets: 0 Sun, 1 Moon, 2 Mars, 3 Mercury, 4 Jupiter, 5 Venus, 6 Saturn.
    private val LORD = listOf(2, 5, 3, 1, 0, 3, 5, 2, 4, 6, 6, 4)
    private val FRIENDS = listOf("124", "03", "014", "05", "012", "36", "35")
    private val ENEMIES = listOf("56", "", "3", "1", "35", "01", "012")

    private class Chart(val moon: Double, val mars: Double) {
        val nakshatra = (moon / (360.0 / 27)).toInt()
        val sign = (moon / 30).toInt()
        val manglik = ((mars / 30).toInt() - sign + 12) % 12 + 1 in setOf(1, 2, 4, 7, 8, 12)
    }

    private fun chart(birth: JsonObject?): Chart? {
        val date = runCatching { LocalDate.parse(birth?.str("date")) }.getOrNull() ?: return null
        val time = runCatching { LocalTime.parse(birth?.str("time")) }.getOrDefault(LocalTime.NOON)
        val days = Duration.between(LocalDateTime.of(2000, 1, 1, 12, 0), LocalDateTime.of(date, time).minusMinutes(330)).toMinutes() / 1440.0
        fun sidereal(tropical: Double) = ((tropical - 23.853 - days * 0.0000382) % 360 + 360) % 360
        // Mean longitudes leave out the Moon's periodic terms, which shift its true position by
        // several degrees either way. A Moon near the edge of a sign (30°) or a nakshatra (13°20′)
        // can therefore land in the neighbouring one, where an ephemeris would not put it, and
        // every koota read from it changes with it.
        return Chart(sidereal(218.3165 + 13.17639648 * days), sidereal(355.433 + 0.52402068 * days))
    }

    fun match(boy: JsonObject?, girl: JsonObject?): Map<String, Any?> {
        val b = chart(boy); val g = chart(girl)
        if (b == null || g == null) return mapOf("ok" to false, "error" to "Please enter both birth dates")
        fun relation(from: Int, to: Int) = when { to.digitToChar() in FRIENDS[from] -> 2; to.digitToChar() in ENEMIES[from] -> 0; else -> 1 }
        fun taraGood(from: Int, to: Int) = ((to - from + 27) % 27 + 1) % 9 !in setOf(3, 5, 7)
        val lords = LORD[b.sign] to LORD[g.sign]
        val maitri = if (lords.first == lords.second) 5 else when (relation(lords.first, lords.second) + relation(lords.second, lords.first)) {
            4 -> 5; 3 -> 4; 2 -> if (relation(lords.first, lords.second) == 1) 3 else 1; else -> 0
        }
        val ganas = setOf(GANA[b.nakshatra], GANA[g.nakshatra])
        val distance = (g.sign - b.sign + 12) % 12 + 1
        val vashyas = setOf(VASHYA[b.sign], VASHYA[g.sign])
        val kootas = listOf(
            koota("Varna", 1, if (varna(b.sign) >= varna(g.sign)) 1 else 0),
            koota("Vashya", 2, when { vashyas.size == 1 -> 2; 'K' in vashyas || 'V' in vashyas -> 0; else -> 1 }),
            koota("Tara", 3, listOf(taraGood(g.nakshatra, b.nakshatra), taraGood(b.nakshatra, g.nakshatra)).count { it }.let { if (it == 2) 3 else if (it == 1) 2 else 0 }),
            koota("Yoni", 4, when { YONI[b.nakshatra] == YONI[g.nakshatra] -> 4; setOf(YONI[b.nakshatra], YONI[g.nakshatra]) in YONI_ENEMIES -> 0; else -> 2 }),
            koota("Graha Maitri", 5, maitri),
            koota("Gana", 6, when { ganas.size == 1 -> 6; ganas == setOf('D', 'M') -> 5; ganas == setOf('D', 'R') -> 1; else -> 0 }),
            koota("Bhakoot", 7, if (distance in setOf(2, 12, 5, 9, 6, 8)) 0 else 7),
            koota("Nadi", 8, if (NADI[b.nakshatra % 6] == NADI[g.nakshatra % 6]) 0 else 8),
        )
        val total = kootas.sumOf { it["points"] as Int }
        val doshas = listOfNotNull(
            "Nadi dosha".takeIf { kootas[7]["points"] == 0 },
            "Bhakoot dosha".takeIf { kootas[6]["points"] == 0 },
            "Gana dosha".takeIf { kootas[5]["points"] == 0 },
            "Manglik dosha".takeIf { b.manglik != g.manglik },
        )
        val (verdict, color) = when {
            total < 18 -> "Not recommended" to "#E5484D"
            total < 25 -> "Average match" to "#F4B740"
            total < 33 -> "Good match" to "#16A34A"
            else -> "Excellent match" to "#16A34A"
        }
        val boyName = boy?.str("name")?.takeIf { it.isNotBlank() } ?: "Boy"
        val girlName = girl?.str("name")?.takeIf { it.isNotBlank() } ?: "Girl"
        val best = kootas.maxBy { (it["points"] as Int).toDouble() / (it["max"] as Int) }["name"]
        return mapOf(
            "ok" to true, "total" to total, "max" to 36, "verdict" to verdict, "verdictColor" to color,
            "kootas" to kootas, "doshas" to doshas, "manglik" to (b.manglik || g.manglik),
            "boyName" to boyName, "girlName" to girlName,
            "narrative" to "$boyName (Moon in ${SIGNS[b.sign]}) and $girlName (Moon in ${SIGNS[g.sign]}) share " +
                "$total of 36 gunas: ${verdict.lowercase()}. $best is the strongest bond" +
                if (doshas.isEmpty()) ", and no dosha stands in the way." else "; ${doshas.joinToString(", ")} asks for care.",
        )
    }

    private fun koota(name: String, max: Int, points: Int) = mapOf("name" to name, "points" to points, "max" to max)

    // Water signs rank as Brahmin (3), fire Kshatriya (2), earth Vaishya (1), air Shudra (0).
    private fun varna(sign: Int) = listOf(2, 1, 0, 3)[sign % 4]

    private val TOPICS = listOf(
        listOf("job", "career", "business", "work", "money") to "Saturn rewards steady effort: the coming months favour finishing what you started before you take on anything new.",
        listOf("love", "marriage", "partner", "relationship", "shaadi") to "Venus asks for patience and open words: a calm talk clears more than waiting for a sign.",
        listOf("health", "family", "peace", "stress") to "The Moon governs the mind here: rest, routine and time with family steady you most.",
        listOf("luck", "number", "name") to "Your lucky number this month is %d; use it for a first step, not a gamble.",
    )

    /** A reply in paragraphs from the persona, the question and the birth details. */
    fun reply(persona: String, question: String, birth: JsonObject?): String {
        val who = persona.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }.ifBlank { "Your guru" }
        val name = birth?.str("name")?.takeIf { it.isNotBlank() } ?: "friend"
        val c = chart(birth)
        val reading = if (c == null) "Share your birth date and I can read your chart more closely."
            else "Your Moon sits in ${SIGNS[c.sign]}" + (birth?.str("place")?.takeIf { it.isNotBlank() }?.let { ", born in $it" } ?: "") +
                if (c.manglik) ", and Mars makes you Manglik: strong drive, to be used with care." else ", and Mars is calm in your chart."
        val q = question.lowercase()
        val advice = (TOPICS.firstOrNull { (words, _) -> words.any { it in q } }?.second
            ?: "The planets say: go step by step, and ask me about career, love, health or luck for more.")
            .format(question.length % 9 + 1)
        return "Namaste $name 🙏 $who here.\n\n$reading\n\nYou asked: “${question.trim()}”. $advice"
    }
}
