/*
 * JSON body of a hub command: the value that the command sets.
 */
package com.vq.vesta.data.source.remote.api.request

data class BasicCommandRequest(val value: String)
