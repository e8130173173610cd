package kr.torlatix.callback

import android.content.Context

/**
 * 통화 이벤트를 처리해 자동 발송을 수행한다.
 *  - 조건 필터: 제외, 발송 요일/시간, 중복, 사용 여부
 *  - 확인 후 발송, 발송 결과 알림
 */
object Engine {

    /** 전화 이벤트(실패/부재/수신거부/발신/수신) 처리. */
    fun handleCall(ctx: Context, eventKey: String, phone: String, durationSec: Int) {
        val cfg = Db.getEvent(ctx, eventKey)
        if (!cfg.enabled) return
        val label = eventLabel(ctx, eventKey) + " · " + phone
        val body = effectiveBody(cfg)

        val gate = gateReason(ctx, cfg, eventKey, phone, body)
        // A non-zero gate is a string resource id. Returning here skips deliver, so a blocked
        // attempt neither logs history nor starts the dedup window.
        if (gate != 0) { if (cfg.notifyAfter) Notif.result(ctx, label, ctx.getString(gate)); return }

        val status = deliver(ctx, eventKey, cfg, phone, body, label)
        if (cfg.notifyAfter && status != null) Notif.result(ctx, label, status)
    }

    /** 수신(문자) 자동답장: 전화걸기 없음. 키워드/제외/요일/중복 후 문자/MMS 발송. */
    fun handleSmsReply(ctx: Context, phone: String, smsBody: String) {
        val cfg = Db.getEvent(ctx, "sms_reply")
        if (!cfg.enabled) return
        if (!UsageManager.isActive(ctx)) return        // 사용 안 함 → 자동 발송 안 함
        // The opt-out check runs before the keyword filter, so a reply like STOP is always
        // excluded and never answered, whatever keywords are set.
        if (cfg.rejectKeyword && isOptOut(ctx, smsBody)) { addExclude(ctx, phone); return }
        // 수신문자 키워드 필터
        val kw = cfg.keywords.map { it.trim() }.filter { it.isNotEmpty() }
        // With no keywords set, every incoming message qualifies. Otherwise one case-sensitive
        // substring match is enough.
        if (kw.isNotEmpty() && kw.none { smsBody.contains(it) }) return
        // 제외/요일시간/중복 확인 (수신문자 버킷)
        if (Blocklist.isExcluded(ctx, phone) ||
            !Schedule.allowed(cfg.banDays, cfg.banStart, cfg.banEnd) ||
            Db.recentlySent(ctx, "sms_reply", phone, cfg.dedupSecs())) return
        val label = eventLabel(ctx, "sms_reply") + " · " + phone
        val status = deliver(ctx, "sms_reply", cfg, phone, effectiveBody(cfg), label)
        if (cfg.notifyAfter && status != null) Notif.result(ctx, label, status)
    }

    /** 수신차단 번호에 문자 발송 — 사용 여부와 중복만 확인한다. */
    fun blockMessage(ctx: Context, phone: String) {
        val cfg = Db.getEvent(ctx, "blocked")
        if (!cfg.enabled) return
        if (!UsageManager.isActive(ctx)) return        // 사용 안 함 → 자동 발송 안 함
        // Blocked callers skip the exclusion and schedule checks and are only limited by usage and
        // dedup.
        if (Db.recentlySent(ctx, "blocked", phone, cfg.dedupSecs())) return   // 이미 응대 → 생략
        val label = eventLabel(ctx, "blocked") + " · " + phone
        val status = deliver(ctx, "blocked", cfg, phone, effectiveBody(cfg), label)
        if (cfg.notifyAfter && status != null) Notif.result(ctx, label, status)
    }

    /**
     * 전송 시도 전 차단 조건(사용/빈 본문/제외/요일시간/중복). 미충족이면 사유 문자열 id, 통과면 0.
     */
    private fun gateReason(
        ctx: Context,
        cfg: EventConfig,
        eventKey: String,
        phone: String,
        body: String,
    ): Int = when {
        !UsageManager.isActive(ctx) -> R.string.no_send_usage
        // An empty body still passes when the image method has at least one image to send.
        body.isBlank() && !(cfg.sendMethod == "image" && cfg.imageUris.isNotEmpty()) ->
            R.string.no_send_empty
        Blocklist.isExcluded(ctx, phone) -> R.string.no_send_excluded
        !Schedule.allowed(cfg.banDays, cfg.banStart, cfg.banEnd) -> R.string.no_send_banned
        Db.recentlySent(ctx, eventKey, phone, cfg.dedupSecs()) -> R.string.no_send_dedup
        else -> 0
    }

    /** 일치하는 변형이 있고 그 본문이 비어 있지 않으면 그 본문, 없으면 기본 본문. */
    private fun effectiveBody(cfg: EventConfig): String =
        Variants.match(cfg.variants)?.body?.takeIf { it.isNotBlank() } ?: cfg.body

    /**
     * 발송 수단에 따라 전송(중복 기록 포함). 반환: null=성공/진행중, 그 외 사용자 메시지.
     */
    private fun deliver(
        ctx: Context,
        bucket: String,
        cfg: EventConfig,
        phone: String,
        msg0: String,
        label: String,
    ): String? {
        // 중복 기록 + 발송 로그
        Db.markSent(ctx, bucket, phone)
        // Sending is marked before the attempt. A failed or assisted send therefore still counts
        // toward dedup and history.
        History.log(ctx, bucket, phone)

        val isMms = cfg.sendMethod == "image"
        // 명함 문구는 단문에만 붙이고, MMS는 명함을 이미지로 붙인다.
        val msg = if (isMms) msg0 else Namecard.bodyWith(ctx, msg0, cfg.attachCard)
        val images = if (isMms) Namecard.imagesWith(ctx, cfg.imageUris, cfg.attachCard) else emptyList()

        return when {
            cfg.confirmBefore -> {   // 확인 후 발송: 본문/이미지를 입력란에 채워 사용자가 최종 확인
                if (isMms && images.isNotEmpty()) Sender.assistedMms(ctx, phone, msg0, images)
                else Sender.assisted(ctx, phone, msg)
                // The assisted path always returns a status, because the final send is left to the
                // user.
                ctx.getString(R.string.send_assisted)
            }
            isMms && images.isNotEmpty() -> {     // MMS 결과 알림 여부는 Sender.mms에 넘긴다
                Sender.mms(ctx, phone, msg0, images, cfg.notifyAfter, cfg.title, cfg.textPosition)
                null
            }
            else -> if (Sender.sendText(ctx, phone, msg, label, cfg.notifyAfter)) null
                    else { Sender.assisted(ctx, phone, msg); ctx.getString(R.string.send_fail_assisted) }
        }
    }

    /**
     * Unknown keys fall back to the app name.
     */
    private fun eventLabel(ctx: Context, key: String): String = ctx.getString(
        when (key) {
            "failed" -> R.string.nav_failed
            "missed" -> R.string.nav_missed
            "blocked" -> R.string.nav_blocked
            "after_out" -> R.string.nav_after_out
            "sms_reply" -> R.string.nav_sms_reply
            "after_recv" -> R.string.nav_after_recv
            else -> R.string.app_name
        }
    )

    /** 수신거부 키워드 판정: 설정 키워드/수신거부/STOP. */
    private fun isOptOut(ctx: Context, body: String): Boolean {
        val t = body.trim()
        if (t.isEmpty()) return false
        val kw = ctx.getString(R.string.optout_keyword)
        // This is a whole-message match after trimming, not a substring check. The configured
        // keyword and STOP ignore case.
        return t.equals(kw, ignoreCase = true) || t == "수신거부" || t.equals("STOP", true)
    }

    /** 전화번호를 수신거부 목록에 추가(중복 불가). */
    private fun addExclude(ctx: Context, phone: String) {
        val cur = Db.excludes(ctx).toMutableList()
        // Numbers are compared by digits only, so differently formatted copies of the same number
        // are not added twice.
        if (cur.none { Db.onlyDigits(it.value) == Db.onlyDigits(phone) }) {
            cur.add(ExcludeEntry(phone, ctx.getString(R.string.optout_keyword)))
            Db.setExcludes(ctx, cur)
        }
    }
}
