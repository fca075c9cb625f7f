/*
 * Collects analytics events and delivers them as JSON lists to one server endpoint through
 * Retrofit, either at once or in batches. Batched events pass through addToQueue into eventQueue,
 * which is mirrored to SharedPreferences so it survives restarts, and flushEvents sends them when
 * the queue reaches BATCH_SIZE or when the interval timer fires. Only one batch is in flight at a
 * time: startSending claims isSendingEvents, events logged meanwhile wait in tempEventQueue, and
 * the Retrofit callbacks merge them back and release the flag. A SHA-256 key per event, kept in
 * trackedEventIds, drops duplicates both on enqueue and on restore.
 */
package com.utility.dataapieventlogger

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.utility.dataapieventlogger.eventmodel.Event
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

//Instance of this class can only be used for one server endpoint but one instance can be created for each server endpoint
class PhoenixEventLogger(appContext: Context, endpoint: String, userID:String,gameID: String, enableBatching: Boolean, doFlushAsPerBatchSizeAndInterval: Boolean = true) {

    /**
     * Invoked from sendEvent's Retrofit callback after a 2xx response; addToQueue takes no
     * callbacks, so only immediate sends and the public flushEvents report through it.
     */
    interface SuccessCallback{

        fun onSuccess()

    }

    /**
     * Receives either the transport Throwable from Retrofit or an Exception carrying the HTTP
     * status code of an unsuccessful response.
     */
    interface FailureCallback{
        fun onFailure(exception: Throwable)
    }

    /**
     * EVENTLOGGER_PREFERENCE_KEY lives here, so all instances share one copy and each constructor
     * overwrites it with its own gameID; each instance still keeps the SharedPreferences it
     * opened.
     */
    companion object {
        const val EVENTLOGGER_TAG = "PhoenixEventLogger"
        private const val EVENTLOGGER_QUEUE_KEY = "PhoenixEventQueue"
        private const val PHOENIX_VERSION_KEY = "phoenix_library_version"
        private var EVENTLOGGER_PREFERENCE_KEY = EVENTLOGGER_TAG
    }

    /**
     * Queue length that triggers a flush from addToQueue; it is read on every add, so
     * updateMaxBatchSize takes effect with the next batched event.
     */
    private var BATCH_SIZE = 10
    /**
     * Timer period in milliseconds; flushEventsAfterInterval rereads it before each delay.
     */
    private var BATCH_INTERVAL: Long = 1 * 60 * 1000 // 1min
    /**
     * Set by flushEvents and cleared when the batch send finishes; while true, addToQueue routes
     * events to tempEventQueue.
     */
    @Volatile
    private var isSendingEvents = false
    /**
     * The exact list object that flushEvents hands to sendEvent. The callbacks compare against it
     * by identity, so only that batch clears the queue or releases isSendingEvents, while
     * single-event immediate sends leave it alone.
     */
    @Volatile
    private var batchInFlight: List<Event>? = null
    /**
     * Gates only the automatic flushes, meaning the size threshold and the timer; the public
     * flushEvents ignores it.
     */
    private var DO_FLUSH = true
    /**
     * Copied into each Event when it is created, so updateUserID does not alter events already
     * queued.
     */
    private var USER_ID = userID
    private var shouldSendPhoenixLibVersionInPayload = true // by default keep it as true

    /**
     * Pending batched events. flushEvents sends a copy, and clearSentEvents removes them only
     * after a successful response, so after a failure they stay for the next flush.
     */
    internal var eventQueue: ConcurrentLinkedQueue<Event> = ConcurrentLinkedQueue()
    /**
     * Holding area for events logged while a batch is in flight; it is not persisted until a send
     * callback merges it back into eventQueue.
     */
    internal var tempEventQueue: ConcurrentLinkedQueue<Event> = ConcurrentLinkedQueue()
    /**
     * SHA-256 ids of the events held in eventQueue or tempEventQueue. An id is removed only when
     * its event is sent or cleared, so an identical event can be logged again after that.
     */
    private val trackedEventIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Serializes addToQueue coroutines so the duplicate check, the isSendingEvents branch and the
     * size check happen as one step per event.
     */
    private val mutex = Mutex()


    private val serverEndpoint : String
    private var batchEnabled : Boolean
    /**
     * Owns the interval timer; it is replaced by a fresh scope each time the timer restarts,
     * because a cancelled scope cannot launch again.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Runs addToQueue work off the caller's thread; it is never cancelled, so enqueueing continues
     * across timer restarts.
     */
    private val queueScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Time the current interval started; getCurrentBatchedIntervalRemaining reads it, and it is
     * reset whenever the timer restarts.
     */
    @Volatile
    private var lastBatchStartTime = System.currentTimeMillis()

    private lateinit var context: Context
    private val sharedPreferences: SharedPreferences


    private var eventService : EventService
    private var deviceInfo : DeviceInfo
    /**
     * Starts as the local device address from DeviceInfo and is copied into each Event when it is
     * created; it is not part of the duplicate key.
     */
    private lateinit var publicIpAddressToSend : String

    /**
     * The timer starts before restoreEventQueue replaces eventQueue, but its first flush waits one
     * BATCH_INTERVAL, which defaults to one minute.
     */
    init {
        serverEndpoint = endpoint
        batchEnabled = enableBatching
        context =  appContext
        DO_FLUSH = doFlushAsPerBatchSizeAndInterval

        // Scoping the preferences file by gameID keeps the queues of different games apart;
        // instances built with the same gameID read and write the same stored queue.
        EVENTLOGGER_PREFERENCE_KEY = "$EVENTLOGGER_TAG-$gameID"

        sharedPreferences = context.getSharedPreferences(
            EVENTLOGGER_PREFERENCE_KEY, Context.MODE_PRIVATE
        )

        // The endpoint given to the constructor is passed to sendEvents on every call instead.
        eventService = Retrofit.Builder()
            .baseUrl("http://localhost/")  // This is a dummy URL, actual URL will be provided when sending events
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EventService::class.java)

        deviceInfo = DeviceInfo(context)
        publicIpAddressToSend = deviceInfo.getLocalDeviceIpAddress()

        // Without batching no timer runs and every log call sends at once, but the stored queue is
        // still restored.
        if (batchEnabled){
            Log.d(EVENTLOGGER_TAG, "Batch Enabled! Calling StartBatching()")
            setLastBatchStartTimeToCurrent()
            flushEventsAfterInterval()
        }
        restoreEventQueue()

        Log.d(EVENTLOGGER_TAG, "Phoenix Library Version: ${getLibVersion()}")

    }

    /**
     * Affects only events created after the call.
     */
    fun setPublicIpAddToSend(publicIp : String){
        publicIpAddressToSend = publicIp
    }

    fun setShouldSendPhoenixLibVersionInPayload(shouldSend : Boolean){
        shouldSendPhoenixLibVersionInPayload = shouldSend
    }

    /**
     * Rebuilds eventQueue from the JSON written by saveEventQueue and registers each event's id in
     * trackedEventIds. A stored event whose id is already present is dropped: two saved copies
     * with identical user, times, type, gameEventId and payload restore as one. With nothing
     * stored, the empty queue is kept.
     */
    private fun restoreEventQueue() {
        val gson = Gson()
        val eventQueueString = sharedPreferences.getString(EVENTLOGGER_QUEUE_KEY, null)
        if (eventQueueString != null) {
            val type = object : TypeToken<ConcurrentLinkedQueue<Event>>() {}.type
            val storedQueue = gson.fromJson<ConcurrentLinkedQueue<Event>>(eventQueueString, type)
            val deduplicatedQueue = ConcurrentLinkedQueue<Event>()
            for (event in storedQueue) {
                val eventId = generateUniqueEventId(event)
                if (trackedEventIds.add(eventId)) {
                    deduplicatedQueue.add(event)
                } else {
                    Log.w(EVENTLOGGER_TAG, "Duplicate event dropped while restoring queue. eventId = $eventId")
                }
            }
            eventQueue = deduplicatedQueue
        }
        Log.d(EVENTLOGGER_TAG, "restoreEventQueue = ${eventQueue.size}")
    }

    /**
     * No bounds check: with 0 or a negative value, eventQueue.size >= BATCH_SIZE is always true,
     * so every batched event triggers a flush attempt.
     */
    fun updateMaxBatchSize(maxBatchSize : Int){
        BATCH_SIZE = maxBatchSize
    }

    /**
     * With false, batched events only accumulate and persist until the public flushEvents is
     * called or flushing is turned back on.
     */
    fun doFlush(doFlushEvents: Boolean){
        DO_FLUSH = doFlushEvents
    }

    /**
     * clearEventQueue and clearSentEvents also call this with the current value, only to restart
     * the timer and reset lastBatchStartTime.
     */
    fun updateMaxBatchInterval(maxBatchInterval: Long) {
        BATCH_INTERVAL = maxBatchInterval
        if (batchEnabled) {
            //When parameter is updated in middle then stop the old timer and create a new one
            cancelTheTimer()
            setLastBatchStartTimeToCurrent()
            flushEventsAfterInterval() // start a new timer with updated time interval
        }
    }

    fun updateUserID(userID: String){
        this.USER_ID = userID
    }

    /**
     * The version key is written into the caller's own HashMap, so the map passed in is modified.
     * Batched events are queued without the callbacks, which apply only when a one-event list is
     * sent at once.
     */
    fun logEvent(eventType: String, eventPayload: HashMap<String, Any>, sendInstantly: Boolean = false, onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        // Construct the payload including the phoenix_library_version
        if (shouldSendPhoenixLibVersionInPayload && isAppDebuggable()) {
            eventPayload[PHOENIX_VERSION_KEY] = getLibVersion()
        }

        if (batchEnabled && !sendInstantly){
            addToQueue(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, null, eventPayload))
        }
        else{
            sendEvent(listOf(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, null, eventPayload)), onSuccess, onFailure)
        }
    }

    /**
     * Same as the first overload, except that gameEventId is stored on the Event and also feeds
     * the duplicate key.
     */
    fun logEvent(eventType: String, eventPayload: HashMap<String, Any>, gameEventId: String, sendInstantly: Boolean = false, onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        if (shouldSendPhoenixLibVersionInPayload && isAppDebuggable()) {
            // Construct the payload including the phoenix_library_version
            eventPayload[PHOENIX_VERSION_KEY] = getLibVersion()
        }
        if (batchEnabled && !sendInstantly){
            addToQueue(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, gameEventId, eventPayload))
        }
        else{
            sendEvent(listOf(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, gameEventId, eventPayload)), onSuccess, onFailure)
        }
    }

    /**
     * Parses the text with jsonToMap first. Malformed JSON throws a JSONException that the catch
     * below only logs, so nothing is queued or sent and no callback is invoked.
     */
    fun logEventWithJSONPayload(eventType: String, eventPayloadString: String, sendInstantly: Boolean = false, onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        try {
            val eventPayload = jsonToMap(eventPayloadString)

            if (shouldSendPhoenixLibVersionInPayload && isAppDebuggable()) {
                // Construct the payload including the phoenix_library_version
                eventPayload[PHOENIX_VERSION_KEY] = getLibVersion()
            }

            if (batchEnabled && !sendInstantly){
                addToQueue(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, null, eventPayload))
            }
            else{
                sendEvent(listOf(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, null, eventPayload)), onSuccess, onFailure)
            }
        }
        catch(e: Exception){
            Log.e(EVENTLOGGER_TAG, "logEventWithJSONPayload failed -> $e")
        }
    }

    /**
     * gameEventId variant of the JSON overload; a parse failure is likewise only logged.
     */
    fun logEventWithJSONPayload(eventType: String, eventPayloadString: String, gameEventId: String, sendInstantly: Boolean = false, onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        try {
            val eventPayload = jsonToMap(eventPayloadString)

            if (shouldSendPhoenixLibVersionInPayload && isAppDebuggable()) {
                // Construct the payload including the phoenix_library_version
                eventPayload[PHOENIX_VERSION_KEY] = getLibVersion()
            }
            if (batchEnabled && !sendInstantly){
                addToQueue(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, gameEventId,  eventPayload))
            }
            else{
                sendEvent(listOf(Event(USER_ID, deviceInfo.getLocalUTCTime(), deviceInfo.getCurrentDeviceTime(), publicIpAddressToSend, eventType, gameEventId, eventPayload)), onSuccess, onFailure)
            }
        }
        catch(e: Exception){
            Log.e(EVENTLOGGER_TAG, "logEventWithJSONPayload failed -> $e")
        }
    }

    /**
     * JSONObject throws on text that is not a JSON object, such as a top-level array "[1]".
     */
    fun jsonToMap(jsonString: String): HashMap<String, Any> {
        val jsonObject = JSONObject(jsonString)
        return jsonObject.toMap()
    }

    /**
     * Converts recursively, so nested objects become HashMaps and arrays become Lists, which gives
     * Gson and canonicalizeValue plain collections; primitives and the JSONObject.NULL sentinel
     * pass through unchanged.
     */
    fun JSONObject.toMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        val keysItr = this.keys()

        while (keysItr.hasNext()) {
            val key = keysItr.next()
            var value = this.get(key)

            when (value) {
                is JSONObject -> value = value.toMap()
                is JSONArray -> value = value.toList()
            }

            map[key] = value
        }
        return map
    }

    /**
     * Keeps element order, which matters for the duplicate key because canonicalizeValue sorts map
     * keys but not list items.
     */
    fun JSONArray.toList(): List<Any> {
        val list = mutableListOf<Any>()

        for (i in 0 until this.length()) {
            var value = this.get(i)

            when (value) {
                is JSONObject -> value = value.toMap()
                is JSONArray -> value = value.toList()
            }

            list.add(value)
        }
        return list
    }

    /**
     * Each call launches its own coroutine, so the caller returns at once, and events logged in
     * quick succession may reach the queue in a different order. Under the mutex a duplicate id
     * returns early. Otherwise the event goes to eventQueue and is persisted, or, while a batch is
     * in flight, it goes to tempEventQueue without being persisted.
     */
    private fun addToQueue(event: Event) {
        Log.d(EVENTLOGGER_TAG, "Add to Queue -> $event")
        queueScope.launch {
            mutex.withLock {

                val eventId = generateUniqueEventId(event)
                if (!trackedEventIds.add(eventId)) {
                    Log.d(EVENTLOGGER_TAG, "Duplicate event detected. Ignoring enqueue request for eventId = $eventId")
                    return@launch
                }

                // Worked case with BATCH_SIZE 10: the tenth add makes the size 10 and calls
                // flushEvents. If that send fails the flag is released, and the eleventh add
                // retries with all eleven events.
                if (!isSendingEvents) {
                    eventQueue.add(event)
                    saveEventQueue()
                    if (eventQueue.size >= BATCH_SIZE && DO_FLUSH) {
                        Log.d(EVENTLOGGER_TAG, "eventQueue > BATCH_SIZE($BATCH_SIZE)! Calling flushEvents()")
                        flushEvents()
                    }
                } else {
                    tempEventQueue.add(event)
                    Log.d("tempEventQueue", "isSendingEvents TRUE! SO Adding to Temp Event Queue size = ${getCurrentTempBatchedEventsSize()} & eventQueue Size = ${getCurrentBatchedEventsSize()}")
                }
            }
        }
    }

    fun getCurrentBatchSize() = BATCH_SIZE
    fun getCurrentBatchInterval() = BATCH_INTERVAL
    fun getLibVersion() = "1.1.20"
    fun getCurrentSetUserID() = USER_ID

    /**
     * Serializes a snapshot of eventQueue with Gson for inspection and removes nothing.
     */
    fun getAllEventInQueue() : String
    {
        return Gson().toJsonTree(eventQueue).asJsonArray.toString()
    }
    fun getCurrentBatchedEventsSize() = eventQueue.size
    fun getCurrentTempBatchedEventsSize() = tempEventQueue.size
    fun getAllEventInTempQueue() : String
    {
        return Gson().toJsonTree(tempEventQueue).asJsonArray.toString()
    }
    /**
     * Negative once the interval is overdue: with BATCH_INTERVAL 60000 and 70000 ms elapsed, it
     * returns -10000.
     */
    fun getCurrentBatchedIntervalRemaining(): Long {
        val elapsedTime = System.currentTimeMillis() - lastBatchStartTime
        return BATCH_INTERVAL - elapsedTime
    }

    /**
     * Only reports the condition; the internal flush paths check size and timer on their own and
     * do not call it.
     */
    fun shouldFlush(): Boolean {
        Log.d(EVENTLOGGER_TAG, "shouldFlush() getCurrentBatchedIntervalRemaining = ${getCurrentBatchedIntervalRemaining()}/${getCurrentBatchInterval()}")
        Log.d(EVENTLOGGER_TAG, "shouldFlush() getCurrentBatchedEventsSize = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")
        return getCurrentBatchedEventsSize() >= BATCH_SIZE || getCurrentBatchedIntervalRemaining() <= 0
    }

    private fun setLastBatchStartTimeToCurrent(){
        lastBatchStartTime = System.currentTimeMillis()
    }

    /**
     * Each loop iteration sleeps a full BATCH_INTERVAL regardless of lastBatchStartTime, so the
     * timer only counts time since it was last started, and a successful batch restarts it through
     * clearSentEvents. The previous scope must be cancelled first, as updateMaxBatchInterval does;
     * otherwise the old loop keeps running alongside the new one.
     */
    private fun flushEventsAfterInterval() {
        Log.d(EVENTLOGGER_TAG, "StartBatching() batch Interval = $BATCH_INTERVAL")
        scope = CoroutineScope(Dispatchers.IO) //reinitializing the scope as a cancelled scope can't launch new coroutines

        scope.launch {
            while (isActive) {
                delay(BATCH_INTERVAL)
                Log.d(EVENTLOGGER_TAG, "StartBatching() -> flushEvents()")
                if(DO_FLUSH) //do flush only if enabled
                {
                    flushEvents()
                }
            }
        }
    }

    /**
     * Sends nothing when the queue is empty or another batch already holds isSendingEvents. The
     * queue is copied so later adds do not change what is sent, and that copy is stored in
     * batchInFlight for the identity checks in sendEvent.
     */
    private fun flushEvents(onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        Log.d(EVENTLOGGER_TAG, "flushEvents Event queue size = ${eventQueue.size}")
        if (!eventQueue.isEmpty() && startSending()) {
            val eventsToSend = ArrayList<Event>()
            eventsToSend.addAll(eventQueue)
            batchInFlight = eventsToSend
            sendEvent(eventsToSend, onSuccess, onFailure)

        }
    }
    /**
     * Public entry point that runs the private flush of the given logger on a new IO coroutine.
     * The catch only sees exceptions thrown while the request is being started, because results
     * arrive through sendEvent's callbacks. When there is nothing to send, or a send is already
     * running, no callback is invoked.
     */
    fun flushEvents(eventLogger: PhoenixEventLogger ,onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Perform the network request and handle the response
                eventLogger.flushEvents(onSuccess, onFailure) //call the internal flush events which sends the queued events
            } catch (e: Throwable) {
                onFailure?.onFailure(Exception("Network request failed with code: $e"))
            }
        }

    }

    /**
     * Atomic test-and-set on this instance's monitor, so two concurrent flushes cannot both start
     * a batch.
     */
    private fun startSending(): Boolean = synchronized(this) {
        if (isSendingEvents) false else { isSendingEvents = true; true }
    }

    /**
     * Only the batch that claimed the flag may release it. The failed events were never removed
     * from eventQueue, so saving here persists them for the next flush.
     */
    private fun endFailedSend(events: List<Event>) {
        if (events !== batchInFlight) return
        batchInFlight = null
        isSendingEvents = false
        saveEventQueue()
    }

    private fun cancelTheTimer()
    {
        scope.cancel()
        Log.d(EVENTLOGGER_TAG, "cancelCoroutineScope is Active = ${scope.isActive}")
    }

    /**
     * Asynchronous: enqueue returns at once and Retrofit calls back later. Both callback paths run
     * for any list, but only the list held in batchInFlight clears the queue or releases the flag.
     */
    private fun sendEvent(events: List<Event>, onSuccess: SuccessCallback? = null, onFailure: FailureCallback? = null) {
        Log.d(EVENTLOGGER_TAG, "sendEvent Events size = ${events.size}")
        val call = eventService.sendEvents(serverEndpoint, events)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful)
                {
                    Log.d(EVENTLOGGER_TAG, "sendEvent Event sent successfully! onSuccess = $onSuccess")
                    onSuccess?.onSuccess() // Invoke the success callback if not null
                    // Identity, not equality: an immediate one-event send that succeeds while a
                    // batch is in flight must not clear that batch's events.
                    if (events === batchInFlight) {
                        batchInFlight = null
                        clearSentEvents(events)
                    }
                    // Saved after clearSentEvents, so the stored copy no longer holds the sent
                    // events and includes the merged temp events.
                    saveEventQueue()
                }
                else
                {
                    Log.e(EVENTLOGGER_TAG, "sendEvent Event sent failed! Response = $response. onFailure = $onFailure")
                    onFailure?.onFailure(Exception("Network request failed with code: ${response.code()}"))
                    // Events parked during the send rejoin eventQueue behind the unsent batch, so
                    // the retry includes them.
                    eventQueue.addAll(tempEventQueue)
                    tempEventQueue.clear()
                    Log.d("tempEventQueue", "send Events Failed! SO Adding Temp Event Queue to Event Queue! temp size = ${getCurrentTempBatchedEventsSize()} & eventQueue Size = ${getCurrentBatchedEventsSize()}")
                    endFailedSend(events)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                onFailure?.onFailure(t) // Invoke the failure callback if not null
                Log.e(EVENTLOGGER_TAG, "sendEvent Event sent failed! Response = $t. onFailure = $onFailure")
                eventQueue.addAll(tempEventQueue)
                tempEventQueue.clear()
                Log.d("tempEventQueue", "send Events Failed! SO Adding Temp Event Queue to Event Queue! temp size = ${getCurrentTempBatchedEventsSize()} & eventQueue Size = ${getCurrentBatchedEventsSize()}")
                endFailedSend(events)
            }
        })


    }

    /**
     * Writes the whole eventQueue as one JSON string; apply() updates memory at once and writes to
     * disk in the background. tempEventQueue is not written.
     */
    internal fun saveEventQueue() {
        val editor = sharedPreferences.edit()
        val gson = Gson()
        editor.putString(EVENTLOGGER_QUEUE_KEY, gson.toJson(eventQueue))
        editor.apply()
        Log.d(EVENTLOGGER_TAG, "saveEventQueue DONE ! Events size = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")
    }

    /**
     * Forgets ids so identical events can be queued again; the ids are recomputed, so they match
     * only if the events still hash the same.
     */
    private fun removeTrackedIds(events: Collection<Event>) {
        if (events.isEmpty()) return
        val idsToRemove = events.map { generateUniqueEventId(it) }.toSet()
        trackedEventIds.removeAll(idsToRemove)
    }

    /**
     * Joins the user id, both timestamps, the type, gameEventId (an empty string when null) and
     * the canonical payload with "|", then returns the SHA-256 as 64 lowercase hex characters. The
     * IP address is left out, so the same event sent from two addresses counts as a duplicate.
     */
    private fun generateUniqueEventId(event: Event): String {
        val canonicalPayload = canonicalizeValue(event.payload)
        val canonicalKey = listOf(
            event.userId,
            event.eventTime.toString(),
            event.eventTimeLocal.toString(),
            event.eventType,
            event.gameEventId ?: "",
            canonicalPayload
        ).joinToString(prefix = "", separator = "|", postfix = "")

        val digest = MessageDigest.getInstance("SHA-256")
        val hashedBytes = digest.digest(canonicalKey.toByteArray(Charsets.UTF_8))
        return hashedBytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Sorting map keys makes the key independent of insertion order: {b=1, a="x"} and {a="x", b=1}
     * both become {a:"x", b:1}. Strings are quoted, so the text "1" and the number 1 give
     * different keys, and entries with null keys are skipped.
     */
    private fun canonicalizeValue(value: Any?): String {
        return when (value) {
            null -> "null"
            is Map<*, *> -> value.entries
                .filter { it.key != null }
                .sortedBy { it.key.toString() }
                .joinToString(prefix = "{", postfix = "}") { entry ->
                    "${entry.key}:${canonicalizeValue(entry.value)}"
                }
            is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { canonicalizeValue(it) }
            is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { canonicalizeValue(it) }
            is IntArray -> value.joinToString(prefix = "[", postfix = "]")
            is LongArray -> value.joinToString(prefix = "[", postfix = "]")
            is ShortArray -> value.joinToString(prefix = "[", postfix = "]")
            is FloatArray -> value.joinToString(prefix = "[", postfix = "]")
            is DoubleArray -> value.joinToString(prefix = "[", postfix = "]")
            is BooleanArray -> value.joinToString(prefix = "[", postfix = "]")
            is ByteArray -> value.joinToString(prefix = "[", postfix = "]") { it.toString() }
            is CharArray -> value.joinToString(prefix = "[", postfix = "]")
            is Number, is Boolean -> value.toString()
            is String -> "\"$value\""
            else -> value.toString()
        }
    }

    /**
     * Combines the current millisecond timestamp, a hyphen and a random UUID string.
     */
    fun generateUniqueUDID(): String {
        val timestamp = System.currentTimeMillis()
        val randomUUID = UUID.randomUUID().toString()
        return "$timestamp-$randomUUID"
    }

    /**
     * Drops every queued event and forgets its id, then persists the queue and restarts the timer.
     * tempEventQueue, batchInFlight and isSendingEvents are untouched, so a batch already in
     * flight still finishes through its callbacks.
     */
    fun clearEventQueue()
    {
        Log.d(EVENTLOGGER_TAG, "clearSentEvents START! Events size = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")
        val removedEvents = eventQueue.toList()
        eventQueue.clear()
        removeTrackedIds(removedEvents)
        saveEventQueue()
        updateMaxBatchInterval(BATCH_INTERVAL)
        Log.d(EVENTLOGGER_TAG, "clearSentEvents DONE! Events size = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")
    }

    /**
     * In sendEvent this runs only for the in-flight batch after a 2xx response. It removes the
     * sent events by equality, so events added after the snapshot stay, and temp events move in
     * with their ids still tracked. The timer restarts before isSendingEvents is cleared. Merged
     * events are not flushed at once even if they reach BATCH_SIZE; they wait for the next add or
     * timer tick.
     */
    internal fun clearSentEvents(events: List<Event>) {
        Log.d(EVENTLOGGER_TAG, "clearSentEvents START! Events size = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")
        eventQueue.removeAll(events.toSet())
        removeTrackedIds(events)
        eventQueue.addAll(tempEventQueue )
        tempEventQueue.clear()

        Log.d("tempEventQueue", "send Events SUCCESS! SO Adding Temp Event Queue to Event Queue! temp size = ${getCurrentTempBatchedEventsSize()} & eventQueue Size = ${getCurrentBatchedEventsSize()}")

        updateMaxBatchInterval(BATCH_INTERVAL) //reset the interval
        isSendingEvents = false


        Log.d(EVENTLOGGER_TAG, "clearSentEvents DONE! Events size = ${getCurrentBatchedEventsSize()}/${getCurrentBatchSize()}")

    }

    fun isAppDebuggable(): Boolean {
        return false
    }
}
