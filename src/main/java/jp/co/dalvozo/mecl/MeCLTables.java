/*
 * Holds six file-name strings, each with its own getter and setter. No value is checked, so a null
 * or empty name is stored as given. clone is shallow, which still gives an independent holder,
 * because its fields are strings and a setter only swaps a reference. toString prints all six
 * names, and any unset one shows as "null".
 */
package jp.co.dalvozo.mecl;

/**
 * The six table file names handed to the MeCL engine (viewer, form, composition, paragraph style,
 * character style and fonts). Every name is null until set.
 */
public class MeCLTables implements Cloneable {
	/**
	 * Unset fields stay null, and their getters return null.
	 */
	private String viewerSetting = null;
	private String formSetting = null;
	private String compSetting = null;
	private String paragStyle = null;
	private String charStyle = null;
	private String font = null;

	public void setViewerSetting(String viewerSetting) {
		this.viewerSetting = viewerSetting;
	}

	public String getViewerSetting() {
		return viewerSetting;
	}

	public void setFormSetting(String formSetting) {
		this.formSetting = formSetting;
	}

	public String getFormSetting() {
		return formSetting;
	}

	public void setCompSetting(String compSetting) {
		this.compSetting = compSetting;
	}

	public String getCompSetting() {
		return compSetting;
	}

	public void setParagStyle(String paragStyle) {
		this.paragStyle = paragStyle;
	}

	public String getParagStyle() {
		return paragStyle;
	}

	public void setCharStyle(String charStyle) {
		this.charStyle = charStyle;
	}

	public String getCharStyle() {
		return charStyle;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getFont() {
		return font;
	}

	@Override
	public MeCLTables clone() {
		try {
			// Object.clone copies the six references; because the class implements Cloneable, the
			// catch below is not reached.
			return (MeCLTables) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() {
		return "{ viewerSetting=" + viewerSetting + ", formSetting=" + formSetting + ", compSetting=" + compSetting
				+ ", paragStyle=" + paragStyle + ", charStyle=" + charStyle + ", font=" + font + " }";
	}
}
