/*
 * Gives Gson the type Map<String, ?> so that a JSON object parses into a map with string keys.
 */
package app.plugin.speakingcountdown;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class ResultTypeToken extends TypeToken<Map<String, ? extends Object>>
{
    public ResultTypeToken()
    {
    }
}
