/*
 * Pairs one Colors set with a list of Identifier entries.
 */
package com.evsarel.bundle.model.remote

data class Branding(
    val colors: Colors,
    val identifiers: List<Identifier>
)
