/*
 * Open base activity that passes its layout resource id to AppCompatActivity's constructor.
 */
package app.billing

import androidx.appcompat.app.AppCompatActivity

open class BoundedTask (contentLayoutId:Int): AppCompatActivity(contentLayoutId) {}
