/*
 * Carries a numeric status with separate user-facing and technical messages.
 */
package com.evsarel.bundle.model

data class TinyException(val status: Int, val userFacingMessage: String, val technicalMessage: String)
