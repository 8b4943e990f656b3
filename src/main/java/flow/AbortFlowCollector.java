/*
 * Holds a Throwable and throws it, unchecked, from emit instead of delivering a value, so any
 * collection that emits into this collector ends with that exception.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class AbortFlowCollector implements FlowCollector<Object> {

    // 用于上抛异常结束整个流
    public Throwable exception;

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        throw AbortFlowCollector.<RuntimeException>sneakyThrow(exception);
    }

    // 绕过受检异常检查直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
