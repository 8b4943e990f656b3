/*
 * Receiving side of a flow: emit takes one element together with the continuation of the emitting
 * coroutine.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface FlowCollector<T> {

    /**
     * 发射数据
     *
     * @param t 流发射的元素
     */
    Object emit(T t, Continuation<? super Unit> continuation);
}
