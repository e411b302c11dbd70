/*
 * Wrapper of API answers: the payload in data, with an optional message.
 */
package com.vq.vesta.data.source.remote.api.response

data class BaseResponse<T>(val data: T, val message: String? = null)
