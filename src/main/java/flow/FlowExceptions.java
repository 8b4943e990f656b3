/*
 * Lets a flow block end its own collection by rethrowing, unchecked, the exception stored in an
 * AbortFlowCollector.
 */
package flow;

final class FlowExceptions {

    public static final void throwAbort(FlowCollector<?> coll) {
        // Any other collector, and null, fails the instanceof test, so the call returns without
        // effect.
        if (coll instanceof AbortFlowCollector) {
            throw FlowExceptions.<RuntimeException>sneakyThrow(((AbortFlowCollector) coll).exception);
        }
    }

    // 绕过受检异常检查直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
