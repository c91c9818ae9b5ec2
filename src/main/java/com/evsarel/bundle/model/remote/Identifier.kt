/*
 * Pairs a key with a service; data-class equality compares both.
 */
package com.evsarel.bundle.model.remote

data class Identifier(
    val key: String,
    val service: String
)
