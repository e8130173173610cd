/*
 * Keeps a fixed table of call-classification categories, each with a code, a display label and a
 * parent group, plus the instruction text sent with a call transcript for summarising. The
 * instruction spells out the same 24 codes literally, so a reply's category code can be looked up
 * in the table by label() and tested by isPersonalCategory(). Nothing keeps the table, the
 * personal set and the prompt in step automatically.
 */
package kr.torlatix.callback.rec

/**
 * 통화내역 분류·요약 프롬프트 레지스트리.
 */
object RecConfig {

    /**
     * 표준 분류. [code] 분류 코드, [label] 표시명, [group] 상위 그룹.
     */
    data class Category(val code: String, val label: String, val group: String)

    /**
     * Order and codes here match the code list written into SUMMARY_INSTRUCTION; adding or
     * renaming a code needs both edits, or label() falls back to "미분류" for replies using it.
     */
    val CATEGORIES: List<Category> = listOf(
        // ── 업무·거래 ───────────────────────────────
        Category("contract", "계약", "업무·거래"),
        Category("quote", "견적", "업무·거래"),
        Category("purchase", "구매·주문", "업무·거래"),
        Category("payment", "결제·청구", "업무·거래"),
        Category("as", "AS·기술지원", "업무·거래"),
        Category("reservation", "예약", "업무·거래"),
        Category("delivery", "배송·물류", "업무·거래"),
        // ── 문의·상담 ───────────────────────────────
        Category("inquiry", "단순 문의", "문의·상담"),
        Category("detail_inquiry", "특정·상세 문의", "문의·상담"),
        Category("consult", "상담·조언", "문의·상담"),
        Category("complaint", "불만·컴플레인", "문의·상담"),
        // ── 개인·지인 ───────────────────────────────
        Category("acquaintance", "지인 연락", "개인·지인"),
        Category("family", "가족", "개인·지인"),
        Category("appointment", "약속·일정", "개인·지인"),
        Category("greeting", "안부", "개인·지인"),
        // ── 생활 서비스 ─────────────────────────────
        Category("finance", "금융·은행", "생활 서비스"),
        Category("medical", "병원·의료", "생활 서비스"),
        Category("gov", "관공서·공공", "생활 서비스"),
        Category("realestate", "부동산", "생활 서비스"),
        Category("education", "교육", "생활 서비스"),
        // ── 영업·스팸·기타 ──────────────────────────
        Category("sales", "영업·광고", "영업·스팸·기타"),
        Category("spam", "스팸·피싱", "영업·스팸·기타"),
        Category("missed", "부재중·무응답", "영업·스팸·기타"),
        Category("etc", "기타", "영업·스팸·기타"),
    )

    /** 개인·지인 계열 code. */
    val PERSONAL_CODES: Set<String> = setOf("acquaintance", "family", "appointment", "greeting")

    /** code → 표준 표시명. 미등록 code 는 "미분류"로 폴백. */
    fun label(code: String?): String =
        CATEGORIES.firstOrNull { it.code == code }?.label ?: "미분류"

    /**
     * Null and unknown codes give false; e.g. "family" gives true, "etc" false. PERSONAL_CODES is
     * written separately from the "개인·지인" group, so regrouping a category does not change this
     * result.
     */
    fun isPersonalCategory(code: String?): Boolean = code != null && code in PERSONAL_CODES

    /**
     * 통화 내용 분석·요약 지시문.
     */
    val SUMMARY_INSTRUCTION: String = """
아래 통화 내용을 분석해 지정한 형식으로만 답하라. 통화에 쓰인 언어와 같은 언어로 작성한다.
추측하지 말고, 통화에서 실제 언급된 것만 쓴다. 없는 항목은 "-" 로 둔다.

【문의 유형】 다음 중 하나의 코드만: contract, quote, purchase, payment, as, reservation, delivery,
  inquiry, detail_inquiry, consult, complaint, acquaintance, family, appointment, greeting,
  finance, medical, gov, realestate, education, sales, spam, missed, etc
【주제】 통화 핵심 주제를 명사구 한 줄로(예: "4070Ti 교체 견적", "주말 등산 약속")
【한줄 요약】 통화 전체를 40자 내 한 문장으로
【핵심 요약】 계약/금액/식별정보/요청/후속조치를 불릿으로
【고객 정보】 고객이 직접 밝힌 것만 — 이름: · 연락처: · 주소: (추측 금지)
【행동 항목】 통화에서 잡아야 할 예약·콜백·할일을 각 줄에: [종류] 내용 | 일시
  (종류 = visit|callback|todo|appointment, 일시 = ISO 또는 "-")
""".trimIndent()
}
