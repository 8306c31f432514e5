package com.sysabex.app.data

// One of the eight kootas of a kundli match: points scored out of max.
data class Koota(val name: String, val points: Int, val max: Int)
