package com.sysabex.app.data

// Profile request
data class ProfileReq(val token: String?, val name: String?, val dob: String?, val tob: String?, val pob: String?, val phone: String?)
