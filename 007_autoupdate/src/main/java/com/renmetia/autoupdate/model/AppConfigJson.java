/*
 * Holds three string lists: restart filters, start commands and stop commands. UpdateParams
 * carries the same kinds of lists as restartRequiredFilters, startCommands and stopCommands. Every
 * field stays null until its setter is called.
 */
package com.renmetia.autoupdate.model;

import java.util.List;

public class AppConfigJson {
	private List<String> restartFilters;
	private List<String> startCommands;
	private List<String> stopCommands;
	
	public List<String> getRestartFilters() {
		return restartFilters;
	}

	public void setRestartFilters(List<String> restartFilters) {
		this.restartFilters = restartFilters;
	}

	public List<String> getStartCommands() {
		return startCommands;
	}

	public void setStartCommands(List<String> startCommands) {
		this.startCommands = startCommands;
	}

	public List<String> getStopCommands() {
		return stopCommands;
	}

	public void setStopCommands(List<String> stopCommands) {
		this.stopCommands = stopCommands;
	}
}
