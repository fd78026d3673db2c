/*
 * Maps a magazine code to a type. Only "MCM" is recognized; every other code becomes Unknown.
 */
package app.core;

public enum MagazineType {
    Unknown,
    MCMagazine;

    public static MagazineType fromCode(String magazineCode) {
        // A null code throws NullPointerException.
        switch (magazineCode) {
            case "MCM":
                return MCMagazine;
            default:
                return Unknown;
        }
    }

    public boolean isMCMagazine() {
        return this.equals(MCMagazine);
    }

    public boolean isUnknown() {
        return this.equals(Unknown);
    }
}
