/*
 * Pairs a file URL with an optional TinyException holding status and messages.
 */
package com.evsarel.bundle.model

data class FileResponse(
    val fileUrl: String,
    val exception: TinyException?
)
