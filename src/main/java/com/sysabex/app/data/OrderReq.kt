/*
 * Amount must be given; token is nullable and promo defaults to null.
 */
package com.sysabex.app.data

data class OrderReq(val amount: Int, val token: String?, val promo: String? = null)
