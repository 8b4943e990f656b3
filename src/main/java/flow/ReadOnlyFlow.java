package flow;

/**
 * 不可变的响应式数据流
 *
 * @see MutableFlowValue
 */
public interface ReadOnlyFlow<T> extends Flow {
}
