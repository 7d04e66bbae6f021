/*
 * Runs a two-way sync of notes and memories with the server. syncNow shows the refresh spinner and
 * starts two coroutines: one that can stop the spinner after a timeout, and one on the IO
 * dispatcher that runs syncWithServer. syncWithServer reads the last_sync timestamp, pushes
 * unsynced, locally changed and locally deleted notes, pulls remote notes and merges them by
 * syncId, uploads missing attachments, and then exchanges memories. A new last_sync is stored and
 * results are reported on the main thread only if no step throws; any exception goes to
 * logSyncException instead.
 */
package com.telravan.ainote

import android.content.Context
import java.io.File

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 下拉刷新 / 启动时(已登录)同步; 30 秒后无论结果都收起刷新圈 */
internal fun MainActivity.syncNow() {
    swipeRefresh?.isRefreshing = true
    // Started apart from the sync job, so the spinner can be stopped even when the sync never
    // finishes.
    lifecycleScope.launch { stopRefreshAfterTimeout(this@syncNow) }
    lifecycleScope.launch(Dispatchers.IO) { syncWithServer() }
}

private suspend fun MainActivity.syncWithServer() {
    val act = this
    val sp = getSharedPreferences("ainote_sync", Context.MODE_PRIVATE)
    // 0 means never synced; it is passed to getDirty and getDirtyDeleted, and below it turns into
    // "fetch everything".
    val since = sp.getLong("last_sync", 0L)
    try {
        // 1. 未同步的笔记上传
        val unsynced = dbHelper.getUnsynced()
        if (unsynced.isNotEmpty()) withContext(Dispatchers.Main) { announceUnsyncedNotes(act, unsynced.size) }
        // Each unsynced note is created on the server; on success its row gets the server id
        // through updateSyncId and its local id goes into created. Failed creates are dropped here
        // and stay unsynced for the next run.
        val created = unsynced.mapNotNull { n -> apiClient.createNote(n.toRequest()).getOrNull()?.let { dbHelper.updateSyncId(n.id, it.id); n.id } }
        // 2. 本地改过的已同步笔记
        var updatedDirty = 0
        // Notes created in step 1 are skipped so they are not sent twice; only successful updates
        // are counted for the toast.
        for (n in dbHelper.getDirty(since)) if (n.id !in created && apiClient.updateNote(n.syncId!!, n.toRequest()).isSuccess) updatedDirty++
        if (updatedDirty > 0) withContext(Dispatchers.Main) { showSyncUpdatedToast(act, updatedDirty) }
        // 3. 本地删除的标记为已删除
        for (n in dbHelper.getDirtyDeleted(since)) apiClient.updateNote(n.syncId!!, n.toRequest().copy(deleted = true))
        // 4. 拉取服务器笔记,按 syncId 合并,跳过本地已删除的
        val skip = locallyDeletedSyncIds()
        var merged = 0
        var downloaded = 0
        // since is sent only when positive, so a first sync with since = 0 passes syncedSince =
        // null.
        val remote = apiClient.getNotes(syncedSince = since.takeIf { it > 0 })
        // A failed fetch is reported but not fatal: getOrNull gives null, the loop runs over an
        // empty list and the remaining steps still run.
        if (remote.isFailure) withContext(Dispatchers.Main) { showSyncErrorToast(act, remote.exceptionOrNull()?.message) }
        for (r in remote.getOrNull().orEmpty()) {
            // Server notes whose id is in skip (deleted here locally) are never re-inserted or
            // overwritten.
            if (r.id in skip) continue
            val local = dbHelper.getBySyncId(r.id)
            // An unknown remote note is inserted unless the server marks it deleted. A known one
            // is overwritten only when the server copy is strictly newer, and it keeps the local
            // row id. Example: remote updatedAt 2000 against local 1500 replaces the row; equal
            // values keep the local copy.
            if (local == null) { if (!r.deleted) { dbHelper.insert(r.toNote()); downloaded++ } }
            else if (r.updatedAt > local.updatedAt) { dbHelper.update(r.toNote().copy(id = local.id), false); merged++ }
        }
        // 5. 附件:服务器上还没有附件的已同步笔记,上传本地文件
        val failed = dbHelper.getAllSynced().count { n ->
            n.attachmentPath.isNotEmpty() && File(n.attachmentPath).exists() &&
                runCatching { apiClient.getNoteAttachments(n.syncId!!) }.getOrNull()?.getOrNull()?.isEmpty() == true &&
                apiClient.uploadAttachment(n.attachmentPath, n.syncId).isFailure
        }
        // 6. 记忆:先拉取,再把本地全部推上去
        val memories = MemoryDbHelper(act)
        // Server memories are saved locally first, so the full local set pushed next includes
        // them; a failed fetch just pushes the local set.
        apiClient.getMemories().getOrNull()?.forEach { memories.save(it.key, it.value) }
        apiClient.syncMemories(memories.getAll().map { ApiClient.MemoryItem(key = it.key, value = it.value) })
        // Reached only when no step above threw, so the next run's since window starts here.
        sp.edit().putLong("last_sync", System.currentTimeMillis()).apply()
        withContext(Dispatchers.Main) {
            if (failed > 0) announceFailedUploads(act, failed)
            if (created.size + updatedDirty > 0) announcePushedNotes(act, created.size + updatedDirty)
            logSyncedAndReload(act, merged, downloaded)
            // The success path stops the spinner here; the catch branch below does not touch it,
            // which leaves that to the timeout coroutine.
            swipeRefresh?.isRefreshing = false
        }
    } catch (e: Exception) {
        // An error from any step ends the sync here without updating last_sync.
        withContext(Dispatchers.Main) { logSyncException(e, act) }
    }
}
