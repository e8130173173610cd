package kr.torlatix.callback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 바이오페이지 대표 이미지 업로드 — 기기에서 리사이즈·WebP 압축 후
 *  POST /api/bimg → 새 이미지 ID. logo 는 정사각 256px(~60KB),
 *  photo 는 장변 960px(~280KB 이하). */
object BimgUpload {

    /** @return 서버가 돌려준 불투명 ID, 실패 시 null */
    fun upload(ctx: Context, uri: Uri, kind: String): String? {
        // Any kind other than "logo" is resized, compressed and posted as "photo".
        val isLogo = kind == "logo"
        val maxSide = if (isLogo) 256 else 960
        val decoded = decode(ctx, uri, maxSide, isLogo) ?: return null
        // A logo is resized by its short side, so the crop leaves a 256px square (smaller only when
        // the image is).
        val final = if (isLogo) squareCrop(decoded) else decoded
        val limit = if (isLogo) 60_000 else 280_000
        // Quality tries 85, 70, 55, 40 at most: q is checked after subtracting 15, so 40 is the
        // last encode.
        var q = 85
        var bytes: ByteArray
        do {                                   // 한도 안에 들 때까지 품질을 낮춘다
            bytes = webp(final, q)
            q -= 15
        } while (bytes.size > limit && q >= 40)
        if (bytes.size > limit) return null    // 최저 품질로도 초과 → 실패
        return post(ctx, bytes, if (isLogo) "logo" else "photo")
    }

    /** inSampleSize 2의 거듭제곱으로 메모리 컷 후 정확히 한 번 리사이즈. [byShort] 면 단변 기준. */
    private fun decode(ctx: Context, uri: Uri, maxSide: Int, byShort: Boolean): Bitmap? = try {
        fun side(w: Int, h: Int) = if (byShort) minOf(w, h) else maxOf(w, h)
        // This bounds-only pass reads dimensions without allocating pixels, and the stream is
        // opened again for the real decode.
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, b) }
        if (b.outWidth <= 0 || b.outHeight <= 0) {
            null
        } else {
            var s = 1
            // Picks the largest power of two that keeps the long (byShort: short) side at or above
            // maxSide, e.g. 4000px with 960 gives s=4, decoding 1000px before the exact scale.
            while (side(b.outWidth, b.outHeight) / (s * 2) >= maxSide) s *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = s }
            val raw = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            raw?.let {
                val scale = maxSide.toFloat() / side(it.width, it.height)
                // Images already within maxSide are not upscaled.
                if (scale >= 1f) it
                else Bitmap.createScaledBitmap(it,
                    (it.width * scale).toInt().coerceAtLeast(1),
                    (it.height * scale).toInt().coerceAtLeast(1), true)
            }
        }
    } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }

    private fun squareCrop(b: Bitmap): Bitmap {
        val side = minOf(b.width, b.height)
        if (b.width == b.height) return b
        return Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side)
    }

    private fun webp(b: Bitmap, q: Int): ByteArray {
        val out = ByteArrayOutputStream()
        @Suppress("DEPRECATION")
        b.compress(Bitmap.CompressFormat.WEBP_LOSSY, q, out)
        return out.toByteArray()
    }

    private fun post(ctx: Context, bytes: ByteArray, kind: String): String? = try {
        val c = (URL(Endpoints.biopage(ctx) + "/api/bimg?kind=$kind").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        c.outputStream.use { it.write(bytes) }
        if (c.responseCode != 200) null
        else {
            val text = c.inputStream.bufferedReader().use { it.readText() }
            // Only an ID of 8-24 letters, digits, '-' or '_' is accepted, and any other body
            // yields null.
            Regex("\"id\"\\s*:\\s*\"([A-Za-z0-9_-]{8,24})\"").find(text)?.groupValues?.get(1)
        }
    } catch (e: Exception) { null }
}
