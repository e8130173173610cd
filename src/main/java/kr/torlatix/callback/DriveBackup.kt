/*
 * Backs up the app's settings to the signed-in user's Google Drive app-data space as one JSON
 * file, and restores them from it, by calling the Drive REST API directly over OkHttp. Sign-in
 * requests the drive.appdata scope. Backup and restore then take the last signed-in account, get
 * an OAuth token for that scope, and look up the file's id by name. Backup creates the file when
 * none is found and overwrites it otherwise. Restore downloads the content and passes it to
 * Store.importJson. Every call blocks, and GoogleAuthUtil.getToken must not run on the main
 * thread.
 */
package kr.torlatix.callback

import android.content.Context
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive appDataFolder 백업/복원.
 * Drive REST를 OkHttp로 직접 호출. 앱 전용 폴더 'appDataFolder'에 단일 JSON 파일로 저장.
 * 필요한 스코프: https://www.googleapis.com/auth/drive.appdata
 */
object DriveBackup {

    private const val SCOPE = "https://www.googleapis.com/auth/drive.appdata"
    private const val FILE_NAME = "torlatix_callback_backup.json"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS).build()

    fun signInClient(ctx: Context): GoogleSignInClient {
        val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope(SCOPE)).build()
        return GoogleSignIn.getClient(ctx, opts)
    }

    fun account(ctx: Context): GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(ctx)

    private fun token(ctx: Context, acct: GoogleSignInAccount): String? {
        val account = acct.account ?: return null
        // Can throw on auth errors; backup and restore catch this and report failure.
        return GoogleAuthUtil.getToken(ctx, account, "oauth2:$SCOPE")
    }

    /** 현재 설정을 Drive에 백업(있으면 덮어쓰기). */
    fun backup(ctx: Context): Boolean {
        val acct = account(ctx) ?: return false
        return try {
            val tk = token(ctx, acct) ?: return false
            val json = Store.exportJson(ctx).toString()
            // Exceptions thrown here, such as network errors, reach the surrounding catch and
            // become a failed result.
            val existing = findFileId(ctx, tk)
            val meta = JSONObject().put("name", FILE_NAME)
            // Parents are set only when creating; a PATCH of the existing file sends just the
            // name, so the file stays where it is.
            if (existing == null) meta.put("parents", JSONArray().put("appDataFolder"))

            // multipart/related 업로드
            val boundary = "luxcb" + System.nanoTime()
            // The first part is the file's metadata and the second its content; the final boundary
            // ends with "--". Using nanoTime in the boundary makes a clash with the JSON text
            // unlikely.
            val payload = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
                "$meta\r\n--$boundary\r\nContent-Type: application/json\r\n\r\n$json\r\n--$boundary--"
            val body = payload.toRequestBody("multipart/related; boundary=$boundary".toMediaType())
            val url = if (existing == null)
                Endpoints.drive(ctx) + "/upload/drive/v3/files?uploadType=multipart"
            else Endpoints.drive(ctx) + "/upload/drive/v3/files/$existing?uploadType=multipart"
            val req = Request.Builder().url(url).header("Authorization", "Bearer $tk")
                .method(if (existing == null) "POST" else "PATCH", body).build()
            // Only the HTTP status decides the result; the response body is not read.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }

    /** Drive의 백업본을 설정으로 복원. */
    fun restore(ctx: Context): ImportResult {
        val acct = account(ctx) ?: return ImportResult.FAIL
        return try {
            val tk = token(ctx, acct) ?: return ImportResult.FAIL
            val id = findFileId(ctx, tk) ?: return ImportResult.FAIL
            val req = Request.Builder()
                .url(Endpoints.drive(ctx) + "/drive/v3/files/$id?alt=media")
                .header("Authorization", "Bearer $tk").get().build()
            // A non-2xx status or a missing body gives FAIL; malformed JSON throws and is caught
            // below, also giving FAIL.
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return ImportResult.FAIL
                val text = res.body?.string() ?: return ImportResult.FAIL
                Store.importJson(ctx, JSONObject(text))
            }
        } catch (e: Exception) { ImportResult.FAIL }
    }

    private fun findFileId(ctx: Context, tk: String): String? {
        // The Drive query string is name='torlatix_callback_backup.json', URL-encoded so the
        // quotes and = pass safely in the URL.
        val q = URLEncoder.encode("name='$FILE_NAME'", "UTF-8")
        val req = Request.Builder()
            .url(Endpoints.drive(ctx) + "/drive/v3/files?spaces=appDataFolder&q=$q&fields=files(id,name)")
            .header("Authorization", "Bearer $tk").get().build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return null
            // A missing body is parsed as "{}", which has no "files" array, so the result is null.
            val arr = JSONObject(res.body?.string() ?: "{}").optJSONArray("files") ?: return null
            // When several files share the name, only the first listed one is used.
            return if (arr.length() > 0) arr.getJSONObject(0).optString("id") else null
        }
    }
}
