package flow;

import ha.a_2;
import ha.r_2;

import n9.u_2;

import r9.d_2;
import r9.g_2;

import y9.p_2;

/**
 * Channel-based flow. The block receives an r_2 and a continuation. Context, capacity and overflow
 * policy go to the ja.a_2 base.
 */
class BlockFlow<T> extends ja.a_2<T> {

    // 持有代码块
    private final p_2<r_2<? super T>, d_2<? super u_2>, Object> block;

    public BlockFlow(
            p_2<? super r_2<? super T>, ? super d_2<? super u_2>, ? extends Object> block,
            g_2 context,
            int capacity,
            a_2 onBufferOverflow
    ) {
        super(context, capacity, onBufferOverflow);

        // 消除泛型检查
        this.block = (p_2<r_2<? super T>, d_2<? super u_2>, Object>) (p_2) block;
    }

    /**
     * 执行代码块，结果为 {@code s9.b_2.c()} 时原样返回，否则返回 {@code u_2.a}
     */
    @Override
    protected Object d(r_2<? super T> channel, d_2<? super u_2> continuation) {
        Object result = block.invoke(channel, continuation);

        if (result == s9.b_2.c()) {
            return result;
        }

        return u_2.a;
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
