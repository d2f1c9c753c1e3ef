/*
 * Binds a session to one live room. accept needs a map with exactly status and roomId, status
 * equal to live, and a 6 to 32 digit id that is not all zeros, matching any earlier id. Any
 * rejection closes the binding, and every later accept then fails.
 */
package com.dorvinix.live

class CreatorRoomBinding {
    private var room: String? = null
    private var closed = false
    val roomId: String? get() = room

    fun accept(value: Map<String, Any?>): String {
        check(!closed)
        return try {
            require(value.keys == setOf("status", "roomId") && value["status"] == "live")
            val id = value["roomId"] as? String
            checkNotNull(id) { "Invalid room" }
            require(Regex("[0-9]{6,32}").matches(id) && id.any { it != '0' })
            require(room?.let { it == id } ?: true) { "Live room changed" }
            room = id
            id
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun close() {
        closed = true
        room = null
    }
}
