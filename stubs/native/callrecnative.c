/*
 * Stand-in for the native library "callrecnative" (whisper.cpp + llama.cpp + Opus behind
 * kr.torlatix.callback.rec.NativeBridge), which can't be had here. Plain C + JNI:
 *  - transcribe: voiced stretches found by frame energy in the 16 kHz PCM become segments
 *    "startMs\tendMs\ttext", the text describing the stretch (index, length, loudness);
 *  - summarize: an extractive answer from the prompt's call text in the blocks that
 *    RecConfig.SUMMARY_INSTRUCTION asks for (category: the first code listed in the instruction
 *    that the call text names, else the list's last; action items: sentences asking for a call
 *    or contact, else one to-do to go over the call);
 *  - Opus encode and decoded sample count: Debian's libopusenc / libopusfile.
 * Built by build.sh beside it (tools/resources.sh runs it) into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <opusenc.h>
#include <opusfile.h>

#define FN(name) Java_kr_torlatix_callback_rec_NativeBridge_##name

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void report(JNIEnv *env, jobject progress, int kind, int ival, float fval) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "onProgress", "(IIF)V");
    if (m) (*env)->CallVoidMethod(env, progress, m, kind, ival, fval);
}

JNIEXPORT jstring JNICALL FN(nativeVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "callrecnative stand-in 1.0");
}
JNIEXPORT jstring JNICALL FN(nativeWhisperInfo)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "stand-in: energy segmentation, no whisper model");
}
JNIEXPORT jstring JNICALL FN(nativeLlamaInfo)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "stand-in: extractive summary, no llama model");
}
JNIEXPORT jstring JNICALL FN(nativeOpusInfo)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jboolean JNICALL FN(nativeEncodeOpus)(JNIEnv *env, jobject thiz, jfloatArray pcm, jstring outPath,
                                                jint rate, jint channels, jint bitrate) {
    const char *path = (*env)->GetStringUTFChars(env, outPath, NULL);
    jsize len = (*env)->GetArrayLength(env, pcm);
    int err = OPE_OK;
    OggOpusComments *com = ope_comments_create();
    OggOpusEnc *enc = com ? ope_encoder_create_file(path, com, rate, channels, 0, &err) : NULL;
    if (enc) {
        jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
        err = ope_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate));
        if (err == OPE_OK) err = ope_encoder_write_float(enc, s, len / channels);
        if (err == OPE_OK) err = ope_encoder_drain(enc);
        (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
        ope_encoder_destroy(enc);
    }
    if (com) ope_comments_destroy(com);
    (*env)->ReleaseStringUTFChars(env, outPath, path);
    return enc && err == OPE_OK;
}

/* Samples at the rate the stream was made from (16 kHz here); libopusfile counts at 48 kHz. */
JNIEXPORT jlong JNICALL FN(nativeOpusDecodeSampleCount)(JNIEnv *env, jobject thiz, jstring inPath) {
    const char *path = (*env)->GetStringUTFChars(env, inPath, NULL);
    OggOpusFile *of = op_open_file(path, NULL);
    (*env)->ReleaseStringUTFChars(env, inPath, path);
    if (!of) return -1;
    ogg_int64_t total = op_pcm_total(of, -1);
    const OpusHead *h = op_head(of, -1);
    jlong r = total < 0 ? -1 : (jlong)(total * (h && h->input_sample_rate ? h->input_sample_rate : 48000) / 48000);
    op_free(of);
    return r;
}

/* 20 ms frames at 16 kHz; voiced = RMS >= max(0.5 x mean RMS, floor); gaps < 300 ms merged,
 * runs < 200 ms dropped. */
#define FRAME 320
JNIEXPORT jstring JNICALL FN(nativeTranscribe)(JNIEnv *env, jobject thiz, jstring model, jfloatArray pcm,
                                               jstring lang, jint threads, jobject progress, jint throttleMs) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    int nf = n / FRAME;
    float *rms = calloc(nf + 1, sizeof(float));
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    double mean = 0, last = now_ms();
    int lastPct = -1;
    for (int f = 0; f < nf; f++) {
        double acc = 0;
        for (int i = 0; i < FRAME; i++) acc += (double)s[f * FRAME + i] * s[f * FRAME + i];
        rms[f] = (float)sqrt(acc / FRAME);
        mean += rms[f];
        int pct = (int)((f + 1) * 99L / nf);
        if (pct != lastPct && now_ms() - last >= throttleMs) {
            report(env, progress, 0, pct, 0.f);
            last = now_ms(); lastPct = pct;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    mean = nf ? mean / nf : 0;
    float th = (float)fmax(0.5 * mean, 0.001);
    size_t cap = 4096, used = 0;
    char *out = malloc(cap);
    out[0] = 0;
    int idx = 0;
    for (int f = 0; f < nf;) {
        if (rms[f] < th) { f++; continue; }
        int a = f, b = f, gap = 0;  /* run [a, b] */
        double sum = 0;
        for (; f < nf; f++) {
            if (rms[f] >= th) { b = f; gap = 0; } else if (++gap * 20 >= 300) break;
        }
        f = b + 1;
        if ((b - a + 1) * 20 < 200) continue;
        for (int k = a; k <= b; k++) sum += rms[k];
        double db = 20 * log10(sum / (b - a + 1));
        char line[160];
        int len = snprintf(line, sizeof line, "%s%d\t%d\t음성 %d: %.1f초, 평균 %d dBFS.", idx ? "\n" : "",
                           a * 20, (b + 1) * 20, idx + 1, (b - a + 1) * 0.02, (int)lround(db));
        if (used + len + 1 > cap) out = realloc(out, cap *= 2);
        memcpy(out + used, line, len + 1);
        used += len;
        idx++;
    }
    free(rms);
    report(env, progress, 0, 100, 0.f);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

/* ---- summary helpers: text is UTF-8; "chars" counts code points ---- */

static const char *cut_chars(const char *s, size_t len, int max) {  /* end of the first max chars */
    const char *p = s, *e = s + len;
    for (int c = 0; p < e && c < max; c++) do p++; while (p < e && ((unsigned char)*p & 0xC0) == 0x80);
    return p;
}

typedef struct { const char *p; size_t n; } span;

/* sentences: split after . ? ! followed by a space/newline, and at newlines */
static int sentences(const char *t, span *out, int max) {
    int k = 0;
    const char *p = t;
    while (*p && k < max) {
        while (*p == ' ' || *p == '\n' || *p == '\t') p++;
        if (!*p) break;
        const char *q = p;
        while (*q && *q != '\n' && !(strchr(".?!", *q) && (q[1] == ' ' || q[1] == '\n' || !q[1]))) q++;
        if (*q && *q != '\n') q++;
        out[k].p = p; out[k].n = q - p; k++;
        p = q;
    }
    return k;
}

static int has_word(const char *t, const char *w, size_t wn) {  /* w as a whole [a-z_] word of t */
    for (const char *p = t; (p = strstr(p, w)); p++) {
        int before = p > t && (p[-1] == '_' || (p[-1] >= 'a' && p[-1] <= 'z'));
        int after = p[wn] == '_' || (p[wn] >= 'a' && p[wn] <= 'z');
        if (!before && !after) return 1;
    }
    return 0;
}

static int contains(span s, const char *w) {
    size_t wn = strlen(w);
    for (size_t i = 0; i + wn <= s.n; i++) if (!memcmp(s.p + i, w, wn)) return 1;
    return 0;
}

typedef struct { char *b; size_t n, cap; } buf;
static void put(buf *o, const char *s, size_t n) {
    if (o->n + n + 1 > o->cap) o->b = realloc(o->b, o->cap = (o->n + n + 1) * 2);
    memcpy(o->b + o->n, s, n);
    o->b[o->n += n] = 0;
}
static void puts_(buf *o, const char *s) { put(o, s, strlen(s)); }

JNIEXPORT jstring JNICALL FN(nativeSummarize)(JNIEnv *env, jobject thiz, jstring model, jstring jprompt,
                                              jint nPredict, jint threads, jobject progress, jint throttleMs) {
    const char *prompt = (*env)->GetStringUTFChars(env, jprompt, NULL);
    const char *mark = strstr(prompt, "[통화 내용]\n");
    const char *text = mark ? mark + strlen("[통화 내용]\n") : prompt;
    double t0 = now_ms(), last = t0;
    buf o = {0};
    span ss[256];
    int ns = sentences(text, ss, 256);

    /* category: codes listed after 【문의 유형】 in the instruction, up to the next 【 */
    char code[64] = "etc";
    const char *cl = strstr(prompt, "【문의 유형】"), *ce = cl ? strstr(cl + 3, "【") : NULL;
    if (cl && ce) {
        cl = strchr(cl, ':');
        for (const char *p = cl && cl < ce ? cl + 1 : ce; p < ce;) {
            while (p < ce && !((*p >= 'a' && *p <= 'z') || *p == '_')) p++;
            const char *q = p;
            while (q < ce && ((*q >= 'a' && *q <= 'z') || *q == '_')) q++;
            if (q > p && q - p < 64) {
                char w[64];
                memcpy(w, p, q - p); w[q - p] = 0;
                strcpy(code, w);  /* the list's last code stays when none occurs */
                if (has_word(text, w, q - p)) break;
            }
            p = q;
        }
    }
    const char *first = ns ? ss[0].p : "-";
    size_t firstN = ns ? ss[0].n : 1;
    char phone[32] = "-";
    for (const char *p = text; *p; p++) {  /* first run of >= 9 digits (hyphens allowed) */
        if (*p < '0' || *p > '9' || (p > text && p[-1] >= '0' && p[-1] <= '9')) continue;
        int d = 0, k = 0;
        char tmp[32];
        for (const char *q = p; ((*q >= '0' && *q <= '9') || *q == '-') && k < 31; q++) {
            tmp[k++] = *q;
            if (*q != '-') d++;
        }
        tmp[k] = 0;
        if (d >= 9) { strcpy(phone, tmp); break; }
    }

    for (int block = 0; block < 6; block++) {
        switch (block) {
        case 0: puts_(&o, "【문의 유형】 "); puts_(&o, code); break;
        case 1: puts_(&o, "【주제】 "); put(&o, first, cut_chars(first, firstN, 20) - first); break;
        case 2: puts_(&o, "【한줄 요약】 "); put(&o, first, cut_chars(first, firstN, 40) - first); break;
        case 3: {  /* the three longest sentences, in text order */
            puts_(&o, "【핵심 요약】");
            int pick[3] = {-1, -1, -1};
            for (int i = 0; i < ns; i++)
                for (int j = 0; j < 3; j++)
                    if (pick[j] < 0 || ss[i].n > ss[pick[j]].n) {
                        memmove(pick + j + 1, pick + j, (2 - j) * sizeof(int));
                        pick[j] = i;
                        break;
                    }
            for (int i = 0; i < ns; i++)
                if (i == pick[0] || i == pick[1] || i == pick[2]) { puts_(&o, "\n- "); put(&o, ss[i].p, ss[i].n); }
            if (!ns) puts_(&o, " -");
            break;
        }
        case 4: puts_(&o, "【고객 정보】\n이름: -\n연락처: "); puts_(&o, phone); puts_(&o, "\n주소: -"); break;
        case 5: {  /* sentences asking for a call back; else one to-do to go over the call */
            puts_(&o, "【행동 항목】");
            int k = 0;
            for (int i = 0; i < ns && k < 3; i++)
                if (contains(ss[i], "전화") || contains(ss[i], "연락")) {
                    puts_(&o, "\n[callback] "); put(&o, ss[i].p, ss[i].n); puts_(&o, " | -"); k++;
                }
            if (!k && ns) { puts_(&o, "\n[todo] 통화 확인: "); put(&o, first, cut_chars(first, firstN, 20) - first); puts_(&o, " | -"); }
            if (!k && !ns) puts_(&o, " -");
            break;
        }
        }
        puts_(&o, "\n");
        if (now_ms() - last >= throttleMs || block == 5) {
            double el = now_ms() - t0;
            int chars = 0;  /* tokens: the code points written so far */
            for (size_t i = 0; i < o.n; i++) chars += ((unsigned char)o.b[i] & 0xC0) != 0x80;
            report(env, progress, 1, chars, (float)(chars * 1000.0 / (el > 1 ? el : 1)));
            last = now_ms();
        }
    }
    (*env)->ReleaseStringUTFChars(env, jprompt, prompt);
    o.b[cut_chars(o.b, o.n, nPredict) - o.b] = 0;
    jstring r = (*env)->NewStringUTF(env, o.b);
    free(o.b);
    return r;
}
