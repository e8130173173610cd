/*
 * Sends SMS and MMS messages either directly through SmsManager, when SEND_SMS is granted, or by
 * opening a messaging app with the content pre-filled. sendText routes long text to MMS when
 * Store.b for "longToMms" is true, and otherwise to autoSms. mms and mmsDiagnosticAsync decode up
 * to five images, write the notify flag and the dispatch time to storage, and then call
 * LuxMms.send. When mms fails, it falls back to assistedMms. The diagnostic variant reports
 * exactly one string to its callback, taken from whichever comes first: the send result, an
 * immediate failure or a 35-second timeout.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

object Sender {
    /**
     * Returns null instead of throwing if the system service lookup fails, so callers treat that
     * case as "cannot send".
     */
    private fun sms(ctx: Context): SmsManager? = try { ctx.getSystemService(SmsManager::class.java) } catch (e: Exception) { null }
    private fun hasSendSms(ctx: Context) = ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    /**
     * The threshold is strict: a message whose Ui.msgBytes count is 91 is long, and one at exactly
     * 90 is not.
     */
    fun isLong(msg: String) = Ui.msgBytes(msg) > 90

    fun autoSms(ctx: Context, to: String, msg: String, label: String = "", notify: Boolean = false): Boolean {
        // A blank body is accepted here because only an empty one is rejected. In sendTextAsMms, a
        // blank body is refused.
        if (to.isBlank() || msg.isEmpty()) return false
        if (!hasSendSms(ctx)) return false
        val m = sms(ctx) ?: return false
        return try {
            // divideMessage splits text that does not fit in one SMS, and its part count selects
            // the multipart or single send below.
            val parts = m.divideMessage(msg)
            // A status intent is built only when notify is set, so silent sends carry no sent
            // callback.
            val sent: PendingIntent? = if (notify) sentIntent(ctx, label) else null
            if (parts.size > 1) {
                // 각 파트마다 같은 상태 인텐트를 붙인다.
                m.sendMultipartTextMessage(to, null, parts, sent?.let { pi -> ArrayList<PendingIntent>().apply { repeat(parts.size) { add(pi) } } }, null)
            } else {
                // Returning true means only that the request was handed to SmsManager without an
                // exception, not that it was delivered.
                m.sendTextMessage(to, null, msg, sent, null)
            }
            true
        } catch (e: Exception) { false }
    }

    fun sendTextAsMms(ctx: Context, to: String, text: String, subject: String): Boolean {
        if (to.isBlank() || text.isBlank()) return false
        // MMS is attempted only with SEND_SMS permission. Any refusal falls back to plain SMS,
        // with the default label and no notification.
        if (hasSendSms(ctx) && LuxMms.send(ctx, to, subject, text, emptyList(), ctx.getString(R.string.send_mms_label))) {
            return true
        }
        return autoSms(ctx, to, text)
    }

    fun sendText(ctx: Context, to: String, msg: String, label: String = "", notify: Boolean = false): Boolean =
        if (Store.b(ctx, "longToMms", false) && isLong(msg)) {
            // The app name is used as the MMS subject, and label and notify are not passed on to
            // the MMS path.
            sendTextAsMms(ctx, to, msg, ctx.getString(R.string.app_name))
        } else autoSms(ctx, to, msg, label, notify)

    // 명시적 컴포넌트로 보내는 불변 PendingIntent; 요청 코드는 라벨과 시각으로 구분한다.
    private fun sentIntent(ctx: Context, label: String): PendingIntent {
        val i = Intent(ctx, SmsSentReceiver::class.java)
            .setAction(SmsSentReceiver.ACTION)
            .putExtra("label", label)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The first term lies in 0–65535 and the second in 0–999. For example, a masked hash of
        // 100 sent at a millisecond value ending in 250 gives a request code of 350.
        val rc = ((label.hashCode() and 0xFFFF) + (System.currentTimeMillis() % 1000).toInt())
        // With FLAG_UPDATE_CURRENT, a later call that yields the same request code for the same
        // intent replaces the label extra on the existing PendingIntent.
        return PendingIntent.getBroadcast(ctx, rc, i, flags)
    }

    fun assisted(ctx: Context, to: String, msg: String) {
        // Any failure to start a composer, such as no app handling smsto:, is swallowed, so this
        // method gives no result.
        try { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$to")).apply { putExtra("sms_body", msg); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } catch (e: Exception) {}
    }

    const val KEY_MMS_AT = "mms_dispatch_at"
    const val KEY_MMS_NOTIFY = "mms_notify_pending"

    fun mms(ctx: Context, to: String, msg: String, imageUris: List<String>, notify: Boolean = false, subject: String = "", textPosition: String = "top"): Boolean {
        if (to.isBlank()) return false
        if (!hasSendSms(ctx)) {
            mmsFallback(ctx, notify, ctx.getString(R.string.mms_fail_perm))
            assistedMms(ctx, to, msg, imageUris)
            return false
        }
        // Only the first five URIs are considered, and any that fail to decode are dropped without
        // a trace.
        val bitmaps = imageUris.take(5).mapNotNull { try { decodeScaledBitmap(ctx, Uri.parse(it)) } catch (e: Throwable) { null } }
        if (bitmaps.isEmpty()) {
            mmsFallback(ctx, notify, ctx.getString(R.string.mms_fail_decode))
            assistedMms(ctx, to, msg, imageUris)
            return false
        }
        // The flag and the timestamp are written before LuxMms.send is called, under the keys
        // declared above.
        Store.setB(ctx, KEY_MMS_NOTIFY, notify)
        Store.sp(ctx).edit().putLong(KEY_MMS_AT, System.currentTimeMillis()).apply()
        val label = ctx.getString(R.string.send_mms_label)
        return if (LuxMms.send(ctx, to, subject, msg, bitmaps, label, textPosition == "bottom")) {
            // The count appended is the number of images that decoded, which can be fewer than the
            // URIs supplied.
            if (notify) Notif.result(ctx, label, ctx.getString(R.string.send_mms_requested) + " · " + bitmaps.size)
            true
        } else {
            mmsFallback(ctx, notify, "PDU/발송 실패")
            assistedMms(ctx, to, msg, imageUris)
            false
        }
    }

    /**
     * This method only posts a notification when notify is set. Launching the assisted composer is
     * left to each caller.
     */
    private fun mmsFallback(ctx: Context, notify: Boolean, reason: String) {
        if (notify) {
            val label = ctx.getString(R.string.send_mms_label)
            Notif.result(ctx, label, ctx.getString(R.string.mms_fallback_reason, reason))
        }
    }

    /**
     * MMS 전송을 시도하고, 결과 코드(또는 35초 무응답)를 사람이 읽을 문자열로 cb에 돌려준다.
     */
    fun mmsDiagnosticAsync(ctx: Context, to: String, msg: String, imageUris: List<String>, subject: String = "", textPosition: String = "top", cb: (String) -> Unit) {
        if (to.isBlank()) { cb("번호 없음"); return }
        if (!hasSendSms(ctx)) { cb("✗ " + ctx.getString(R.string.mms_fail_perm)); return }
        val bitmaps = imageUris.take(5).mapNotNull {
            try { decodeScaledBitmap(ctx, Uri.parse(it)) } catch (e: Throwable) { null }
        }
        if (bitmaps.isEmpty()) {
            cb("✗ " + ctx.getString(R.string.mms_fail_decode) + "\n\n" + diagnoseImage(ctx, imageUris.firstOrNull()))
            return
        }
        Store.setB(ctx, KEY_MMS_NOTIFY, true)
        Store.sp(ctx).edit().putLong(KEY_MMS_AT, System.currentTimeMillis()).apply()
        val fired = AtomicBoolean(false)
        // The callback is installed before sending, so a result that arrives quickly still finds
        // it. The AtomicBoolean lets only the first of the three outcomes reach cb.
        LuxMmsResultReceiver.oneShot = { code ->
            if (fired.compareAndSet(false, true)) {
                cb(if (code == Activity.RESULT_OK)
                    "✓ MMS 실제 전송 성공 (${bitmaps.size}장)\n받는 번호에서 확인하세요."
                else
                    "✗ MMS 전송 실패 — 결과코드 $code\n시스템/통신사가 전송을 거부했습니다.")
            }
        }
        val sent = LuxMms.send(ctx, to, subject, msg, bitmaps, ctx.getString(R.string.send_mms_label), textPosition == "bottom")
        if (!sent) {
            // send() 자체가 예외로 실패(PDU 구성 등) — 아래를 기다리지 않고 즉시 판정
            if (fired.compareAndSet(false, true)) { LuxMmsResultReceiver.oneShot = null; cb("✗ PDU 구성/발송 실패(예외)") }
            return
        }
        // The timeout is posted on the main looper and fires 35000 ms later, unless a result or an
        // immediate failure has already claimed the flag.
        Handler(Looper.getMainLooper()).postDelayed({
            if (fired.compareAndSet(false, true)) {
                LuxMmsResultReceiver.oneShot = null
                cb("⚠ 전송 요청은 됐으나 35초간 결과 응답이 없습니다.\n시스템이 MMS 전송 결과를 돌려주지 않았습니다.")
            }
        }, 35000)
    }

    fun assistedMms(ctx: Context, to: String, msg: String, imageUris: List<String>) {
        val uris = imageUris.mapNotNull { try { Uri.parse(it) } catch (e: Throwable) { null } }
        if (uris.isEmpty()) { assisted(ctx, to, msg); return }
        try {
            // A single image uses ACTION_SEND with one stream, and several images use
            // ACTION_SEND_MULTIPLE with a list.
            val i = if (uris.size == 1) Intent(Intent.ACTION_SEND).apply {
                type = "image/*"; putExtra(Intent.EXTRA_STREAM, uris[0])
            } else Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/*"; putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // The clip mirrors every URI, so the read-permission grant added below reaches each
            // attachment and not just the first.
            val clip = ClipData.newUri(ctx.contentResolver, "image", uris[0])
            for (k in 1 until uris.size) clip.addItem(ClipData.Item(uris[k]))
            i.clipData = clip
            i.putExtra("address", to)
            i.putExtra("sms_body", msg)
            // The body is placed under both "sms_body" and EXTRA_TEXT, so the receiving app can
            // read whichever key it supports.
            i.putExtra(Intent.EXTRA_TEXT, msg)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(i)
        } catch (e: Exception) { assisted(ctx, to, msg) }
    }

    /** 긴 변이 1024px를 넘으면 디코드하면서 다운샘플한다 */
    private fun decodeScaledBitmap(ctx: Context, uri: Uri): Bitmap? {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        return ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false
            val ls = maxOf(info.size.width, info.size.height)
            // The image is scaled so that its long side becomes 1024 with the aspect ratio kept.
            // For example, 4000×3000 gives s = 0.256 and a target of 1024×768, and
            // coerceAtLeast(1) prevents a zero dimension.
            if (ls > 1024) {
                val s = 1024f / ls
                decoder.setTargetSize((info.size.width * s).toInt().coerceAtLeast(1), (info.size.height * s).toInt().coerceAtLeast(1))
            }
        }
    }

    /** 첨부 이미지 진단: 어디서 실패하는지 구분 */
    fun diagnoseImage(ctx: Context, uriStr: String?): String {
        // The checks run in order (parse, open stream, decode), and the method returns at the
        // first stage that fails, so the text names where the failure happened.
        if (uriStr == null) return "첨부된 이미지 없음"
        val uri = try { Uri.parse(uriStr) } catch (e: Throwable) { return "URI 파싱 실패: ${e.message}" }
        val type = try { ctx.contentResolver.getType(uri) ?: "?" } catch (e: Throwable) { "?" }
        try {
            val stream = ctx.contentResolver.openInputStream(uri)
                ?: return "파일 열기 실패: 스트림 null (형식=$type)"
            // The stream is opened only to prove it is readable and is closed immediately.
            stream.close()
        } catch (e: Throwable) {
            return "파일 열기 실패: ${e.javaClass.simpleName}\n${e.message ?: ""}\n(형식=$type)" +
                "\n→ 사진 접근 권한이 사라졌습니다. '이미지 모두 지우기' 후 사진을 다시 첨부하세요(앱 재설치 시 권한 회수됨)."
        }
        return try {
            val bmp = decodeScaledBitmap(ctx, uri)
            if (bmp == null) "디코드 결과 없음 (형식=$type)\n→ 다른 사진으로 시도해 보세요."
            else "디코드 정상 ${bmp.width}x${bmp.height} (형식=$type)\n→ 압축 단계 문제(드묾). 캡처해 알려주세요."
        } catch (e: Throwable) {
            "디코드 예외: ${e.javaClass.simpleName}\n${e.message ?: ""}\n(형식=$type)"
        }
    }
}
