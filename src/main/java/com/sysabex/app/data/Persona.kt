package com.sysabex.app.data

// Astrologer model.
data class Persona(
    val id: String,
    val name: String,
    val tagline: String,
    val specialties: String,   // "Vedic, Career, Money"
    val langs: String,
    val orders: String,
    val rating: String,
    val experience: String,
    val tag: String?,          // "NEW" / "TRENDING" / null
    val rate: Int,
    val strike: Int,           // struck-through rate
    val gradStart: Long,
    val gradEnd: Long,
    val emoji: String,
    val avatar: String,        // drawable resource name
    val avatarScale: Float = 1f // crop zoom
)
