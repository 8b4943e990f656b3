/*
 * Declares collect in the Java form of a Kotlin suspend call: an explicit Continuation argument
 * and an Object result.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Flow<T> {

    /**
     * 收集数据
     *
     * @param collector 数据收集器
     */
    Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> continuation);
}
