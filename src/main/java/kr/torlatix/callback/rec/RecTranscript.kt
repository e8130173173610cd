/*
 * Turns one call's database row into a plain-text document. It reads columns by name and writes
 * the call metadata first. Next come the recording's file name and a SHA-256 digest of its
 * content-URI bytes, then the optional summary, then the conversation body. The body uses
 * timestamped segments when parseSegments yields any and falls back to the stored transcript
 * otherwise. It returns null only when callDetail finds no row.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import java.security.MessageDigest

/**
 * 통화 1건을 텍스트 문서로 조립한다.
 *  - 메타데이터(시각·번호·방향·분류·태그) + 원본 녹음의 SHA-256 해시 + 요약 + 전문(타임스탬프 포함).
 */
object RecTranscript {

    fun build(ctx: Context, callId: Long): String? {
        val row = RecDb.get(ctx).callDetail(callId) ?: return null
        // The cursor is closed by use once building ends. The local str helper returns null for an
        // absent column rather than throwing, so every field falls to its default.
        row.use { c ->
            fun str(col: String): String? =
                c.getColumnIndex(col).takeIf { it >= 0 }?.let { c.getString(it) }

            // The contact shows the name, then the phone, then nothing.
            val contact = str("contact_name") ?: str("phone") ?: ""
            val phone = str("phone") ?: "-"
            val calledAt = str("called_at") ?: "-"
            val direction = str("direction").let { if (it == "") "" else if (it == "out") "" else "-" }
            val category = RecConfig.label(str("category"))
            val topic = str("topic_tag") ?: "-"
            val lang = str("lang") ?: ""
            val fileName = str("file_name") ?: "-"
            val filePath = str("file_path")
            val summary = str("summary")
            val transcript = str("transcript").orEmpty()
            val segJson = str("segments")

            val sb = StringBuilder()
            sb.append("")
            sb.append("")
            sb.append("")
            sb.append("").append(callId).append('\n')
            sb.append("").append(calledAt).append('\n')
            sb.append("").append(direction).append('\n')
            sb.append("").append(contact).append("  (").append(phone).append(")\n")
            sb.append("").append(category).append('\n')
            sb.append("").append(topic).append('\n')
            sb.append("").append(lang).append("\n\n")

            sb.append("")
            sb.append("").append(fileName).append('\n')
            // A hashing exception becomes null. A null file path skips hashing entirely, and both
            // cases print the same fallback.
            val sha = filePath?.let { runCatching { sha256(ctx, it) }.getOrNull() }
            sb.append("SHA-256  : ").append(sha ?: "").append('\n')
            sb.append("")

            if (!summary.isNullOrBlank()) {
                sb.append("── 요약 ──\n").append(summary.trim()).append("\n\n")
            }
            sb.append("── 대화 전문 ──\n")
            // Segments take priority over the transcript column. If the segments are all
            // malformed, the plain transcript is used instead.
            val segs = parseSegments(segJson)
            if (segs.isNotEmpty()) {
                for (s in segs) sb.append('[').append(fmt(s.startMs)).append("] ").append(s.text.trim()).append('\n')
            } else {
                sb.append(transcript.trim()).append('\n')
            }

            sb.append('\n')
            sb.append("")
            sb.append("※ 본 문서는 AI가 통화 녹음을 자동 변환한 참고 자료입니다.\n")
            sb.append("  법적 효력이 필요한 경우 속기사 인증을 받으시기 바랍니다.\n")
            sb.append("")
            return sb.toString()
        }
    }

    // ── helpers ──

    private fun parseSegments(raw: String?): List<Seg> {
        // Each line is "start\tend\ttext", and the limit of 3 keeps any tabs inside the text.
        // Lines with fewer fields or a non-numeric start are dropped, and a bad end falls back to
        // start. For example, "1500\t3200\thi" becomes Seg(1500, 3200, "hi").
        if (raw.isNullOrBlank()) return emptyList()
        val out = mutableListOf<Seg>()
        for (line in raw.split('\n')) {
            if (line.isBlank()) continue
            val p = line.split('\t', limit = 3)
            if (p.size >= 3) {
                val s = p[0].toLongOrNull() ?: continue
                val e = p[1].toLongOrNull() ?: s
                out += Seg(s, e, p[2])
            }
        }
        return out
    }

    /**
     * Truncates to whole seconds and never wraps minutes into hours: 3725000 ms gives "62:05".
     */
    private fun fmt(ms: Long): String {
        val total = ms / 1000
        return "%02d:%02d".format(total / 60, total % 60)
    }

    /** 녹음 URI 바이트의 SHA-256. 스트림을 열 수 없으면 빈 문자열. */
    private fun sha256(ctx: Context, uri: String): String {
        // The recording is read in 64 KiB chunks rather than loaded whole. A null stream returns
        // before digesting.
        val md = MessageDigest.getInstance("SHA-256")
        ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        } ?: return ""
        // Produces lowercase hex, two characters per byte, 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

}
