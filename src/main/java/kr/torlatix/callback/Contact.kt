package kr.torlatix.callback

/** 연락처 선택 목록의 한 줄 (ListActivity 연락처 가져오기). */
internal class Contact(val name: String, val number: String, val label: String)
