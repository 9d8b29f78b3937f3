// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. Channels
// meet here by name and pass their values as they are, without the binary codec; invokeMethod and
// listen are the Dart side's end.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The Dart side calls a method on a named channel; the reply comes to result. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);

    /** The Dart side listens on a named event channel; the events come to events. */
    void listen(String channel, Object arguments, EventChannel.EventSink events);
}
