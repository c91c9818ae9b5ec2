/*
 * Holds seven color values as plain strings, none parsed or validated here.
 */
package com.evsarel.bundle.model.remote

data class Colors(
    val borderColor: String,
    val buttonTextColor: String,
    val textColor: String,
    val main: String,
    val second: String,
    val white: String,
    val whiteTrans: String
)
