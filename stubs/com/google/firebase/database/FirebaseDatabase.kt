// Stand-in for Firebase Realtime Database's FirebaseDatabase: one JSON tree in memory, seeded from /firebase-seed.json.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement

class FirebaseDatabase private constructor() {

    fun getReference(path: String): DatabaseReference = DatabaseReference(Tree.split(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

// The process-wide tree. Nodes are String, Long, Double, Boolean or a non-empty Map; a write
// copies the maps along its path, so a snapshot can keep the node it was given.
internal object Tree {
    val gson = Gson()
    var root: Any? = FirebaseDatabase::class.java.getResourceAsStream("/firebase-seed.json")
        ?.reader(Charsets.UTF_8)?.use { fromJson(gson.fromJson(it, JsonElement::class.java)) }
        private set
    private val registrations = mutableListOf<Registration>()

    class Registration(val query: Query, val value: ValueEventListener?, val child: ChildEventListener?) {
        var heard = false
        var last: Any? = null
        var lastChildren: List<DataSnapshot> = emptyList()
    }

    fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun at(node: Any?, path: List<String>): Any? {
        var n = node
        for (name in path) n = (n as? Map<*, *>)?.get(name) ?: return null
        return n
    }

    fun write(path: List<String>, value: Any?) {
        root = put(root, path, 0, normalize(value))
        for (r in registrations.toList()) {
            if (path.zip(r.query.path).all { it.first == it.second }) dispatch(r)
        }
    }

    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        @Suppress("UNCHECKED_CAST")
        val map = LinkedHashMap((node as? Map<String, Any>) ?: emptyMap())
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return if (map.isEmpty()) null else map
    }

    // A model object becomes a map of its properties; whole numbers become Long.
    fun normalize(value: Any?): Any? = if (value == null) null else fromJson(gson.toJsonTree(value))

    private fun fromJson(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().mapNotNull { (k, v) -> fromJson(v)?.let { k to it } }
            .toMap(LinkedHashMap()).ifEmpty { null }
        // A JSON array, such as one from a List property, gets here and fails in asJsonPrimitive.
        // Firebase stores a List as a map keyed 0, 1, 2.
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isString -> e.asString
        else -> e.asBigDecimal.let { n ->
            try { n.longValueExact() } catch (x: ArithmeticException) { n.toDouble() }
        }
    }

    fun register(r: Registration) {
        registrations.add(r)
        dispatch(r)
    }

    fun unregister(listener: Any) {
        // Removes this listener from every query it was added to. Firebase's removeEventListener
        // removes only the registration made on the query it is called on.
        registrations.removeAll { it.value === listener || it.child === listener }
    }

    // Works out what the listener has not heard yet and posts it to the main thread.
    private fun dispatch(r: Registration) {
        val now = r.query.snapshot()
        // A listener removed before its turn comes hears nothing more.
        fun deliver(block: () -> Unit) = post { if (r in registrations) block() }
        r.value?.let { listener ->
            if (r.heard && r.last == now.getValue()) return@let
            r.heard = true
            r.last = now.getValue()
            deliver { listener.onDataChange(now) }
        }
        r.child?.let { listener ->
            val old = r.lastChildren.associateBy { it.key }
            val new = now.children.toList()
            val newKeys = new.map { it.key }.toSet()
            r.lastChildren = new
            for (s in old.values) if (s.key !in newKeys) deliver { listener.onChildRemoved(s) }
            var previous: String? = null
            // Only added, changed and removed events are delivered. onChildMoved is never called
            // here, whereas Firebase calls it when an ordered child's position changes.
            for (s in new) {
                val before = old[s.key]
                val prev = previous
                if (before == null) deliver { listener.onChildAdded(s, prev) }
                else if (before.getValue() != s.getValue()) deliver { listener.onChildChanged(s, prev) }
                previous = s.key
            }
        }
    }

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun compareKeys(a: String, b: String): Int {
        val x = a.toIntOrNull()
        val y = b.toIntOrNull()
        return when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    // Firebase's order: missing or null, false, true, numbers, strings, maps.
    fun compareValues(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
        val r = rank(a).compareTo(rank(b))
        if (r != 0) return r
        return when (a) {
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}
