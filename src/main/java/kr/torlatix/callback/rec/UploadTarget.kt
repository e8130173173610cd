package kr.torlatix.callback.rec

import android.content.Context
import java.io.File

/** 자동 업로드 저장소 공통 인터페이스. 비밀번호 등은 CredentialVault 로 복호화해 생성에 전달. */
interface UploadTarget {
    /** 연결·쓰기 테스트. null 이면 성공, 아니면 실패 사유. */
    fun test(): String?
    /** 로컬 파일(uri)을 원격 경로(remoteName)로 업로드. null=성공, 아니면 실패 사유. */
    fun upload(ctx: Context, sourceUri: String, remoteName: String): String?

    companion object {
        fun of(ctx: Context, t: StorageTarget): UploadTarget? {
            val secret = CredentialVault.decrypt(ctx, t.secretCipher)
            return when (t.type) {
                "webdav" -> WebDavTarget(t, secret)
                "ftp" -> FtpTarget(t, secret)
                "sftp" -> SftpTarget(t, secret, File(ctx.filesDir, "sftp_known_hosts"))
                else -> null
            }
        }
    }
}
