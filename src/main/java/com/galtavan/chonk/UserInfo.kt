/*
 * Room entity for the user's profile, stored as a single row whose id defaults to 1.
 */
package com.galtavan.chonk

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_info")
data class UserInfo(
    @PrimaryKey val id: Int = 1,
    val heightCm: Float = 0f,
    val age: Int = 0,
    val sex: String = "",
    val targetWeightKg: Float = 0f,
    val useMetric: Boolean = true
)
