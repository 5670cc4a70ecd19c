/*
 * Room queries over weight entries, all ordered newest first by timestamp. The limited queries
 * return at most two rows or one, and getLastWeight returns null on an empty table.
 */
package com.galtavan.chonk

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface WeightEntryDao {
    /**
     * No conflict strategy is set, so inserting an entry whose explicit id already exists fails.
     */
    @Insert
    fun insert(weightEntry: WeightEntry)

    @Query("SELECT * FROM weight_entries ORDER BY timestamp DESC LIMIT 2")
    fun getLastTwoWeights(): List<WeightEntry>

    @Query("SELECT * FROM weight_entries ORDER BY timestamp DESC")
    fun getAllWeights(): List<WeightEntry>

    @Query("SELECT * FROM weight_entries ORDER BY timestamp DESC LIMIT 1")
    fun getLastWeight(): WeightEntry?
}
