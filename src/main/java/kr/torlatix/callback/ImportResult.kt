/*
 * The three possible outcomes of an import: success, incompatible data, or failure.
 */
package kr.torlatix.callback

enum class ImportResult { OK, INCOMPATIBLE, FAIL }
