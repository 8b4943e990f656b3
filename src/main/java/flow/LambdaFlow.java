/*
 * Runs the block directly in the collecting coroutine with the caller's collector and no channel
 * in between, so each emit reaches the collector while the block is still running.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Hands the collector straight to block. A result equal to IntrinsicsKt.getCOROUTINE_SUSPENDED() is returned as is; anything
 * else becomes Unit.INSTANCE.
 */
final class LambdaFlow<T> extends AbstractFlow<T> {

    private final Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object> block;

    public LambdaFlow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        // Unchecked cast from the wildcard parameter types to the exact Function2 signature; after
        // erasure it performs no run-time check.
        this.block = (Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object>) block;
    }

    /**
     * Nothing here catches exceptions, so anything the block throws, such as an abort raised
     * through AbortFlowCollector, goes straight back to the caller.
     */
    @Override
    public Object collectWith(FlowCollector<? super T> collector,
                              Continuation<? super Unit> continuation) {

        Object result = block.invoke(collector, continuation);

        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }

        return Unit.INSTANCE;
    }
}
