// Stand-in for Google Play services' Task: a result that completes once, then calls its listeners.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    private var listeners: MutableList<OnCompleteListener<T>>? = mutableListOf()

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // A completed task calls the listener at once, not posted to the main thread as Play
        // services does.
        listeners?.add(listener) ?: listener.onComplete(this)
        return this
    }

    fun complete(): Task<T> {
        listeners?.forEach { it.onComplete(this) }
        listeners = null
        return this
    }
}
