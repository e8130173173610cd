package kr.torlatix.callback

import android.content.Context

/** 명함: SMS 문구와 MMS 이미지. */
object Namecard {
    /**
     * Trimmed so whitespace-only text counts as unset for hasSms.
     */
    fun smsText(ctx: Context) = Store.s(ctx, "card_sms_text").trim()
    fun mmsImage(ctx: Context) = Store.s(ctx, "card_mms_image").trim()

    fun setSmsText(ctx: Context, v: String) = Store.setS(ctx, "card_sms_text", v)
    fun setMmsImage(ctx: Context, v: String) = Store.setS(ctx, "card_mms_image", v)

    fun hasSms(ctx: Context) = smsText(ctx).isNotEmpty()
    fun hasMms(ctx: Context) = mmsImage(ctx).isNotEmpty()

    /** 공통 맺음말 (메시지 꼬리). */
    fun footer(ctx: Context) = Store.s(ctx, "msg_footer").trim()

    /** 명함+링크를 붙이고, 끝에 공통 맺음말을 꼬리로. */
    fun bodyWith(ctx: Context, body: String, attach: Boolean): String {
        var out = body
        if (attach && hasSms(ctx)) {
            val card = smsText(ctx)
            // The card follows a blank line, while links and footer use a single newline. A blank
            // body is replaced rather than padded.
            out = if (out.isBlank()) card else out + "\n\n" + card
        }
        // Links follow the global toggle, independent of attach.
        if (MyLinks.attachEnabled(ctx)) {
            val block = MyLinks.blockText(ctx)
            if (block.isNotEmpty()) out = if (out.isBlank()) block else out + "\n" + block
        }
        // The footer is added whenever set, even with attach off.
        val foot = footer(ctx)
        if (foot.isNotEmpty()) out = if (out.isBlank()) foot else out + "\n" + foot
        return out
    }

    /** 명함 이미지를 첨부 목록 끝에 더한다 (중복 제거, 최대 5장). */
    fun imagesWith(ctx: Context, images: List<String>, attach: Boolean): List<String> {
        if (attach && hasMms(ctx)) {
            val card = mmsImage(ctx)
            // Moves the card to the end. Example: [a, card, b] → [a, b, card]. It survives take(5)
            // only when at most 4 other images remain.
            return images.filter { it != card }.plus(card).take(5)
        }
        return images.take(5)
    }

    /** 명함 이미지가 붙을 때 사용자 첨부 가능 한도 (명함 1자리 빼고 4장). */
    fun userImageMax(ctx: Context, attach: Boolean): Int =
        if (attach && hasMms(ctx)) 4 else 5
}
