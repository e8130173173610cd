package kr.torlatix.callback.rec

import android.content.Context
import android.provider.CallLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * 녹음 파일 ↔ 통화 기록 매칭.
 *
 * - 통화 기록 조회에 실패하거나 적합한 기록이 없으면 null.
 */
object RecCallLog {

    /**
     * direction is null for call types other than those mapped in match.
     */
    data class CallInfo(
        val number: String?,
        val name: String?,
        /** "in" | "out" (CallLog.Calls.INCOMING_TYPE 등에서 매핑) */
        val direction: String?,
        /** ISO datetime */
        val calledAtIso: String?,
    )

    /**
     * 파일 시간(fileModifiedMs) 또는 파일명에서 추출한 통화 시각(filenameStartMs)
     * 에 가장 가까운 통화 기록을 조회. 기준 시각 6시간 전 ~ 10분 후 윈도 내에서 가장 가까운 것.
     *
     * 매칭 점수 = min(|callStart - filenameStart|, |callEnd - fileModified|)
     *
     * filenamePhone: 파일명에서 추출한 번호. 숫자 끝 8자리가 callLog 후보 번호의
     * 끝자리와 일치하면 점수를 크게 낮춤.
     */
    fun match(
        ctx: Context,
        fileModifiedMs: Long,
        filenameStartMs: Long,
        filenamePhone: String?,
    ): CallInfo? {
        /**
         * The filename start time is used when present. If neither time is positive, there is
         * nothing to search around.
         */
        val anchor = if (filenameStartMs > 0) filenameStartMs else fileModifiedMs
        if (anchor <= 0) return null

        /**
         * An anchor of 12:00 searches calls that started between 06:00 and 12:10.
         */
        val winStart = anchor - 6 * 60 * 60 * 1000L
        val winEnd   = anchor + 10 * 60 * 1000L

        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
        )
        val sel = "${CallLog.Calls.DATE} BETWEEN ? AND ?"
        val args = arrayOf(winStart.toString(), winEnd.toString())

        // 파일명 전화번호 숫자의 끝 8자리만 (8자리 미만이면 사용하지 않음)
        val fpTail = filenamePhone?.filter(Char::isDigit)?.takeLast(8)?.takeIf { it.length >= 8 }

        var best: CallInfo? = null
        var bestScore = Long.MAX_VALUE
        /**
         * Any query failure, such as a missing call-log permission, is swallowed and leads to a
         * null result.
         */
        runCatching {
            ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, sel, args,
                "${CallLog.Calls.DATE} DESC",
            )?.use { c ->
                val iNum = c.getColumnIndex(CallLog.Calls.NUMBER)
                val iName = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val iDate = c.getColumnIndex(CallLog.Calls.DATE)
                val iDur = c.getColumnIndex(CallLog.Calls.DURATION)
                val iType = c.getColumnIndex(CallLog.Calls.TYPE)
                while (c.moveToNext()) {
                    // Rows are skipped when the DATE column is absent.
                    val date = if (iDate >= 0) c.getLong(iDate) else continue
                    val dur = if (iDur >= 0) c.getLong(iDur) else 0L
                    val num = if (iNum >= 0) c.getString(iNum) else null
                    val callEnd = date + dur * 1000L
                    // Without a filename start time, only the distance between call end and file
                    // modification counts.
                    val startDiff = if (filenameStartMs > 0) abs(date - filenameStartMs) else Long.MAX_VALUE
                    var score = minOf(startDiff, abs(callEnd - fileModifiedMs))
                    // 파일 수정 시각이 통화 기간(시작 1분 전 ~ 종료 2분 후) 안이면 점수를 최대 5초로.
                    if (fileModifiedMs in (date - 60_000)..(callEnd + 120_000)) {
                        score = minOf(score, 5_000L)
                    }
                    // 파일명 번호가 callLog 번호와 끝자리 일치하면 큰 가중치.
                    if (fpTail != null && num != null) {
                        val n = num.filter(Char::isDigit)
                        // The subtraction makes the score negative, so a tail-number match always
                        // passes the two-minute limit and beats any row without one. For example,
                        // 90_000 becomes -99_910_000.
                        if (n.endsWith(fpTail)) score -= 100_000_000L
                    }
                    // The strict comparison keeps the first of equal scores, and rows arrive
                    // newest first, so ties go to the newer call.
                    if (score < bestScore) {
                        bestScore = score
                        val type = if (iType >= 0) c.getInt(iType) else 0
                        val direction = when (type) {
                            CallLog.Calls.INCOMING_TYPE,
                            CallLog.Calls.MISSED_TYPE,
                            CallLog.Calls.REJECTED_TYPE -> "in"
                            CallLog.Calls.OUTGOING_TYPE -> "out"
                            else -> null
                        }
                        best = CallInfo(
                            number = num?.takeIf { it.isNotBlank() },
                            name = if (iName >= 0) c.getString(iName)?.takeIf { it.isNotBlank() } else null,
                            direction = direction,
                            calledAtIso = isoOf(date),
                        )
                    }
                }
            }
        }
        // 매칭 점수가 임계값(2분) 초과면 신뢰 X — null 반환.
        return if (best != null && bestScore <= 2 * 60 * 1000L) best else null
    }

    /**
     * The output uses the local time zone with no offset and no milliseconds, so isoToMs restores
     * it only to the whole second.
     */
    fun isoOf(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(ms))

    /** ISO 텍스트 → 에폭 ms. 비어 있거나 파싱 실패 시 0. */
    fun isoToMs(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)?.time ?: 0L
        }.getOrDefault(0L)
    }
}
