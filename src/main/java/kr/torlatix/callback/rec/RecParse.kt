/*
 * Pulls structured fields out of a summary made of 【label】 blocks. Each public function finds its
 * block with block(), then reads a category code, a first line, labelled customer fields or action
 * lines from it. A missing summary or block yields null, an empty AiCustomer or an empty list.
 * clean() turns placeholder values into null.
 */
package kr.torlatix.callback.rec

/** 요약 텍스트의 【】 블록(문의 유형/한줄 요약/주제/행동 항목/고객 정보) 파싱. */
object RecParse {

    data class AiCustomer(val name: String?, val phone: String?, val address: String?) {
        val isEmpty get() = name == null && phone == null && address == null
    }

    data class ParsedAction(val kind: String, val title: String, val dueAt: String?)

    private fun block(summary: String, marker: String): String? {
        /**
         * The lazy group stops at the next 【 or at end of input, so in "【주제】 배송 【한줄 요약】 …" the 주제
         * block is "배송"; marker goes into the pattern unescaped.
         */
        val re = Regex("【\\s*$marker\\s*】([\\s\\S]*?)(?=【|$)")
        val m = re.find(summary) ?: return null
        val v = m.groupValues[1].trim()
        return v.ifEmpty { null }
    }

    private fun clean(v: String?): String? {
        val t = v?.trim() ?: return null
        // Values that are blank, "-", or contain 없 or 생략 become null, so placeholder answers count
        // as missing.
        return t.ifEmpty { null }?.takeIf { it != "-" && !it.contains("없") && !it.contains("생략") }
    }

    private val VALID_CODES = RecConfig.CATEGORIES.map { it.code }.toSet()

    /** 【문의 유형】 — 정의된 코드와 정확히 일치하는 토큰만 채택. */
    fun category(summary: String?): String? {
        if (summary == null) return null
        val b = block(summary, "문의 유형") ?: return null
        // Splitting on anything but lowercase letters and underscore isolates candidate codes; the
        // first token in VALID_CODES wins, and uppercase codes never match.
        for (tok in b.split(Regex("[^a-z_]+"))) {
            if (tok in VALID_CODES) return tok // exact match
        }
        return null
    }

    /** 【한줄 요약】 첫 줄 */
    fun summaryLine(summary: String?): String? {
        if (summary == null) return null
        val b = clean(block(summary, "한줄 요약")) ?: return null
        return b.lineSequence().firstOrNull()?.trim()
    }

    /** 【주제】 */
    fun topic(summary: String?): String? {
        if (summary == null) return null
        val b = clean(block(summary, "주제")) ?: return null
        return b.lineSequence().firstOrNull()?.trim()
    }

    /** 【고객 정보】 */
    fun aiCustomer(summary: String?): AiCustomer {
        if (summary == null) return AiCustomer(null, null, null)
        val b = block(summary, "고객 정보") ?: return AiCustomer(null, null, null)
        fun pick(label: String): String? {
            // Accepts an ASCII or full-width colon; the capture ends at the line break because .
            // skips newlines.
            val re = Regex("$label\\s*[:：]\\s*(.+)")
            val m = re.find(b) ?: return null
            return clean(m.groupValues.getOrNull(1))
        }
        return AiCustomer(pick("이름"), pick("연락처"), pick("주소"))
    }

    private val KINDS = setOf("visit", "callback", "todo", "appointment")

    /** 【행동 항목】 — `[kind] 제목 | 기한` */
    fun actions(summary: String?): List<ParsedAction> {
        if (summary == null) return emptyList()
        val b = block(summary, "행동 항목") ?: return emptyList()
        val out = mutableListOf<ParsedAction>()
        for (raw in b.lines()) {
            val line = raw.trim().removePrefix("·").removePrefix("-").trim()
            if (line.isEmpty()) continue
            // Brackets are optional and case is ignored, so "- [Visit] 점검 | 내일" gives visit, "점검",
            // "내일".
            val m = Regex("\\[?\\s*(visit|callback|todo|appointment)\\s*]?\\s*(.*)", RegexOption.IGNORE_CASE).find(line)
                ?: continue
            val kind = m.groupValues[1].lowercase()
            if (kind !in KINDS) continue
            val rest = m.groupValues[2].trim()
            // Only the first two pipe parts are read, and a line with an empty title is dropped.
            val parts = rest.split("|")
            val title = parts.getOrNull(0)?.trim().orEmpty()
            val due = clean(parts.getOrNull(1))
            if (title.isNotEmpty()) out.add(ParsedAction(kind, title, due))
        }
        return out
    }
}
