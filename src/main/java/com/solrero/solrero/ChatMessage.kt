/*
 * Message record stored in Firebase; the empty constructor lets getValue build instances.
 */
package com.solrero.solrero

class ChatMessage(val chat_id : String, val text: String, val fromId: String, val toId: String, val time: String, val timestamp: String) {
    constructor() : this("", "", "", "", "", "")
}
