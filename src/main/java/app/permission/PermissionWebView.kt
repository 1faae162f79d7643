package app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.ContextCompat
import config.Logger
import lib.webview.FileChooserWebView

class PermissionWebView : FileChooserWebView {

    constructor(context: Context) : super(context, null, 0)

    override fun openFileInput(uploadMessage: ValueCallback<Uri>?, uploadMessageLP: ValueCallback<Array<Uri>>?, acceptCamera: Boolean, acceptVideo: Boolean, acceptAudio: Boolean) {

        // Permission 체크
        Logger.e("WebView", "Check Permission")
        // On full grant openFileInput runs again with the same arguments, which repeats the check and
        // then reaches super.openFileInput.
        val permissionResult: PermissionResult = object : PermissionResult() {
            override fun onFinished() {
                if (isAllGranted) {
                    Logger.e("WebView", "OK Permission") // 허가되면 다시 함수 호출
                    this@PermissionWebView.openFileInput(uploadMessage, uploadMessageLP, acceptCamera, acceptVideo, acceptAudio)
                } else {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessageLP?.onReceiveValue(null)
                }
            }
        }
        // All three must be granted; any one missing stops the call.
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val denyArray = ArrayList<String>()
        for (permission in permissions) {
            val permissionState = ContextCompat.checkSelfPermission(context, permission)
            if (permissionState != PackageManager.PERMISSION_GRANTED) denyArray.add(permission)
        }

        // 거부된 권한 확인
        if (denyArray.isNotEmpty()) {
            // Only a PermissionCallback context is asked to request permissions; either way this
            // call returns without calling super.openFileInput, and a denial or a context that can't
            // ask answers the page's callbacks with null.
            if (context is PermissionCallback) {
                (context as PermissionCallback).onResult(denyArray.toTypedArray<String>(), permissionResult)
            } else {
                uploadMessage?.onReceiveValue(null)
                uploadMessageLP?.onReceiveValue(null)
            }
            Logger.e("WebView", "NOT Permission")
            return
        }

        // 권한 있음
        Logger.e("WebView", "super openFileInput")
        super.openFileInput(uploadMessage, uploadMessageLP, acceptCamera, acceptVideo, acceptAudio)
    }

    override fun init(context: Context) {
        super.init(context)
    }

    var onScrollChangedListenerCompat: ScrollListener? = null
    interface ScrollListener { fun onScrolled(webView: WebView, x: Int, y: Int, oldX: Int, oldY: Int) }
    override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
        super.onScrollChanged(x, y, oldX, oldY)
        // Called after the base class has handled the scroll.
        onScrollChangedListenerCompat?.onScrolled(this, x, y, oldX, oldY)
    }

}
