/*
 * Room entity for one weigh-in. An id of 0 lets Room assign the key, and the timestamp is in epoch
 * milliseconds.
 */
package com.galtavan.chonk

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "weight_entries")
data class WeightEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val timestamp: Long = 0,
    val weightKg: Float = 0f
)
