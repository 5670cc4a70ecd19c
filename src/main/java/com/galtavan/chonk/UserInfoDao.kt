/*
 * Room access to the profile row: inserts overwrite any row with the same id, and the read returns
 * null until row 1 exists.
 */
package com.galtavan.chonk

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(userInfo: UserInfo)

    @Query("SELECT * FROM user_info WHERE id = 1")
    fun getUserInfo(): UserInfo?
}
