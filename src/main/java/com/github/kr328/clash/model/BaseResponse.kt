/*
 * The server's reply envelope; callers treat code 200 as success.
 */
package com.github.kr328.clash.model

data class BaseResponse<T>(val code: Int, val msg: String?, val data: T)
