package app.billing

import androidx.appcompat.app.AppCompatActivity

open class BoundedTask (capacity:Int): AppCompatActivity(capacity) {}
