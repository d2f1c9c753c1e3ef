/*
 * Splits 1 to 5000 history entries into pages of 25 and reports the range and navigation flags for
 * each page.
 */
package com.dorvinix.live

object LibraryWriteHistoryPaging {
    private const val PAGE_SIZE = 25

    data class Page(val first: Int, val endExclusive: Int, val index: Int, val pages: Int) {
        val hasPrevious get() = index > 0
        val hasNext get() = index + 1 < pages
    }

    fun last(count: Int): Int {
        creditRequire(count in 1 until 5001, "library_write_page_invalid")
        // For example, count 25 gives 0 and count 26 gives 1.
        return (count - 1) / PAGE_SIZE
    }

    fun page(count: Int, index: Int): Page {
        creditRequire(count in 1 until 5001, "library_write_page_invalid")
        // Ceiling division: count 51 gives 3 pages, and index 2 then covers first 50 up to end 51.
        val pages = (count + PAGE_SIZE - 1) / PAGE_SIZE
        creditRequire(index in 0 until pages, "library_write_page_invalid")
        val first = index * PAGE_SIZE
        return Page(first, minOf(first + PAGE_SIZE, count), index, pages)
    }
}
