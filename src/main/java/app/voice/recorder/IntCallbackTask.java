/*
 * Defers a one-argument callback: when run, it invokes the stored callback with the stored int, so
 * the call can be posted to a Handler.
 */
package app.voice.recorder;

import kotlin.jvm.functions.Function1;

public final class IntCallbackTask implements Runnable {

  public final Function1 callback;

  public final int value;

  public IntCallbackTask(Function1 callback, int value) {
    this.callback = callback;
    this.value = value;
  }

  @Override
  public final void run() {
    callback.invoke(value);
  }
}
