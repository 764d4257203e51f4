package app.xray

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink

/**
 * A sink that keeps every logged event and publishes the list as [LiveData].
 */
internal class LiveEventSink : ISink {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only changed on the main thread.
     */
    private val events = mutableListOf<Event>()
    private val liveEvents = object : MutableLiveData<List<Event>>() {
        init {
            postValue(events)
        }
    }

    fun getLiveEvents(): LiveData<List<Event>> = liveEvents

    override fun log(event: Event) {
        // Callers may log from any thread, so every change to events is posted to the main thread.
        handler.post { addEventOnHandler(event) }
    }

    private fun addEventOnHandler(event: Event) {
        // This method is always called on the main thread, so we're safe to use `events` directly.
        events.add(event)
        // The same list instance is passed on every call.
        liveEvents.setValue(events)
    }
}
