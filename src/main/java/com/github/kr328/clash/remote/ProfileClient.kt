package com.github.kr328.clash.remote

import android.content.Context
import android.net.Uri
import android.os.RemoteException
import com.github.kr328.clash.proxiesOf
import com.github.kr328.clash.resolveProfileFile
import com.github.kr328.clash.service.ProfileProcessor
import com.github.kr328.clash.service.model.Profile
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The profiles, kept as one JSON file in filesDir; each profile's YAML lies in
 * resolveProfileFile.
 */
class ProfileClient(private val context: Context) {
    private val store = File(context.filesDir, "profiles.json")
    private val gson = GsonBuilder().registerTypeHierarchyAdapter(Uri::class.java, object : TypeAdapter<Uri>() {
        override fun write(out: JsonWriter, value: Uri) {
            out.value(value.toString())
        }

        override fun read(reader: JsonReader): Uri = Uri.parse(reader.nextString())
    }).create()

    private fun load(): List<Profile> =
        if (store.exists()) gson.fromJson(store.readText(), Array<Profile>::class.java).toList() else emptyList()

    private fun save(profiles: List<Profile>) = store.writeText(gson.toJson(profiles))

    suspend fun queryAllProfiles(): Array<Profile> = load().toTypedArray()

    suspend fun findProfile(id: Long): Profile? = load().find { it.id == id }

    suspend fun queryActive(): Profile? = load().find { it.active }

    /**
     * Adds an inactive profile without a URL and returns its new id.
     */
    suspend fun acquireUnused(type: Profile.Type): Long {
        val profiles = load()
        val id = (profiles.maxOfOrNull { it.id } ?: 0) + 1
        save(profiles + Profile(id, "", type, Uri.EMPTY, 0, false))
        return id
    }

    /**
     * Holds the change until commitAsync.
     */
    suspend fun update(id: Long, profile: Profile) {
        pending[id] = profile.copy(id = id)
    }

    /**
     * Downloads the changed profile and then stores the change; a YAML that lists no proxies
     * fails with "Empty Profile" and leaves the stored profile as it was.
     */
    fun commitAsync(id: Long): Deferred<Unit> = CoroutineScope(Dispatchers.IO).async {
        val profile = pending.remove(id) ?: findProfile(id) ?: throw RemoteException("Profile $id not found")
        ProfileProcessor.createOrUpdate(context, profile)
        if (proxiesOf(resolveProfileFile(context, id).readText()).isNullOrEmpty())
            throw RemoteException("Empty Profile")
        save(load().map { if (it.id == id) profile.copy(active = it.active) else it })
    }

    suspend fun setActive(id: Long) = save(load().map { it.copy(active = it.id == id) })

    companion object {
        private val pending = ConcurrentHashMap<Long, Profile>()
    }
}
