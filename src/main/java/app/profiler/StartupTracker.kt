package app.profiler

import app.events.Event
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.EventBusType
import com.calletro.session.SessionStorage
import com.calletro.util.APLogger
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Tracks app startup milestones.
 */
internal object StartupTracker {

    const val TAG = "StartupTracker"

    // Predefined milestones
    const val MILESTONE_APP_LAUNCHED = "app_launched"
    const val MILESTONE_APP_PRESENTED = "app_presented"
    const val MILESTONE_HOME_LOADED = "app_home_loaded"
    const val MILESTONE_HOOK_STARTED = "hook_started"
    const val MILESTONE_HOOK_ENDED = "hook_ended"

    // Predefined keys for milestone data
    const val KEY_PLUGIN_ID = "plugin_id"
    const val KEY_HOOK_TYPE = "hook_type"
    const val KEY_HOOK_DURATION = "hook_duration"
    const val KEY_APP_LOADING_DURATION = "loading_duration"

    // Predefined values for KEY_HOOK_TYPE
    const val HOOK_TYPE_PRE = "pre"
    const val HOOK_TYPE_POST = "post"

    /**
     * Guarded by its own monitor. The first entry marks the start of the current session.
     */
    private val milestones = mutableListOf<Milestone>()

    /**
     * Sets a random UUID as the session id value in the storage.
     * This value is used as a separator between multiple startup sessions
     */
    fun createSessionId() {
        val uuid = UUID.randomUUID().toString()

        SessionStorage.set("session_id", uuid)
    }

    /**
     * Start tracking milestones.
     */
    fun restart() {
        // The monitor is reentrant, so onMilestone can take it again inside this block. Clearing
        // the list, setting the new id and adding the launch milestone happen as one step.
        synchronized(milestones) {
            milestones.clear()

            // Generate session id
            createSessionId()

            // Start the new session
            onMilestone(MILESTONE_APP_LAUNCHED)
        }
    }

    /**
     * Returns the startup session (milestones sequence) start time.
     */
    fun getStartTime(): Long {
        return synchronized(milestones) {
            // Without restart there is no first milestone. The current time is returned so callers
            // still get a value.
            if (milestones.isEmpty()) {
                APLogger.error(TAG, "getStartTime called without active session")
                System.currentTimeMillis()
            } else {
                milestones[0].timestamp
            }
        }
    }

    /**
     * Mark a milestone and publish it to the event bus
     * @param id milestone id
     * @param data optional milestone data. May be used to store additional information.
     * @param timestamp optional milestone timestamp. If needed, this parameter may be used to pass a previously recorded timestamp.
     */
    fun onMilestone(
        id: String,
        data: Map<String, String>? = null,
        timestamp: Long = System.currentTimeMillis()
    ) {
        val milestone = Milestone(id = id, data = data, timestamp = timestamp)

        // Only the add is locked, and logging and publishing run outside it. List order is the
        // order of the adds, which need not match timestamp order when a timestamp is passed in.
        synchronized(milestones) {
            milestones.add(milestone)
        }

        APLogger.getLogger().debug(TAG, "onMilestone: $id", data)

        EventBus.instance.publish(Event(milestone, TAG))
    }

    @EventBusType(name = "StartupTracker.Milestone")
    data class Milestone(
        @SerializedName("id") val id: String,
        @SerializedName("data") val data: Map<String, String>?,
        @SerializedName("timestamp") val timestamp: Long
    )
}
