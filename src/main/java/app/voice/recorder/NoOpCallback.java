/*
 * Two shared callbacks that accept an int and do nothing with it; VoiceRecorderPlugin passes them
 * to stopAndNotify when pausing, where no JavaScript call waits for an answer.
 */
package app.voice.recorder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpCallback extends Lambda<Unit> implements Function1<Integer, Unit> {

  public static final NoOpCallback first = new NoOpCallback(0);

  public static final NoOpCallback second = new NoOpCallback(1);

  @Override
  public final Unit invoke(Integer p1) {
    switch (index) {
      case 0:
        p1.intValue();
        return Unit.INSTANCE;
      case 1:
        p1.intValue();
        return Unit.INSTANCE;
    }
    // Only indexes 0 and 1 return normally.
    throw null;
  }

  public NoOpCallback(int index) {
    super(1);
    this.index = index;
  }

  public final int index;
}
