// Stand-in for Firebase Realtime Database's Query: a path read in Firebase's order, optionally filtered by equalTo.
package com.google.firebase.database

open class Query internal constructor(
    internal val path: List<String>,
    private val order: ((Any?) -> Any?)? = null,
    private val filter: ((Any?) -> Boolean)? = null
) {

    fun orderByChild(path: String): Query = Query(this.path, { Tree.at(it, Tree.split(path)) }, filter)

    fun orderByValue(): Query = Query(path, { it }, filter)

    fun equalTo(value: String?): Query {
        val order = order ?: { it }
        // Without an orderBy, this compares each child's own value. Firebase's default order, and
        // so its equalTo, goes by priority instead.
        return Query(path, order, { order(it) == value })
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = snapshot()
        Tree.post { listener.onDataChange(snapshot) }
    }

    fun addValueEventListener(listener: ValueEventListener) {
        Tree.register(Tree.Registration(this, listener, null))
    }

    fun addChildEventListener(listener: ChildEventListener) {
        Tree.register(Tree.Registration(this, null, listener))
    }

    fun removeEventListener(listener: ValueEventListener) = Tree.unregister(listener)

    fun removeEventListener(listener: ChildEventListener) = Tree.unregister(listener)

    internal fun snapshot(): DataSnapshot {
        var data = Tree.at(Tree.root, path)
        if (filter != null && data is Map<*, *>) data = data.filterValues(filter).ifEmpty { null }
        return DataSnapshot(path.lastOrNull(), data, order)
    }
}
