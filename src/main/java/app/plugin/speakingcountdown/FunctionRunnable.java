/*
 * Wraps a Kotlin no-argument function as a Runnable, invoking it on each run and ignoring its
 * result.
 */
package app.plugin.speakingcountdown;

import kotlin.jvm.functions.Function0;

public final class FunctionRunnable implements java.lang.Runnable
{
    public FunctionRunnable(Function0 function)
    {
        this.function = function;
    }


    public final Function0 function;

    @Override
    public final void run()
    {
        function.invoke();
    }

}
