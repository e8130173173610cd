package kr.torlatix.callback.rec

/**
 * 네이티브(.so)와의 JNI 경계를 한 곳으로 모은다.
 *
 *  - System.loadLibrary 가 호출되는 유일한 지점.
 *  - native fun 선언은 private. 외부는 ensureLoaded()/안전 래퍼만 쓴다.
 *
 * 로드 전략 (lazy, idempotent):
 *  - 최초 사용 시 System.loadLibrary("callrecnative"), 성공하면 다시 로드하지 않는다.
 *
 * 실패 처리:
 *  - 안전 래퍼는 Throwable 을 잡아 null/기본값으로 바꾼다.
 */
object NativeBridge {

    @Volatile private var loaded = false

    fun ensureLoaded(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("callrecnative")
            loaded = true
            true
        } catch (t: Throwable) {
            false
        }
    }

    // ── 안전 래퍼: 로드 실패 시 null 반환 (예외 전파 안 함) ──

    fun version(): String? {
        if (!ensureLoaded()) return null
        return runCatching { nativeVersion() }.getOrNull()
    }

    fun whisperInfo(): String? {
        if (!ensureLoaded()) return null
        return runCatching { nativeWhisperInfo() }.getOrNull()
    }

    fun llamaInfo(): String? {
        if (!ensureLoaded()) return null
        return runCatching { nativeLlamaInfo() }.getOrNull()
    }

    fun opusInfo(): String? {
        if (!ensureLoaded()) return null
        return runCatching { nativeOpusInfo() }.getOrNull()
    }

    fun encodeOpus(
        pcm: FloatArray,
        outPath: String,
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
    ): Boolean {
        if (!ensureLoaded()) return false
        return runCatching {
            nativeEncodeOpus(pcm, outPath, sampleRate, channels, bitrate)
        }.getOrDefault(false)
    }

    fun opusDecodeSampleCount(path: String): Long {
        if (!ensureLoaded()) return -1L
        return runCatching { nativeOpusDecodeSampleCount(path) }.getOrDefault(-1L)
    }

    /**
     * Whisper 음성인식. 실패 시 null.
     *
     * sink: stt 단계 진행률을 NativeProgress 객체를 통해 전달 (JNI callback 패턴).
     */
    fun transcribe(
        modelPath: String,
        pcm: FloatArray,
        lang: String,
        threads: Int,
        sink: ProgressSink? = null,
        throttleMs: Int = 0,
    ): String? {
        if (!ensureLoaded()) return null
        return runCatching {
            nativeTranscribe(modelPath, pcm, lang, threads, NativeProgress(sink), throttleMs)
        }.getOrNull()
    }

    /**
     * Gemma 요약. 실패 시 null.
     *
     * sink: summary 단계 진행률을 NativeProgress 객체를 통해 전달.
     */
    fun summarize(
        modelPath: String,
        prompt: String,
        nPredict: Int,
        threads: Int,
        sink: ProgressSink? = null,
        throttleMs: Int = 0,
    ): String? {
        if (!ensureLoaded()) return null
        return runCatching {
            nativeSummarize(modelPath, prompt, nPredict, threads, NativeProgress(sink), throttleMs)
        }.getOrNull()
    }

    // ── 진행률 콜백 객체: native 가 onProgress(kind, ival, fval) 로 호출 ──
    // kind: 0=stt, 1=summary
    class NativeProgress(private val sink: ProgressSink?) {
        @Suppress("unused")  // native 가 호출
        fun onProgress(kind: Int, ival: Int, fval: Float) {
            when (kind) {
                0 -> sink?.stt(ival)
                1 -> sink?.summaryToken(ival, fval)
            }
        }
    }

    // ── native 선언 ──

    private external fun nativeVersion(): String
    private external fun nativeWhisperInfo(): String
    private external fun nativeLlamaInfo(): String
    private external fun nativeOpusInfo(): String
    private external fun nativeOpusDecodeSampleCount(inPath: String): Long
    private external fun nativeEncodeOpus(
        pcm: FloatArray,
        outPath: String,
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
    ): Boolean
    private external fun nativeTranscribe(
        modelPath: String,
        pcm: FloatArray,
        lang: String,
        threads: Int,
        progress: NativeProgress,
        throttleMs: Int,
    ): String?
    private external fun nativeSummarize(
        modelPath: String,
        prompt: String,
        nPredict: Int,
        threads: Int,
        progress: NativeProgress,
        throttleMs: Int,
    ): String?
}
