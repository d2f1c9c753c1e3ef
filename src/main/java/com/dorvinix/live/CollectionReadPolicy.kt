/*
 * Checks the pages of a paginated read one at a time and collects their ids and byte counts. A
 * page is accepted only if it arrives at the expected offset, carries the same snapshot and total
 * as earlier pages, adds no duplicate ids and stays within the item and byte caps. State changes
 * only after every check passes, so a rejected page leaves the earlier pages intact. Once a page
 * with a null `next` is accepted, `complete` is set and every later call is rejected.
 */
package com.dorvinix.live

class CollectionReadPolicy(
    val maxItems: Int = 500,
    val maxBytes: Int = 12_582_912
) {
    private val ids = linkedSetOf<String>()
    private var bytes = 0L
    var snapshot: String? = null
        private set
    var total: Int? = null
        private set
    var nextOffset: Int? = 0
        private set
    var complete = false
        private set

    fun accept(
        offset: Int,
        pageSnapshot: String,
        pageTotal: Int,
        next: Int?,
        pageIds: List<String>,
        pageBytes: Int
    ) {
        // `nextOffset` starts at 0, so the first page must have offset 0.
        require(!complete && offset == nextOffset) { "资料分页顺序异常，原有资料保留，请重新读取。" }
        require(Regex("[a-fA-F0-9]{64}").matches(pageSnapshot)) {
            "资料快照缺失或无效，原有资料保留。"
        }
        require(pageTotal in 0..maxItems) {
            "资料超过本机 $maxItems 项读取上限，请缩小资料范围；原有资料保留。"
        }
        require(pageIds.size <= 20 && pageIds.all { it.isNotBlank() }) {
            "资料分页格式不正确，原有资料保留。"
        }
        require(
            pageBytes in 0..2_097_152 &&
                bytes + pageBytes <= maxBytes.toLong()
        ) {
            "资料超过本机读取容量，请精简资料范围；原有资料保留。"
        }
        require(snapshot == null || snapshot == pageSnapshot) {
            "读取期间资料发生变化，请重新读取。"
        }
        require(total == null || total == pageTotal) {
            "读取期间资料数量发生变化，请重新读取。"
        }
        require(
            pageIds.distinct().size == pageIds.size &&
                pageIds.none { it in ids }
        ) {
            "资料分页含重复记录，原有资料保留。"
        }
        // With a total of 45 and pages of 20, the calls are (0, 20 ids, next 20), (20, 20 ids,
        // next 40) and (40, 5 ids, null); the count reaches 45, which equals the total.
        val count = ids.size + pageIds.size
        require(count <= pageTotal) { "资料分页数量异常，原有资料保留。" }
        if (next == null) {
            require(count == pageTotal) { "资料未完整读取，原有资料保留。" }
        } else {
            // A page that is not last must be non-empty and move the offset forward by exactly its
            // size, so the loop cannot stall.
            require(
                pageIds.isNotEmpty() &&
                    next == offset + pageIds.size &&
                    next < pageTotal
            ) {
                "资料分页未向前推进，原有资料保留。"
            }
        }
        // Every require has passed by this point; a failure above throws IllegalArgumentException
        // before any field changes.
        snapshot = pageSnapshot
        total = pageTotal
        bytes += pageBytes
        ids.addAll(pageIds)
        nextOffset = next
        complete = next == null
    }
}
