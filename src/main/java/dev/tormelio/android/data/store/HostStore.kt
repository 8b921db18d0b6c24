/*
 * Keeps the saved host list as one JSON array and the active host id as a separate string in
 * private SharedPreferences. Every change reloads the whole list, edits it in memory and writes it
 * back with apply, so the write to disk is asynchronous.
 */
package dev.tormelio.android.data.store

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Saved hosts and the active host id, kept in SharedPreferences as JSON. */
class HostStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): List<SavedHost> {
        val raw = preferences.getString(KEY_HOSTS, null) ?: return emptyList()
        return gson.fromJson(raw, object : TypeToken<List<SavedHost>>() {}.type)
    }

    /** Replaces the host with the same id, or adds it at the end. */
    fun save(host: SavedHost) {
        val hosts = load()
        // An existing id keeps its position. Saving b into [a, b, c] yields [a, new b, c]; a new
        // id d yields [a, b, c, d].
        val next = if (hosts.any { it.id == host.id }) hosts.map { if (it.id == host.id) host else it } else hosts + host
        write(next)
    }

    /** Removing the active host makes the first remaining host active, or none. */
    fun remove(id: String) {
        val next = load().filterNot { it.id == id }
        write(next)
        // The list is written before the active id is checked. Removing the only host passes null,
        // which clears the active id.
        if (activeHostId() == id) setActiveHost(next.firstOrNull()?.id)
    }

    fun setActiveHost(id: String?) {
        preferences.edit().putString(KEY_ACTIVE, id).apply()
    }

    fun activeHostId(): String? = preferences.getString(KEY_ACTIVE, null)

    private fun write(hosts: List<SavedHost>) {
        preferences.edit().putString(KEY_HOSTS, gson.toJson(hosts)).apply()
    }

    private companion object {
        const val PREFERENCES = "tormelio_hosts_v1"
        const val KEY_HOSTS = "hosts"
        const val KEY_ACTIVE = "active_host_id"
    }
}
