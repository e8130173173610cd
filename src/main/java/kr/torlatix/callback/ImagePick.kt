/*
 * Builds the intents for choosing images and reads the chosen URIs back from the result. It then
 * copies each acceptable image into filesDir/img and returns file-URI strings. Callers launch
 * pickerIntent, or fallbackIntent, then pass urisFrom(result) to accept along with the current
 * list. Each rejection kind is toasted at most once per accept call.
 */
package kr.torlatix.callback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 이미지 첨부를 위한 공용 피커.
 *
 * 어느 인텐트로 URI를 얻든 이 객체가 즉시 **앱 내부 저장소로 복사**한다.
 * → 규격도 여기서 강제: JPEG/PNG만, 1장 2.5MB 이하.
 */
object ImagePick {

    /**
     * 2.5 × 1024 × 1024 bytes.
     */
    private const val MAX_BYTES = 2_621_440L

    /** 사진 선택기 인텐트 (max > 1이면 다중 선택) */
    fun pickerIntent(max: Int): Intent =
        Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            type = "image/*"
            // A max of 1 or less sends no extra, giving single selection. Larger values are
            // clamped to the range 2..10.
            if (max > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max.coerceIn(2, 10))
        }

    /** 폴백: SAF OPEN_DOCUMENT (multi일 때 다중 선택) */
    fun fallbackIntent(multi: Boolean): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
            if (multi) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    fun urisFrom(data: Intent): List<Uri> {
        val out = ArrayList<Uri>()
        data.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) out.add(cd.getItemAt(i).uri)
        }
        // data is used only when clipData yields nothing, so a single pick reported in both places
        // isn't added twice.
        if (out.isEmpty()) data.data?.let { out.add(it) }
        return out
    }

    /** URI들을 내부 저장소로 복사하고 내부 Uri(fromFile) 목록을 반환한다. */
    fun accept(ctx: Context, existing: List<String>, picked: List<Uri>, max: Int): List<String> {
        // Existing items come first and count against max, so new picks only fill the remaining
        // slots.
        val ok = ArrayList(existing)
        var wrongType = false
        var tooBig = false
        val dir = File(ctx.filesDir, "img").apply { mkdirs() }
        for (uri in picked) {
            if (ok.size >= max) break
            // A null type becomes "" and is rejected as the wrong type.
            val mt = ctx.contentResolver.getType(uri).orEmpty().lowercase()
            if (mt != "image/jpeg" && mt != "image/png") { wrongType = true; continue }
            // sizeOf returns 0 when the size can't be read, so such files pass this check.
            if (sizeOf(ctx, uri) > MAX_BYTES) { tooBig = true; continue }
            val ext = if (mt == "image/png") "png" else "jpg"
            val dst = File(dir, UUID.randomUUID().toString() + "." + ext)
            val copied = try {
                ctx.contentResolver.openInputStream(uri)?.use { i ->
                    FileOutputStream(dst).use { o -> i.copyTo(o) }
                }
                // A null input stream or an empty copy counts as a failed copy.
                dst.length() > 0L
            } catch (e: Exception) { false }
            if (copied) ok.add(Uri.fromFile(dst).toString())
            else wrongType = true // 읽기 실패는 규격 위반처럼 안내
        }
        if (wrongType) Ui.toast(ctx, ctx.getString(R.string.img_wrong_type))
        if (tooBig) Ui.toast(ctx, ctx.getString(R.string.img_too_big))
        // Because the loop stops at max, this can only trigger when existing already exceeded max.
        // take(max) then drops the extras.
        if (ok.size > max) Ui.toast(ctx, ctx.getString(R.string.img_max, max))
        return ok.take(max)
    }

    private fun sizeOf(ctx: Context, uri: Uri): Long = try {
        // statSize can be negative when the size is unknown, which also passes the limit check.
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
    } catch (e: Exception) { 0L }
}
