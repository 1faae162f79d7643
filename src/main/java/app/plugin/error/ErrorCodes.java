/*
 * Holds the shared error payloads that plugins send to JavaScript callbacks. Each is a HashMap
 * with an integer "code" and a "message" string, built once in the static initializer and reused
 * for every reply, so changing one map alters every later reply that sends it. The exposed codes
 * are -1 unknown, 1 parameter, 2 permission, 5 missing file, 6 network, 7 no player, 8 response, 9
 * server and 10 not supported.
 */
package app.plugin.error;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Map;

public final class ErrorCodes {

    /**
     * Empty companion instance: it carries no state, and its constructor ignores the marker
     * argument.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Fallback payload with code -1, the only negative code.
     */
    public static final Map<String,Object> UNKNOWN_ERROR;

    public static final Map<String,Object> PARAMETER_ERROR;

    public static final Map<String,Object> PERMISSION_DENIED;

    public static final Map<String,Object> FILE_NOT_EXISTS;

    public static final Map<String,Object> NETWORK_ERROR;

    public static final Map<String,Object> NO_PLAYER;

    public static final Map<String,Object> NOT_SUPPORTED;

    /** A reply arrived but is not in the expected format. */
    public static final Map<String,Object> RESPONSE_ERROR;

    /** The server answered with an error of its own. */
    public static final Map<String,Object> SERVER_ERROR;

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
        }
    }

    static {
        Map<String, Object> unknownError = MapsKt.hashMapOf(new Pair<>("code", -1), new Pair<>("message", "Error"));
        UNKNOWN_ERROR = unknownError;
        Map<String, Object> parameterError = MapsKt.hashMapOf(new Pair<>("code", 1), new Pair<>("message", "Parameter Error"));
        PARAMETER_ERROR = parameterError;
        Map<String, Object> permissionDenied = MapsKt.hashMapOf(new Pair<>("code", 2), new Pair<>("message", "Permission Denied"));
        PERMISSION_DENIED = permissionDenied;
        Map<String, Object> cameraNotOpened = MapsKt.hashMapOf(new Pair<>("code", 3), new Pair<>("message", "Camera not opened"));
        Map<String, Object> noData = MapsKt.hashMapOf(new Pair<>("code", 4), new Pair<>("message", "No Data"));
        Map<String, Object> fileNotExists = MapsKt.hashMapOf(new Pair<>("code", 5), new Pair<>("message", "File does not exists"));
        FILE_NOT_EXISTS = fileNotExists;
        Map<String, Object> networkError = MapsKt.hashMapOf(new Pair<>("code", 6), new Pair<>("message", "Network Error"));
        NETWORK_ERROR = networkError;
        Map<String, Object> noPlayer = MapsKt.hashMapOf(new Pair<>("code", 7), new Pair<>("message", "No Player"));
        NO_PLAYER = noPlayer;
        // NOT_SUPPORTED takes code 10 although it is built before codes 8 and 9, so the numbers do
        // not follow declaration order; check every value here before adding a new code to avoid a
        // clash.
        Map<String, Object> notSupported = MapsKt.hashMapOf(new Pair<>("code", 10), new Pair<>("message", "Not Supported"));
        NOT_SUPPORTED = notSupported;
        Map<String, Object> responseError = MapsKt.hashMapOf(new Pair<>("code", 8), new Pair<>("message", "Response Error"));
        RESPONSE_ERROR = responseError;
        Map<String, Object> serverError = MapsKt.hashMapOf(new Pair<>("code", 9), new Pair<>("message", "Server Error"));
        SERVER_ERROR = serverError;
    }
}
