/*
 * Declares the app's HTTP calls as Retrofit suspend functions, so each must be called from a
 * coroutine. Every call but the version check posts a typed request body to one endpoint; the
 * version check is a bodyless GET.
 */
package com.sysabex.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface GuruApi {
    /**
     * Its reply is GuestRes, whose fields are all nullable, so callers must null-check each one.
     */
    @POST("api/guest") suspend fun guest(@Body req: GuestReq): GuestRes
    @POST("api/device") suspend fun device(@Body req: DeviceReq): DeviceRes
    @POST("api/chat") suspend fun chat(@Body req: ChatReq): ChatRes
    @POST("api/match") suspend fun match(@Body req: MatchReq): MatchRes
    @POST("api/profile") suspend fun profile(@Body req: ProfileReq): ProfileRes
    @POST("api/rzp-order") suspend fun order(@Body req: OrderReq): OrderRes
    @POST("api/rzp-verify") suspend fun verify(@Body req: VerifyReq): VerifyRes
    @POST("api/rzp-subscribe") suspend fun subscribe(@Body req: SubReq): SubRes
    @POST("api/me") suspend fun me(@Body req: MeReq): MeRes
    @POST("api/google-auth") suspend fun googleAuth(@Body req: GoogleAuthReq): GoogleAuthRes
    /**
     * Returns an untyped map, so callers read the result by key instead of through a response
     * class.
     */
    @POST("api/track") suspend fun track(@Body req: TrackReq): Map<String, Any>
    // FCM push token registration
    @POST("api/fcm-token") suspend fun registerFcm(@Body req: Map<String, String>): Map<String, Any>
    // App version check for forced updates
    @GET("api/app-version") suspend fun appVersion(): VersionRes
}
