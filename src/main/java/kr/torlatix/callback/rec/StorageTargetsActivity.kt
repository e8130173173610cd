/*
 * Shows the upload storage targets from RecDb, one text view each, and rebuilds the list on every
 * resume and after each change. Tapping a webdav, sftp or ftp target opens the edit dialog, and a
 * long press offers a toggle or a delete. The add button opens an empty dialog, and the backup
 * button queues everything through RecUpload.enqueueAll on a background thread. The dialog's local
 * target function builds a StorageTarget from the current fields, both for saving and for the
 * connection test, which also runs off the main thread.
 */
package kr.torlatix.callback.rec

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kr.torlatix.callback.databinding.ActivityStorageTargetsBinding
import kr.torlatix.callback.databinding.DialogStorageEditBinding

/** 업로드 저장소(WebDAV/SFTP/FTP) 목록 · 추가/편집 · 연결 테스트 · 켜기/끄기 · 삭제 · 전체 백업. */
class StorageTargetsActivity : AppCompatActivity() {

    private lateinit var b: ActivityStorageTargetsBinding
    private val db by lazy { RecDb.get(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityStorageTargetsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.stAdd.setOnClickListener { edit(null) }
        b.stBackup.setOnClickListener {
            Thread {
                val n = RecUpload.enqueueAll(this)
                runOnUiThread {
                    Toast.makeText(this, if (n > 0) "${n}건 백업 예약됨" else "사용 중인 저장소가 없습니다",
                        Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        b.stList.removeAllViews()
        for (t in db.storageTargets()) {
            // A null lastStatus shows nothing, an empty string means the last upload succeeded,
            // and any other text is shown as the latest error.
            val status = when {
                t.lastStatus == null -> ""
                t.lastStatus.isEmpty() -> "\n최근 업로드 성공 ${t.lastAt ?: ""}"
                else -> "\n최근 오류: ${t.lastStatus}"
            }
            b.stList.addView(TextView(this).apply {
                text = "${t.label} · ${t.type}\n${if (t.enabled) "사용 중" else "꺼짐"}$status"
                setPadding(24, 24, 24, 24)
                // Targets of any other type get no edit dialog and can only be toggled or deleted.
                if (t.type in TYPES) setOnClickListener { edit(t) }
                setOnLongClickListener { manage(t); true }
            })
        }
    }

    /** 길게 누르기: 켜기/끄기, 삭제(로컬 저장은 삭제되지 않음). */
    private fun manage(t: StorageTarget) {
        AlertDialog.Builder(this).setTitle(t.label)
            .setItems(arrayOf(if (t.enabled) "끄기" else "켜기", "삭제")) { _, which ->
                if (which == 0) db.setStorageEnabled(t.id, !t.enabled) else db.deleteStorageTarget(t.id)
                render()
            }.show()
    }

    private fun edit(old: StorageTarget?) {
        val d = DialogStorageEditBinding.inflate(layoutInflater)
        d.dType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, TYPES)
        if (old != null) {
            // A stored type missing from TYPES selects the first entry, webdav, instead of index
            // -1.
            d.dType.setSelection(TYPES.indexOf(old.type).coerceAtLeast(0))
            d.dLabel.setText(old.label); d.dHost.setText(old.host); d.dPath.setText(old.basePath)
            // A port of 0 is shown blank; when saving, a blank or non-numeric port becomes 0
            // again. The password field is never filled in.
            d.dPort.setText(if (old.port > 0) old.port.toString() else ""); d.dUser.setText(old.username)
        }
        // 비밀번호를 비워 두면 저장된 암호문을 그대로 쓴다.
        fun target(): StorageTarget {
            val pass = d.dPass.text.toString()
            // A new target gets id 0 and starts enabled; an edited one keeps its id and enabled
            // state.
            return StorageTarget(
                old?.id ?: 0L, TYPES[d.dType.selectedItemPosition], d.dLabel.text.toString().trim(),
                old?.enabled ?: true, d.dHost.text.toString().trim(), d.dPort.text.toString().toIntOrNull() ?: 0,
                d.dPath.text.toString().trim(), d.dUser.text.toString().trim(),
                if (pass.isBlank()) old?.secretCipher else CredentialVault.encrypt(this, pass), null, null, null
            )
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(if (old == null) "저장소 추가" else "저장소 편집")
            .setView(d.root)
            .setPositiveButton("저장") { _, _ -> db.upsertStorageTarget(target()); render() }
            .setNeutralButton("연결 테스트", null)
            .setNegativeButton("취소", null)
            .show()
        // show() 뒤에 달아야 눌러도 대화상자가 닫히지 않는다.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // The fields are read on the UI thread before the thread starts, so the test uses a
            // snapshot of what was typed.
            val t = target()
            d.dResult.text = "연결 확인 중…"
            Thread {
                // A null result is reported as success. If any step throws, the exception message,
                // or "연결 실패" when there is none, becomes the failure text.
                val err = runCatching { UploadTarget.of(this, t)?.test() }.getOrElse { it.message ?: "연결 실패" }
                runOnUiThread { d.dResult.text = if (err == null) "연결 성공" else "실패: $err" }
            }.start()
        }
    }

    companion object {
        private val TYPES = arrayOf("webdav", "sftp", "ftp")
    }
}
