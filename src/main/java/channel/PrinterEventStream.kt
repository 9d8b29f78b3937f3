package channel

import io.flutter.plugin.common.EventChannel

/**
 * Holds the sink of the event channel while the Dart side listens.
 */
object PrinterEventStream : EventChannel.StreamHandler {
    @Volatile
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun currentSink(): EventChannel.EventSink? = sink
}
