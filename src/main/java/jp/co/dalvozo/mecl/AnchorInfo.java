package jp.co.dalvozo.mecl;

/**
 * The link under a position of a composed sheet: its target text and its type (2 web link,
 * 3 mail, 4 phone number).
 */
public class AnchorInfo {

    private final String attrText;
    private final int attrType;

    /**
     * The engine writes two values beside the text; the second is not used by the viewer.
     */
    public AnchorInfo( String attrText, int attrType, int attrValue ) {
        // attrValue is dropped here, so nothing read from an AnchorInfo can depend on it.
        this.attrText = attrText;
        this.attrType = attrType;
    }

    public String getAttrText() {
        return attrText;
    }

    public int getAttrType() {
        return attrType;
    }
}
