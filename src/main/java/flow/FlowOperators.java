/*
 * An unchecked cast that widens a Flow<? extends T> to Flow<T>, returning the same instance.
 */
package flow;

final class FlowOperators {

    @SuppressWarnings("unchecked")
    static <T> Flow<T> copyOf(Flow<? extends T> flow) {
        return (Flow<T>) flow;
    }
}
