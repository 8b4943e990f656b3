package flow;

import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.channels.ReceiveChannel;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

public final class FlowKt {

    /**
     * 流的创建
     *
     * @param block 发射数据的代码块
     * @param <T> 发射的数据
     * @return 返回一个数据流
     */
    public static <T> Flow<T> flow(
            Function2<? super ProducerScope<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {

        // Builds a channel-backed flow. The block sends through ProducerScope rather than a collector.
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
                                     ReceiveChannel<? extends T> channel,
                                     Continuation<? super Unit> continuation) {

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
            Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {

        // Despite the name, no channel is involved here. The block gets the collector directly,
        // via LambdaFlow.
        return FlowBuilders.collectorFlow(block);
    }
}
