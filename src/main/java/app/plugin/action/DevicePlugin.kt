/*
 * Serves the web page's device commands: execute dispatches on the command string and answers
 * through manager.callJavascript with the caller's callback id. Some commands reply at once. Some
 * post a Runnable task to the WebView or the activity's UI thread, which does the work and may
 * reply later. Others only store the callback id in a field, so that onPause, onResume and
 * fireHandleBackKeyEvent can push later events to the same page callback. onInit clears all stored
 * ids and detaches the keyboard listener.
 */
package app.plugin.action

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import app.permission.PermissionCallback
import app.plugin.error.ErrorCodes
import app.webview.js.JsInterfaceManager
import app.webview.js.JsPlugin
import com.brabezo.april30.android.MainActivity

class DevicePlugin(context: Context, manager: JsInterfaceManager) : JsPlugin(context, manager) {
    override fun getPluginId() = "DevicePlugin"
    /**
     * Set by AddKeyboardListenerTask; removeKeyboardListener detaches it from MainActivity and
     * sets it back to null.
     */
    var keyboardListener: MainActivity.VisibilityListener? = null
    /**
     * These three ids are page callback ids; null means no handler is registered. The matching set
     * and remove commands update them, and onInit clears them.
     */
    var backKeyHandlerId: String? = null
    var keyboardListenerId: String? = null
    var lifeCycleListenerId: String? = null
    override fun onDestroy() {

    }

    /**
     * Clears every stored callback id and detaches the keyboard listener, so nothing registered
     * before init keeps receiving events.
     */
    override fun onInit() {
        keyboardListenerId = null
        removeKeyboardListener()
        lifeCycleListenerId = null
        if( context is MainActivity ) {
            (context as MainActivity).applyKeepScreenOn()
        }
        backKeyHandlerId = null
    }

    /**
     * The id is copied to a local val so that the null check smart-casts; the var property itself
     * cannot be smart-cast. The id is not cleared, so one registration receives every pause and
     * every resume.
     */
    override fun onPause() {
        val listenerId = lifeCycleListenerId
        if( listenerId != null ) {
            manager.callJavascript(listenerId, mapOf(
                Pair("state", "pause")
            ), true, false)
        }
    }

    override fun onResume() {
        val listenerId = lifeCycleListenerId
        if( listenerId != null ) {
            manager.callJavascript(listenerId, mapOf(
                Pair("state", "resume")
            ), true, false)
        }
    }

    /**
     * Commands not matched by any branch get no reply.
     */
    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        if( command == "requestPermissions" ) {
            val arrayPermission = params["permissions"]
            var response: Map<String, Any>
            var success = true
            // Each group name is expanded to its permissions. For example, ["Storage", "Foo"]
            // gives READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE, and "Foo" adds nothing. If
            // no permission results, the page gets a success reply with an empty map.
            if( arrayPermission != null ) {
                val permissionList = ArrayList<String>()
                if( arrayPermission is List<*> ) {
                    for( groupObj in arrayPermission ) {
                        if( groupObj != null && groupObj is String ) {
                            val group = groupObj as String
                            for( permission in permissionsForGroup(group) ) {
                                permissionList.add(permission)
                            }
                        }
                    }
                }

                if( permissionList.size > 0 ) {
                    // The early return skips the immediate reply below; the answer goes through
                    // AvailabilityTask, which holds the callback id.
                    val callback = AvailabilityTask(this, callbackId)
                    if( permissionList.size > 0 && context is PermissionCallback ) {
                        val array = permissionList.toTypedArray()
                        (context as PermissionCallback).onResult(array, callback)
                    }
                    return
                }
                else {
                    response = emptyMap()
                }
            }
            else {
                response = ErrorCodes.PARAMETER_ERROR
                success = false
            }
            manager.callJavascript(callbackId, response, success)
        }
        else if( command == "getPermissions" ) {
            // The response has one entry per permission, and duplicates are not merged. For
            // example, ["RecordVideo", "RecordAudio"] gives four entries, with
            // MODIFY_AUDIO_SETTINGS listed twice under different groups. A parameter that is not a
            // list yields an empty list and success.
            val arrayPermission = params["permissions"]
            var response: Map<String, Any>
            var success = true
            if( arrayPermission != null ) {
                Log.d("Tag", "Has Permissions")
                val list = ArrayList<Map<String, Any>>()
                if( arrayPermission is List<*> ) {
                    for( groupObj in arrayPermission ) {
                        if( groupObj != null && groupObj is String ) {
                            val group = groupObj as String
                            Log.d("Tag", "Check Permission")
                            for( permission in permissionsForGroup(group) ) {
                                // This only reads the current grant state; it does not prompt the
                                // user.
                                val granted = ActivityCompat.checkSelfPermission(
                                    context,
                                    permission
                                ) == PackageManager.PERMISSION_GRANTED
                                list.add(mapOf(
                                    Pair("group", group),
                                    Pair("name", permission),
                                    Pair("isGranted", granted)
                                ))
                            }
                        }
                    }
                }
                response = mapOf(
                    Pair("permissions", list)
                )
            }
            else {
                response = ErrorCodes.PARAMETER_ERROR
                success = false
            }
            manager.callJavascript(callbackId, response, success)
        }
        else if( command == "setKeepScreenOn" ) {
            val keep = params["keep"]
            if( keep != null ) {
                if( keep is Boolean ) {
                    if( keep == true ) {
                        // KeepScreenOnTask receives 0 when keep is true and 1 when it is false;
                        // View.post runs it on the UI thread.
                        manager.webView.post(KeepScreenOnTask(0, this, callbackId))
                    } else {
                        manager.webView.post(KeepScreenOnTask(1, this, callbackId))
                    }
                }
            }
            else {
                manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
        }
        else if( command == "setKeyboardStateListener" ) {
            // The id is stored now, but the listener is attached later on the UI thread, and no
            // immediate reply is sent.
            keyboardListenerId = callbackId
            manager.webView.post(AddKeyboardListenerTask(this))
        }
        else if( command == "removeKeyboardStateListener" ) {
            keyboardListenerId = null
            // Removal is posted, but the reply is sent right away, so the page can receive it
            // before the listener is actually detached.
            manager.webView.post(RemoveKeyboardListenerTask(this));
            manager.callJavascript(callbackId, emptyMap(), true)
        }
        else if( command == "setLifeCycleListener" ) {
            lifeCycleListenerId = callbackId
        }
        else if( command == "removeLifeCycleListener" ) {
            lifeCycleListenerId = null
            manager.callJavascript(callbackId, emptyMap(), true)
        }
        else if( command == "gotoHome" ) {
            // The reply goes out immediately, while MoveToBackTask runs later on the UI thread.
            val activity = context
            if( activity is Activity ) {
                activity.runOnUiThread(MoveToBackTask(activity))
            }
            manager.callJavascript(callbackId, emptyMap(), true)
        }
        else if( command == "exitApp" ) {
            // Neither exitApp nor restartApp sends a reply to the page.
            val activity = context
            if( activity is Activity ) {
                activity.runOnUiThread(ExitAppTask(activity))
            }
        }
        else if( command == "restartApp" ) {
            val activity = context
            if( activity is Activity ) {
                activity.runOnUiThread(RestartAppTask(this))
            }
        }
        else if( command == "getNetworkState" ) {
            manager.webView.post(NetworkStateTask(this, callbackId))
        }
        else if( command == "setBackKeyHandler" ) {
            backKeyHandlerId = callbackId
        }
        else if( command == "removeBackKeyHandler" ) {
            backKeyHandlerId = null
            manager.callJavascript(callbackId, emptyMap(), true)
        } else if( command == "getAppCode") {
            Log.d("DevicePlugin", "hihi : " + callbackId + ", " + params.toString());

            // Replies with a fixed version value.
            manager.callJavascript(callbackId, mapOf(
                Pair("version", 17)
            ), true)
        }
    }

    /**
     * Returns a new list on each call. Matching is exact, so an unknown or differently cased name
     * such as "storage" returns an empty list.
     */
    fun permissionsForGroup(from: String): ArrayList<String> {
        return if( from == "RecordVideo" ) {
            arrayListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
        }
        else if( from == "RecordAudio" ) {
            arrayListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
        }
        else if( from == "Storage" ) {
            arrayListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            ArrayList<String>()
        }
    }

    /**
     * Detaches only from a live MainActivity, but clears the field in every case. Because
     * AddKeyboardListenerTask calls this before creating a new listener, the plugin never holds
     * more than one listener reference.
     */
    fun removeKeyboardListener() {
        if( keyboardListener != null ) {
            val context = context
            if( context is MainActivity ) {
                if( !context.isDestroyed && !context.isFinishing ) {
                    context.removeVisibilityListener(keyboardListener!!)
                }
            }
        }
        keyboardListener = null
    }

    /**
     * Sends the back-key event to the page's back-key handler. The id is kept for later presses.
     */
    fun fireHandleBackKeyEvent() {
        // Copied to a local val so that the null check smart-casts.
        val handlerId = backKeyHandlerId
        if( handlerId != null ) {
            manager.callJavascript(handlerId, emptyMap(), true, false)
        }
    }

}
