/*
 * Handles the HTTP reply to a plugin request and answers JavaScript under requestId. Success needs
 * a 2xx status and a body that Gson reads as a map whose "result" string equals "ok" in any letter
 * case. Any other reply, including an unreadable body, answers PARAMETER_ERROR. A transport
 * failure answers NETWORK_ERROR instead.
 */
package app.plugin.speakingcountdown;

import android.util.Log;

import app.plugin.error.ErrorCodes;
import app.util.AppUtils;
import com.google.gson.Gson;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public final class HttpCallback implements Callback
{
    public HttpCallback(SpeakingCountDownPlugin owner, String requestId)
    {
        this.owner = owner;
        this.requestId = requestId;
    }


    public final SpeakingCountDownPlugin owner;

    public final String requestId;

    @Override
    public void onResponse(Call call, Response response)
    {
        Log.d("OkHttp", "onResponse");

        boolean success = false;

        int code = response.code();
        boolean isSuccessful = code >= 200 && code <= 299;
        if (isSuccessful)
        {
            ResponseBody body = response.body();
            if (body != null)
            {
                try
                {
                    BufferedSource source = body.source();
                    String resultStr;
                    try
                    {
                        MediaType contentType = body.contentType();
                        Charset charset;
                        // The charset comes from Content-Type, with UTF-8 as fallback.
                        // readBomAsCharset lets a byte order mark in the body override it.
                        if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null)
                        {
                            charset = Charsets.UTF_8;
                        }
                        resultStr = source.readString(Util.readBomAsCharset(source, charset));
                    }
                    catch (Throwable throwable)
                    {
                        // Closes the source before rethrowing, so an Exception still lands in the
                        // outer catch with success left false.
                        AppUtils.closeFinally(source, throwable);
                        throw throwable;
                    }
                    AppUtils.closeFinally(source, (Throwable) null);

                    Log.d("OkHttp", resultStr);

                    Gson gson = new Gson();
                    Object obj = gson.fromJson(resultStr, (new ResultTypeToken()).getType());

                    // A JSON null, or a body that is not an object, fails here or in fromJson and
                    // is caught below as a failure.
                    Map result = (Map)obj;
                    Object error = result.get("result");

                    if (error != null && error instanceof String)
                    {
                        // Lowercasing means "OK" and "Ok" both count as success.
                        resultStr = ((String)error).toLowerCase();
                        boolean isPlainSuccess = resultStr.equals("ok");

                        if (isPlainSuccess)
                        {
                            success = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The response is closed on every path, whether or not the body was read.
        response.close();

        Map params;
        boolean ok;
        if (success)
        {
            params = MapsKt.emptyMap();
            ok = true;
        }
        else
        {
            params = ErrorCodes.PARAMETER_ERROR;
            ok = false;
        }

        this.owner.manager.callJavascript(this.requestId, params, ok);
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        // No response exists here, so only the network error is reported.
        Log.d("OkHttp", "Failed");
        e.printStackTrace();

        this.owner.manager.callJavascript(this.requestId, ErrorCodes.NETWORK_ERROR, false);
    }
}
