package flow;

import n9.u_2;

import r9.d_2;

/**
 * Each call carries a continuation and returns Object rather than void.
 */
public interface Flow<T> {

    /**
     * 收集数据
     *
     * @param collector 数据收集器
     */
    Object collect(FlowCollector<? super T> collector, d_2<? super u_2> continuation);
}
