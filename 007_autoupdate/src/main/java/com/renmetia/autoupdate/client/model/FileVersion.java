/*
 * Describes one file of an application version with its hash, size and action. updated and error
 * carry local processing state and are marked @JsonIgnore, so Jackson neither reads nor writes
 * them. Files sort by their application version first, then by path.
 */
package com.renmetia.autoupdate.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class FileVersion implements Comparable<FileVersion> {
	private AppVersion app;
	private String path;
	private String hash;
	private long size;
	private FileAction action;
	@JsonIgnore
	private boolean updated;
	@JsonIgnore
	private Exception error;

	public AppVersion getApp() {
		return app;
	}

	public String getPath() {
		return path;
	}

	public String getHash() {
		return hash;
	}

	public long getSize() {
		return size;
	}

	public FileAction getAction() {
		return action;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}

	@Override
	public int compareTo(FileVersion o) {
		// Example: two files of versions that compare equal fall back to path order, so "a/x"
		// comes before "b/y".
		int result = app.compareTo(o.app);
		return result != 0 ? result : path.compareTo(o.path);
	}

	@Override
	public String toString() {
		return action + " " + path + " (" + app + ")";
	}
}
