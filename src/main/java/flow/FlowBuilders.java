package flow;

import ha.r_2;

import n9.u_2;

import r9.d_2;

import y9.p_2;

final class FlowBuilders {

    public static <T> Flow<T> blockFlow(
            p_2<? super r_2<? super T>, ? super d_2<? super u_2>, ? extends Object> block) {

        // Only block varies. Changing the other arguments changes every flow() result.
        return new ChannelBlockFlow<>(block, null, 0, null, 14, null);
    }

    public static <T> Flow<T> collectorFlow(
            p_2<? super FlowCollector<? super T>, ? super d_2<? super u_2>, ? extends Object> block) {

        return new LambdaFlow<>(block);
    }
}
