package flow;

import n9.u_2;

import r9.d_2;

/**
 * Like Flow.collect, emit takes a continuation and returns Object.
 */
public interface FlowCollector<T> {

    /**
     * 发射数据
     *
     * @param t 流发射的元素
     */
    Object emit(T t, d_2<? super u_2> continuation);
}
