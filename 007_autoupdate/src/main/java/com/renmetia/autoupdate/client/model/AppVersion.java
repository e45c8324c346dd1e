/*
 * Holds one application version record. Its natural order compares the versions as returned by
 * NormalizeVersion.normalizeVersion rather than the raw strings, so sorting depends on that
 * method's output.
 */
package com.renmetia.autoupdate.client.model;

public class AppVersion implements Comparable<AppVersion> {
	private String appId;
	private String name;
	private String version;
	private String changes;
	private String config;
	private boolean active;

	public AppVersion() {
	}

	public AppVersion(String appId, String name, String version, String changes, boolean active) {
		this.appId = appId;
		this.name = name;
		this.version = version;
		this.changes = changes;
		this.active = active;
	}

	public String getAppId() {
		return appId;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getChanges() {
		return changes;
	}

	public String getConfig() {
		return config;
	}

	@Override
	public int compareTo(AppVersion o) {
		// Only the version takes part, so records with different appId or name but equal
		// normalized versions compare as 0.
		return NormalizeVersion.normalizeVersion(version).compareTo(NormalizeVersion.normalizeVersion(o.version));
	}

	@Override
	public String toString() {
		// Example: name "App", version "1.2", appId "x" gives "App 1.2 (x)".
		return name + " " + version + " (" + appId + ")";
	}
}
