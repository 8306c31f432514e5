package com.sysabex.app.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app's backend. Its base URL is the system property
 * "sysabex.api", which defaults to a backend on this machine.
 */
object ApiClient {
    private val baseUrl = System.getProperty("sysabex.api", "http://127.0.0.1:8080/")

    val api: GuruApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GuruApi::class.java)
}
