/*
 * Sorts suggestions by ascending order value. compareTo ranks any suggestion above null and throws
 * ClassCastException for other types. The name argument is not stored.
 */
package app.book;

public class Suggestion implements Comparable<Object> {
	protected final int order;
    protected final String key;

    public Suggestion(int order, String name, String key) {
		this.order = order;
		this.key = key;
    }

	@Override
	public int compareTo(Object obj) {
		if (obj == null) {
			return 1;
		}

		final Suggestion v = ((Suggestion)obj);
		return (order - v.order);
	}

    public String getKey() {
    	return key;
    }
}
