/*
 * Top-level value combining labels, an id, two flags and one Branding block.
 */
package com.evsarel.bundle.model.remote

data class RemoteConfig(
    val applabel: String,
    val branding: Branding,
    val dashboardLabel: String,
    val id: String,
    val isChild: Boolean,
    val moveMainLogoToLeft: Boolean
)
