/*
 * Defines a kit for the core Kit framework: its initialization only logs a message and returns
 * true, it exposes an empty attribute map, and it reports fixed version and identifier strings.
 */
package app.beta;

import identity.Attributes;
import identity.MovieListener;

import java.util.Collections;
import java.util.Map;

import core.Kit;
import core.Logger;

public class BetaKit extends Kit<Boolean> implements MovieListener {

	@Override
	public String getVersion() {
		return "1.2.10.27";
	}

	@Override
	protected Boolean initialize() {
		Logger.get().log("Beta", "Beta kit initializing...");
		return Boolean.TRUE;
	}

	@Override
	public Map<Attributes.Key, String> getAttributes() {
		return Collections.emptyMap();
	}

	@Override
	public String getIdentifier() {
		return "com.crashlytics.sdk.android:beta";
	}

}
