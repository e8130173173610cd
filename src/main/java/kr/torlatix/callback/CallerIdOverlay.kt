/*
 * Shows a short-lived banner over other apps for an incoming or blocked call. show checks the
 * overlay permission, then on the main thread removes any banner still up, builds a rounded card
 * with a label, the title and an optional subtitle, attaches it through the WindowManager and
 * schedules its removal after six seconds. The single current field tracks the banner on screen,
 * so a newer call replaces the older banner. Any failure while building or adding is ignored.
 */
package kr.torlatix.callback

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/** 전화 온 것을 다른 앱 위에 표시하는 전역 오버레이(SYSTEM_ALERT_WINDOW).
 *  기존 오버레이를 제거하고 새로 띄운 뒤 6초 후 자동 제거. 권한 없으면 조용히 생략. */
object CallerIdOverlay {

    /**
     * Only read and written inside main-looper posts, so show and the delayed removal never touch
     * it at the same time.
     */
    private var current: View? = null

    fun show(ctx: Context, title: String, sub: String, isBlocked: Boolean, vibrate: Boolean) {
        // Without overlay permission nothing is posted, so the device does not vibrate either.
        if (!Settings.canDrawOverlays(ctx)) return
        // The view work and every access to current run on the main thread, so show may be called
        // from any thread.
        Handler(Looper.getMainLooper()).post {
            try {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Clears the previous banner first so only one tracked banner is shown at a time.
                removeCurrent(wm)
                // 화면 상단의 얇은 배너
                val box = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 36, 48, 36)
                    background = GradientDrawable().apply {
                        cornerRadius = 28f
                        setColor(Color.parseColor(if (isBlocked) "#DC2626" else "#0E8A7E"))
                    }
                }
                box.addView(TextView(ctx).apply {
                    text = ctx.getString(if (isBlocked) R.string.overlay_blocked else R.string.overlay_incoming)
                    setTextColor(Color.WHITE); textSize = 13f
                })
                box.addView(TextView(ctx).apply {
                    text = title; setTextColor(Color.WHITE); textSize = 20f
                    setTypeface(typeface, Typeface.BOLD)
                })
                // When the subtitle equals the title, the third line is skipped so the same text
                // is not shown twice.
                if (sub != title) {
                    box.addView(TextView(ctx).apply {
                        text = sub; setTextColor(Color.parseColor("#E7F6F3")); textSize = 13f
                    })
                }
                // Not focusable and not touch-modal, so key input and touches outside the banner
                // still reach the app underneath; y pushes the banner 120 px below the top edge.
                val lp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    android.graphics.PixelFormat.TRANSLUCENT
                ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 120 }
                wm.addView(box, lp)
                current = box
                if (vibrate) (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                    ?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                Handler(Looper.getMainLooper()).postDelayed({
                    // If a newer call has replaced this banner, current points to the newer box,
                    // so only this box is removed and the newer one stays tracked; an error from
                    // removing an already detached box is ignored.
                    if (current === box) removeCurrent(wm) else try { wm.removeView(box) } catch (_: Exception) {}
                }, 6000)
            } catch (_: Exception) { /* 표시 실패는 무시 */ }
        }
    }

    /**
     * current is cleared even when removeView throws.
     */
    private fun removeCurrent(wm: WindowManager) {
        current?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        current = null
    }
}
