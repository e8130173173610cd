package kr.torlatix.callback

import android.content.Context

/** 자주 쓰는 링크: 전역 "붙이기" 토글 + 개별 링크를 본문 끝 블록으로 부착. */
object MyLinks {
    private const val ATTACH = "mylinks_attach"

    /**
     * Off until the user turns it on.
     */
    fun attachEnabled(ctx: Context) = Store.b(ctx, ATTACH, false)
    fun setAttachEnabled(ctx: Context, v: Boolean) = Store.setB(ctx, ATTACH, v)

    /**
     * Counts incomplete links too, so a non-empty list can still yield an empty blockText.
     */
    fun isEmpty(ctx: Context) = Db.myLinks(ctx).isEmpty()

    /** 본문 끝에 덧붙일 링크 블록: "이름: URL" 줄들 (이름과 URL 모두 있는 것만). */
    fun blockText(ctx: Context): String =
        Db.myLinks(ctx).filter { it.label.isNotBlank() && it.url.isNotBlank() }
            .joinToString("\n") { "${it.label}: ${it.url}" }
}
