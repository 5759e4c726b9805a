// Stand-in for Firebase Realtime Database's DataSnapshot: a node of the in-memory tree at the time it was read.
package com.google.firebase.database

class DataSnapshot internal constructor(
    val key: String?,
    private val data: Any?,
    private val order: ((Any?) -> Any?)? = null
) {

    // String, Long, Double, Boolean or Map, or null when nothing is there.
    val value: Any?
        @JvmName("value") get() = data

    fun getValue(): Any? = data

    // The node mapped onto a model class (through Gson), or null when nothing is there.
    fun <T> getValue(valueType: Class<T>): T? =
        if (data == null) null else Tree.gson.fromJson(Tree.gson.toJsonTree(data), valueType)

    fun child(path: String): DataSnapshot {
        val names = Tree.split(path)
        return DataSnapshot(names.lastOrNull() ?: key, Tree.at(data, names))
    }

    // In Firebase's order: by the query's order value, ties (and plain reads) by key.
    val children: Iterable<DataSnapshot>
        get() {
            val map = data as? Map<*, *> ?: return emptyList()
            val byKey = Comparator<Map.Entry<*, *>> { a, b -> Tree.compareKeys(a.key as String, b.key as String) }
            val comparator = order?.let { o ->
                Comparator<Map.Entry<*, *>> { a, b -> Tree.compareValues(o(a.value), o(b.value)) }.then(byKey)
            } ?: byKey
            return map.entries.sortedWith(comparator).map { DataSnapshot(it.key as String, it.value) }
        }

    val childrenCount: Long
        get() = (data as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists(): Boolean = data != null
}
