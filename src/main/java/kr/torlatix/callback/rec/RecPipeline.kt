package kr.torlatix.callback.rec

import android.content.Context

/** 처리 파이프라인: [STT] → [요약] → RecDb 저장 → 의무기록 보관. */
object RecPipeline {

    /** 단건 처리. 성공 true, 실패 false(에러는 DB 상태로도 기록). */
    fun processOne(ctx: Context, callId: Long, progress: ProgressSink? = null): Boolean {
        val db = RecDb.get(ctx)
        // A missing file path returns false without recording an error.
        val localUri = db.callFilePath(callId) ?: return false
        // Declared outside the try so step 4 can read it. The catch always returns, so it is
        // assigned by then.
        val stt: SttResult
        try {
            // 1) STT
            stt = RecEngines.stt.transcribe(ctx, localUri, progress)
            val transcript = stt.text
            if (transcript.isBlank()) { db.setError(callId, "인식된 음성이 없습니다 (무음·손상 가능)"); return false }
            val segText = stt.segments.takeIf { it.isNotEmpty() }?.joinToString("\n") { "${it.startMs}\t${it.endMs}\t${it.text}" }
            // 2) 요약 — 최선 노력. 미설치·실패면 요약 없이 저장.
            var summary = ""
            var category: String? = null
            var sumLine: String? = null
            var topic: String? = null
            if (RecEngines.summary.installed) {
                // A summarizer or parse failure is swallowed. Whatever was assigned before the
                // throw is still saved.
                runCatching {
                    summary = RecEngines.summary.summarize(ctx, transcript, progress)
                    category = RecParse.category(summary)
                    sumLine = RecParse.summaryLine(summary)
                    topic = RecParse.topic(summary)
                }
            }
            // The result is stored before setWork and insertAction. An exception in those still
            // reaches the catch and sets an error.
            db.updateResult(callId, transcript, summary, sumLine, null,
                category, topic, null,
                0L, segText)
            // 개인 카테고리면 '업무'에서 제외
            if (category?.let { RecConfig.isPersonalCategory(it) } == true) db.setWork(callId, false)
            // 3) 행동 항목 → 할 일 저장
            if (summary.isNotBlank()) for (a in RecParse.actions(summary)) db.insertAction(callId, a.kind, a.title, a.dueAt)
        } catch (e: Exception) {
            db.setError(callId, e.message ?: "처리 오류"); return false
        }
        // 4) 의무기록 보관 — 실패해도 처리 결과는 유지한다.
        runCatching { RecArchive.archiveOne(ctx, callId, stt.pcm, stt.sampleCount) }
        return true
    }

    /** PENDING 전체를 순차 처리(일괄 실행). max 제한 지원. */
    fun processPending(ctx: Context, max: Int = Int.MAX_VALUE): Int {
        // One failed call does not stop the batch. The returned count is the successes only.
        val ids = RecDb.get(ctx).pendingIds().take(max)
        var done = 0
        for (id in ids) if (processOne(ctx, id)) done++
        return done
    }
}
