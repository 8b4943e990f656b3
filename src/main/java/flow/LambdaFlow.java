package flow;

import n9.u_2;

import r9.d_2;

import y9.p_2;

/**
 * Hands the collector straight to block. A result equal to s9.b_2.c() is returned as is; anything
 * else becomes u_2.a.
 */
final class LambdaFlow<T> extends AbstractFlow<T> {

    private final p_2<FlowCollector<? super T>, d_2<? super u_2>, Object> block;

    public LambdaFlow(p_2<? super FlowCollector<? super T>, ? super d_2<? super u_2>, ? extends Object> block) {
        this.block = (p_2<FlowCollector<? super T>, d_2<? super u_2>, Object>) (p_2) block;
    }

    @Override
    public Object collectWith(FlowCollector<? super T> collector,
                              d_2<? super u_2> continuation) {

        Object result = block.invoke(collector, continuation);

        if (result == s9.b_2.c()) {
            return result;
        }

        return u_2.a;
    }
}
