package kr.torlatix.callback

import android.content.Context

/** 앱이 호출하는 서버 주소(기본값: 원래 주소). 실행·테스트는 대체 서버(127.0.0.1)로 바꾼다. */
object Endpoints {
    fun callback(ctx: Context) = base(ctx, "url_callback", "https://callback.example")
    fun nominatim(ctx: Context) = base(ctx, "url_nominatim", "https://nominatim.openstreetmap.org")
    fun biopage(ctx: Context) = base(ctx, "url_biopage", "https://biopage.example")
    fun drive(ctx: Context) = base(ctx, "url_drive", "https://www.googleapis.com")
    fun models(ctx: Context) = base(ctx, "url_models", "https://huggingface.co")

    private fun base(ctx: Context, key: String, def: String) = Store.s(ctx, key, def).trimEnd('/')
}
