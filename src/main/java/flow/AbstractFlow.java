/*
 * Subclasses implement only collectWith; collect is final and forwards the collector and
 * continuation unchanged, so no subclass can bypass it, and the suspend result or suspension
 * marker passes straight through.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Base of the flows that hand the collector to a block; collect delegates to collectWith.
 */
public abstract class AbstractFlow<T> implements Flow<T> {

    public abstract Object collectWith(FlowCollector<? super T> collector, Continuation<? super Unit> continuation);

    @Override
    public final Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> continuation) {
        return collectWith(collector, continuation);
    }
}
