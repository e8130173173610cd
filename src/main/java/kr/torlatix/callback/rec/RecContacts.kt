/*
 * Looks up a contact display name for a phone number through the contacts PhoneLookup filter URI
 * and returns the first non-blank name it finds. A blank number, a null cursor, no match or any
 * thrown exception, such as a missing permission, gives null.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/** 전화번호 → 연락처 이름 (없거나 권한이 없으면 null). */
object RecContacts {
    fun nameOf(ctx: Context, phone: String?): String? {
        if (phone.isNullOrBlank()) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        return runCatching {
            ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { c ->
                var name: String? = null
                while (name == null && c.moveToNext()) name = c.getString(0)?.takeIf { it.isNotBlank() }
                name
            }
        }.getOrNull()
    }
}
