/*
 * Pairs an icon drawable resource id with a label string resource id.
 */
package com.evsarel.bundle.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class Option(
    @DrawableRes val drawableRes: Int,
    @StringRes val stringRes: Int
)
