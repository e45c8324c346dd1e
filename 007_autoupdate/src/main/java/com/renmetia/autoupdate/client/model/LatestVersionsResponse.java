/*
 * Response carrying the list of file versions, on top of BasicResponse.
 */
package com.renmetia.autoupdate.client.model;

import com.renmetia.oauth.json.BasicResponse;

import java.util.List;

public class LatestVersionsResponse extends BasicResponse {
	private List<FileVersion> versions;

	public List<FileVersion> getVersions() {
		return versions;
	}
}
