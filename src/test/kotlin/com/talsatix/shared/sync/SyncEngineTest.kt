/*
 * Checks that SyncEngine resends unsent changes under the same batch id after an exchange that
 * reported the server unreachable.
 */
package com.talsatix.shared.sync

import com.talsatix.desktop.download.StubServer
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals

class SyncEngineTest {
    @Test
    fun changesSentAgainAfterALostAnswerKeepTheirBatchId() {
        val store = StubServer.memoryStore()
        val account = AccountId("a")
        store.putSetting(account, "explicit", "on", true)
        val batches = ArrayList<String>()
        val transport = object : SyncTransport {
            override fun exchange(request: SyncRequest): SyncAnswer {
                // Records the batch id from each request's JSON body; a missing body or batch
                // field throws and fails the test.
                batches += Json.parseToJsonElement(request.body!!).jsonObject["batch"]!!.jsonPrimitive.content
                // The server takes the first send, but its answer is lost on the way back.
                return if (batches.size == 1) SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
                else SyncAnswer.Http(200, """{"cursor":"1","changes":[]}""", null)
            }
        }
        val engine = SyncEngine(store, account, transport, JsonSyncDecoder, object : StoreClock { override fun wallMs() = 1L }, Random(1), null)
        // The first run fails on the unreachable answer; the second gets a 200 with a cursor and
        // no changes and ends Done with an empty set.
        assertEquals(SyncOutcome.Failed, engine.run())
        assertEquals(SyncOutcome.Done(emptySet()), engine.run())
        assertEquals(batches[0], batches[1])
    }
}
