package flow;

import ha.r_2;
import ha.t_2;

import n9.u_2;

import r9.d_2;

import y9.p_2;

public final class FlowKt {

    /**
     * 流的创建
     *
     * @param block 发射数据的代码块
     * @param <T> 发射的数据
     * @return 返回一个数据流
     */
    public static <T> Flow<T> flow(
            p_2<? super r_2<? super T>, ? super d_2<? super u_2>, ? extends Object> block) {

        // Builds a channel-backed flow. The block sends through r_2 rather than a collector.
        return FlowBuilders.blockFlow(block);
    }

    /**
     * @param flow 数据流
     * @param <T> 流的转发数据
     */
    public static <T> Flow<T> copyOf(Flow<? extends T> flow) {
        return FlowOperators.copyOf(flow);
    }

    public static <T> Object emitAll(FlowCollector<? super T> collector,
                                     t_2<? extends T> channel,
                                     d_2<? super u_2> continuation) {

        return ChannelFlows.emitAll(collector, channel, continuation);
    }

    /**
     * 取消流的收集
     *
     * @param collector 数据收集者
     */
    public static void cancelCollection(FlowCollector<?> collector) {
        // Returns normally unless collector is an AbortFlowCollector. In that case its stored
        // exception is thrown.
        FlowExceptions.throwAbort(collector);
    }

    public static <T> Flow<T> channelFlow(
            p_2<? super FlowCollector<? super T>, ? super d_2<? super u_2>, ? extends Object> block) {

        // Despite the name, no channel is involved here. The block gets the collector directly,
        // via LambdaFlow.
        return FlowBuilders.collectorFlow(block);
    }
}
