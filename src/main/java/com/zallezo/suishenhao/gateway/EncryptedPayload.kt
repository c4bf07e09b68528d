/*
 * Holds a ciphertext string together with its nonce as one value.
 */
package com.zallezo.suishenhao.gateway

data class EncryptedPayload(
    val ciphertext: String,
    val nonce: String,
)
