/*
 * Maps one storage-target row from a database cursor, reading each column by name so the mapping
 * does not depend on column order.
 */
package kr.torlatix.callback.rec

import android.database.Cursor

/** A storage target row. The secret is kept as ciphertext. */
data class StorageTarget(
    val id: Long, val type: String, val label: String,
    val enabled: Boolean,
    val host: String?, val port: Int, val basePath: String?, val username: String?,
    val secretCipher: String?, val extraJson: String?,
    val lastStatus: String?, val lastAt: String?
) {
    companion object {
        /**
         * Reads the cursor's current row, so the caller must move the cursor to a row first.
         */
        fun from(c: Cursor): StorageTarget {
            // Missing columns read as null / 0.
            fun s(col: String) = c.getColumnIndex(col).let { if (it >= 0) c.getString(it) else null }
            // Enabled is true only for a stored 1; any other value, or a missing column, gives
            // false.
            fun i(col: String) = c.getColumnIndex(col).let { if (it >= 0) c.getInt(it) else 0 }
            fun l(col: String) = c.getColumnIndex(col).let { if (it >= 0) c.getLong(it) else 0L }
            // Type and label fall back to "", other text fields stay null, and a missing port
            // becomes 0.
            return StorageTarget(
                l("id"),
                s("type") ?: "",
                s("label") ?: "",
                i("enabled") == 1,
                s("host"),
                i("port"),
                s("base_path"),
                s("username"),
                s("secret_cipher"),
                s("extra_json"),
                s("last_status"),
                s("last_at")
            )
        }
    }
}
