/*
 * Holds two values of one type, set at construction and read back unchanged.
 */
package elsalix.core.datastructures;

public class Pair<T> {

	private T value1;
	private T value2;

	public Pair(T value1, T value2) {
		this.value1=value1;
		this.value2=value2;
	}

	public T getValue1() {
		return value1;
	}

	public T getValue2() {
		return value2;
	}
}
