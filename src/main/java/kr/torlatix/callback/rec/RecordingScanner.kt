package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * 폴더(SAF tree) 내 녹음 파일을 찾아 (파일명, 전화번호/일시) 메타를 파싱.
 * 전화번호 추정: 숫자로 시작·끝나는 8~15자의 숫자/하이픈 덩어리.
 * 날짜: /(\d{2}|\d{4})(\d{2})(\d{2})[_\-\s]?(\d{2})(\d{2})(\d{2})?/ 패턴 (앞뒤가 숫자가 아닌 덩어리 전체).
 *   전화번호는 날짜로 읽힌 숫자를 빼고 찾는다.
 * 발신/수신: 파일명에 "수신|착신|incoming|received" → in, "발신|송신|outgoing|dialed" → out.
 */
object RecordingScanner {

    private val AUDIO_EXT = setOf("m4a","mp3","amr","3gp","aac","wav","ogg","opus")

    data class RecFile(
        val uri: String,
        val name: String,
        val phone: String?,
        val calledAt: String?,       // ISO datetime "yyyy-MM-ddTHH:mm:ss" 형태
        val direction: String?,      // in / out
        val modifiedMs: Long = 0L,
    )

    fun scan(ctx: Context, treeUri: Uri, recursive: Boolean, knownPaths: Set<String>): List<RecFile> {
        val root = DocumentFile.fromTreeUri(ctx, treeUri) ?: return emptyList()
        val out = ArrayList<RecFile>()
        walk(root, recursive, knownPaths, out)
        return out
    }

    private fun walk(dir: DocumentFile, recursive: Boolean, known: Set<String>, out: MutableList<RecFile>) {
        for (f in dir.listFiles()) {
            // Subfolders are walked only when recursive, and folders never become entries.
            if (f.isDirectory) { if (recursive) walk(f, true, known, out); continue }
            val name = f.name ?: continue
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext !in AUDIO_EXT) continue
            val uri = f.uri.toString()
            // Already registered files are matched by their URI string and are not returned again.
            if (uri in known) continue
            val parsed = parseName(uri, name)
            // parseName leaves modifiedMs at 0, so the file's own timestamp is filled in here.
            out += parsed.copy(modifiedMs = f.lastModified())
        }
    }

    fun parseName(uri: String, name: String): RecFile {
        val stem = name.substringBeforeLast('.')
        val date = parseDateTime(stem)
        // An optional "+" followed by 8 to 15 digits or hyphens that begins and ends with a digit.
        // The first match in the stem wins, once a parsed date's digits are taken out.
        val rest = if (date != null) RE_DT.replaceFirst(stem, "_") else stem
        val phone = Regex("(\\+?\\d[\\d\\-]{6,13}\\d)").find(rest)?.value?.let { normalizeDash(it) }
        val direction = when {
            // Incoming words are checked first, so a name containing both kinds is "in".
            Regex("수신|착신|incoming|received", RegexOption.IGNORE_CASE).containsMatchIn(stem) -> "in"
            Regex("발신|송신|outgoing|dialed", RegexOption.IGNORE_CASE).containsMatchIn(stem) -> "out"
            else -> null
        }
        return RecFile(uri, name, phone, date, direction)
    }

    private fun normalizeDash(p: String): String {
        val digits = p.filter { it.isDigit() || it == '+' }
        // "01012345678" becomes "010-1234-5678". Any other length is returned as digits and "+"
        // only.
        return if (digits.length == 11 && digits.startsWith("010"))
            "${digits.substring(0,3)}-${digits.substring(3,7)}-${digits.substring(7)}"
        else digits
    }

    private val RE_DT = Regex("(?<!\\d)(\\d{2}|\\d{4})(\\d{2})(\\d{2})[_\\-\\s]?(\\d{2})(\\d{2})(\\d{2})?(?!\\d)")
    private fun parseDateTime(stem: String): String? {
        val m = RE_DT.find(stem) ?: return null
        return try {
            var (y, mo, da, hh, mi) = listOf(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4], m.groupValues[5])
            val ss = m.groupValues.getOrNull(6)?.takeIf { it.isNotBlank() } ?: "00"
            // A two-digit year gets a "20" prefix, and missing seconds become "00".
            if (y.length == 2) y = "20$y"
            val mon = mo.toInt(); val day = da.toInt(); val h = hh.toInt()
            // Only month, day and hour are range-checked. A failed check gives null without trying
            // a later match.
            if (mon !in 1..12 || day !in 1..31 || h !in 0..23) return null
            "$y-$mo-${da}T$hh:$mi:$ss"
        } catch (e: Exception) { null }
    }
}
