package kr.torlatix.callback.rec

import android.content.Context

/**
 * 처리 부하 모드 — 코어·스레드 수를 단계별로 관리.
 *
 *  - 0 낮음: 2스레드 + throttle
 *  - 1 균형(기본): 코어의 절반(3~4스레드)
 *  - 2 빠름: 코어 대부분(4~8스레드), throttle 없음
 */
object RecTuning {

    const val KEY = "proc_load"

    fun level(ctx: Context): Int =
        RecDb.get(ctx).getSetting(KEY)?.toIntOrNull()?.coerceIn(0, 2) ?: 1

    fun setLevel(ctx: Context, level: Int) {
        RecDb.get(ctx).setSetting(KEY, level.coerceIn(0, 2).toString())
    }

    fun label(level: Int): String = when (level) {
        0 -> ""
        2 -> ""
        else -> ""
    }

    /** 현재 모드에서 사용할 (스레드 수, throttle). */
    fun threadsAndThrottle(ctx: Context): Pair<Int, Int> {
        val cores = Runtime.getRuntime().availableProcessors()
        return when (level(ctx)) {
            0 -> Pair(2, 25)
            2 -> Pair(cores.coerceIn(4, 8), 0)
            else -> Pair((cores / 2).coerceIn(3, 4), 8)
        }
    }
}
