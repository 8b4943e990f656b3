/*
 * One object that can be collected, can take emits as a collector and accepts setValue; the raw
 * Flow and FlowCollector parents leave collect and emit untyped.
 */
package flow;

/**
 * 继承响应式数据流
 *
 * @see ReadOnlyFlow
 */
public interface MutableFlowValue<T> extends ReadOnlyFlow<T>, Flow, FlowCollector {

    void setValue(T value);
}
