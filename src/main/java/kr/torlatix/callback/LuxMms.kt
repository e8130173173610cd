/*
 * Sends an MMS by building a SendReq PDU, writing it to a file in the cache directory and handing
 * a content URI for that file to SmsManager.sendMultimediaMessage. send calls buildPdu, which
 * fills the sender, recipients, subject and headers and adds text and JPEG image parts through
 * addText and addImage; the summed part sizes become the message size. The file name must be
 * served by the authority formed from the package name plus ".mms.MmsFileProvider". The outcome
 * arrives later as an ACTION_SENT broadcast to LuxMmsResultReceiver, carrying the label as an
 * extra.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.SendReq

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Random


object LuxMms {
    const val ACTION_SENT = "kr.torlatix.callback.LUX_MMS_SENT"

    private fun smsManager(ctx: Context): SmsManager {
        return ctx.getSystemService(SmsManager::class.java)
    }

    /**
     * MMS 발송(텍스트/이미지 혼합 PDU 생성 후 sendMultimediaMessage)
     * @param to "숫자1 숫자2 숫자3" 형태(스페이스 구분)
     * @param subject 제목(없으면 빈 문자열)
     * @param text 본문
     * @param images 이미지 비트맵 목록(첨부 순서대로 PART에 추가)
     */
    fun send(
        ctx: Context,
        to: String,
        subject: String,
        text: String,
        images: List<Bitmap>,
        label: String,
        textBottom: Boolean = false
    ): Boolean {
        // PDU 생성 실패 시엔 false 반환
        val pdu = try {
            // Both a throw during building and a null from buildPdu make send return false before
            // any file is written.
            buildPdu(ctx = ctx, to = to, subject = subject, text = text, images = images, textBottom = textBottom)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } ?: return false

        // PDU 파일 생성 → content uri
        val name = "send.${Math.abs(Random().nextLong())}.dat"
        // true only means the request was handed to SmsManager; the real result comes back through
        // the sent PendingIntent.
        return try {
            // The PDU is written to the cache directory first, because the URI built next points
            // at this file name.
            FileOutputStream(File(ctx.cacheDir, name)).use { it.write(pdu) }
            val uri = Uri.Builder()
                .scheme("content")
                .authority("${ctx.packageName}.mms.MmsFileProvider")
                .path(name)
                .build()
            smsManager(ctx).sendMultimediaMessage(
                ctx,
                uri,
                null,
                null,
                sentIntent(ctx, label)
            )
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    private fun sentIntent(ctx: Context, label: String): PendingIntent {
        val i = Intent(ctx, LuxMmsResultReceiver::class.java).setAction(ACTION_SENT).putExtra("label", label)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code is the label's hash masked to 16 bits, so sends with the same label
        // share one PendingIntent and FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getBroadcast(ctx, label.hashCode() and 0xffff, i, flags)
    }

    private fun buildPdu(
        ctx: Context,
        to: String,
        subject: String,
        text: String,
        images: List<Bitmap>,
        textBottom: Boolean
    ): ByteArray? {
        val req = SendReq()

        // from: 기기 번호(알 수 있을 때만)
        val line1 = line1Number(ctx)
        if (!line1.isNullOrBlank()) {
            req.setFrom(EncodedStringValue(line1))
        }

        // 수신자들
        val recipients = to.trim().split(" ").filter { it.isNotBlank() }.toTypedArray()
        // If encodeStrings returns null, no To header is set.
        EncodedStringValue.encodeStrings(recipients)?.let { req.setTo(it) }

        // 제목 (비어있지 않을 때만)
        if (subject.isNotBlank()) {
            req.setSubject(EncodedStringValue(subject))
        }

        // Body parts
        val body = PduBody()
        var msgSize = 0
        // textBottom puts the text part before or after the images; an empty text adds no text
        // part either way.
        if (!textBottom && text.isNotEmpty()) {
            msgSize += addText(body, text)
        }
        images.forEachIndexed { i, bmp -> msgSize += addImage(body, bmp, i) }
        if (textBottom && text.isNotEmpty()) {
            msgSize += addText(body, text)
        }

        req.setBody(body)
        // The size is the sum of raw part data lengths, e.g. 100 bytes of text plus a 20000-byte
        // JPEG gives 20100, not the size of the encoded PDU.
        req.setMessageSize(msgSize.toLong())
        req.setMessageClass("personal".toByteArray(Charsets.UTF_8))
        // Expiry is in seconds: 7 × 24 × 60 × 60 = 604800.
        req.setExpiry(7L * 24 * 60 * 60) // 7일

        req.setDeliveryReport(PduHeaders.VALUE_NO)
        req.setReadReport(PduHeaders.VALUE_NO)

        return PduComposer(ctx, req).make()
    }

    private fun addText(body: PduBody, text: String): Int {
        if (text.isEmpty()) return 0
        val part = PduPart()
        part.setCharset(CharacterSets.UTF_8)
        part.setContentType("text/plain".toByteArray(Charsets.UTF_8))
        // buildPdu adds at most one text part, so the fixed location and content id do not clash.
        part.setContentLocation("text_0.txt".toByteArray(Charsets.UTF_8))
        part.setContentId("text_0".toByteArray(Charsets.UTF_8))
        part.setData(text.toByteArray(Charsets.UTF_8))
        body.addPart(part)
        // Returns the UTF-8 byte count, not the character count; each Korean syllable, for
        // example, takes three bytes.
        return part.getData()?.size ?: 0
    }

    /** Each image part gets its own name, content id and location, numbered by [index]. */
    private fun addImage(body: PduBody, bmp: Bitmap, index: Int): Int {
        return try {
            val part = PduPart()
            part.setName("attachimage$index".toByteArray(Charsets.UTF_8))
            part.setContentId("image$index".toByteArray(Charsets.UTF_8))
            part.setContentLocation("image$index.jpg".toByteArray(Charsets.UTF_8))
            part.setContentType("image/jpeg".toByteArray(Charsets.UTF_8))
            val baos = ByteArrayOutputStream()
            // JPEG at quality 50; the compressed byte length, not the bitmap's pixel size, is what
            // counts toward the message size.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos)
            part.setData(baos.toByteArray())
            baos.close()
            body.addPart(part)
            part.getData()?.size ?: 0
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
    }

    private fun line1Number(ctx: Context): String? {
        try {
            val perm1 = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_NUMBERS)
            val perm2 = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
            // The number is read if either permission is granted; null comes back only when both
            // are missing.
            if (perm1 != PackageManager.PERMISSION_GRANTED && perm2 != PackageManager.PERMISSION_GRANTED) return null
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            // A null or blank result makes buildPdu leave the From header unset.
            return tm.line1Number
        } catch (t: Throwable) {
            return null
        }
    }
}
