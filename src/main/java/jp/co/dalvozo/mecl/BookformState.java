/*
 * Captures five layout values from a Bookform with capture, so that changedFrom can later report
 * whether any of them now differ. Until capture runs, every field is zero, and changedFrom
 * compares the Bookform against those zeros.
 */
package jp.co.dalvozo.mecl;

class BookformState {

	private int textDir;
	private int ruby;
	private int jiOkuri;
	private int gyoOkuri;
	private int charColor;

	public int getJiOkuri() {
		return jiOkuri;
	}

	/**
	 * Returns true as soon as any one of the five captured values differs from the Bookform's
	 * current value.
	 */
	public boolean changedFrom(Bookform other) {
		return textDir != other.getTextDir() || ruby != other.getbRuby()
				|| gyoOkuri != other.getGyoOkuri()
				|| jiOkuri != other.getJiOkuri()
				|| charColor != other.getCharColor();
	}

	public int getGyoOkuri() {
		return gyoOkuri;
	}

	public void capture(Bookform other) {
		textDir = other.getTextDir();
		ruby = other.getbRuby();
		gyoOkuri = other.getGyoOkuri();
		jiOkuri = other.getJiOkuri();
		charColor = other.getCharColor();
	}

	public int getCharColor() {
		return charColor;
	}
}
