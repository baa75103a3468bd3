package com.talsatix.desktop.transcribe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile

/**
 * Turns local transcription on and off, gets its speech model, and reports
 * what it is doing.
 *
 * Threading:
 *
 *  * The on/off setting is read and written on [io].
 *  * The model check, download and removal run on [worker].
 *  * The snapshot-state fields [on] and [model] are written only on the
 *    Compose thread, via [main].
 *
 * Two plain (non-snapshot) fields, [onNow] and [readyNow], shadow [on] and
 * the model readiness so they can be read from any thread.
 */
class TranscribeControls(
    private val store: () -> LocalStore,
    private val io: Executor,
    private val main: Executor,
    private val worker: Executor,
    private val models: ModelStore,
    private val changed: () -> Unit,
    private val log: (String) -> Unit = {},
) {
    var on by mutableStateOf(false)
        private set
    var model: ModelUi by mutableStateOf(ModelUi.Absent)
        private set

    /** Thread-safe mirrors of [on] and the model readiness. */
    @Volatile private var onNow = false
    @Volatile private var readyNow = false
    private val cancelled = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)

    fun enabled() = onNow

    fun modelReady() = readyNow

    fun load() {
        io.execute {
            // A missing or unreadable setting counts as off.
            val v = runCatching { store().setting(AccountId.DEVICE, KEY_ON) == "1" }.getOrDefault(false)
            onNow = v
            main.execute { on = v }
        }
        // Model file checks are IO too, so they stay off the Compose thread.
        worker.execute {
            val ready = models.isReady()
            readyNow = ready
            main.execute {
                // A download started before this check ends keeps its Downloading state.
                if (model !is ModelUi.Downloading) model = if (ready) ModelUi.Ready else ModelUi.Absent
            }
            // With the model present, waiting work can start right away.
            if (ready) changed()
        }
    }

    fun turn(v: Boolean) {
        // This writes snapshot state directly, so it must be called on the Compose thread.
        on = v
        onNow = v
        io.execute { runCatching { store().putSetting(AccountId.DEVICE, KEY_ON, if (v) "1" else "0", false) } }
        changed()
    }

    fun download() {
        // Only one download runs at a time. A call made while one is running does nothing.
        if (!downloading.compareAndSet(false, true)) return
        // Reset here so a cancel left over from an earlier run does not stop this one.
        cancelled.set(false)
        model = ModelUi.Downloading(0)
        worker.execute {
            try {
                // Shown progress is capped at 99, so the bar never reaches 100 before verify
                // decides between Ready and Failed. For example, 512 of 1024 gives 50.
                models.download(
                    { done, total ->
                        main.execute { model = ModelUi.Downloading((done * 100 / total).toInt().coerceIn(0, 99)) }
                    },
                    cancelled::get,
                )
                val ok = models.verify()
                readyNow = ok
                main.execute { model = if (ok) ModelUi.Ready else ModelUi.Failed }
                // The model is here, so episodes already waiting behind it can
                // start now.
                if (ok) changed()
            } catch (e: Exception) {
                log("speech model download stopped ${e.javaClass.simpleName}")
                readyNow = false
                // Cancelling is not a failure. Tell them apart so the note does
                // not scold somebody for changing their mind.
                main.execute { model = if (cancelled.get()) ModelUi.Absent else ModelUi.Failed }
            } finally {
                // Cleared in finally, so a failed or cancelled download still lets the next call
                // start.
                downloading.set(false)
            }
        }
    }

    // This only sets the flag. The running download reads it through the cancelled::get passed to
    // models.download.
    fun cancelDownload() = cancelled.set(true)

    fun remove() {
        // Cleared before the files are removed, so readers stop treating the model as usable
        // first.
        readyNow = false
        model = ModelUi.Absent
        worker.execute { runCatching { models.remove() } }
    }

    companion object {
        const val KEY_ON = "transcribe.on"
    }
}
