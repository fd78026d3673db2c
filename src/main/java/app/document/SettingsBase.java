/*
 * Common base for the document settings types: a default version string with a setter, plus empty
 * load and save hooks that subclasses may override.
 */
package app.document;

import java.io.Serializable;

abstract class SettingsBase implements Serializable {
    private String version = "0.0.0";

    public void setVersion(String value) {
        this.version = value;
    }

    public void onLoad(String version) {
    }

    public void onSave(String version) {
    }
}
