/*
 * Kotlin zero-argument function that returns Unit, with two shared instances, NO_OP and UNIT, that
 * behave the same when invoked.
 */
package app.permission;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UnitFunction extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public final Unit invoke() {
        switch (this.index) {
            case 0: return Unit.INSTANCE;
            case 1: return Unit.INSTANCE;
        }

        // Any index other than 0 or 1 reaches this line and throws a NullPointerException.
        throw null;
    }

    public static final UnitFunction NO_OP = new UnitFunction(0);
    public static final UnitFunction UNIT = new UnitFunction(1);

    public UnitFunction(int index) {
        // Arity 0 is passed to Kotlin's Lambda base to match Function0.
        super(0);
        this.index = index;
    }

    public final int index;
}
