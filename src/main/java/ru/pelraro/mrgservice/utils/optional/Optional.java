package ru.pelraro.mrgservice.utils.optional;

/**
 * Holds a value that may be absent.
 */
public class Optional<T> {
	private final T value;

	private Optional(T value) {
		this.value = value;
	}

	/**
	 * of(null) gives an empty Optional, and get on it returns null.
	 */
	public static <T> Optional<T> of(T value) {
		return new Optional<>(value);
	}

	public boolean isPresent() {
		return value != null;
	}

	public T get() {
		return value;
	}
}
