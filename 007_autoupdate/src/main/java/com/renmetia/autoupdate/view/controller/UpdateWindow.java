/*
 * Shared setup contract for update windows: they receive the parameters, the newest available
 * version and their stage.
 */
package com.renmetia.autoupdate.view.controller;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.model.UpdateParams;

import javafx.stage.Stage;

public interface UpdateWindow {

	void init(UpdateParams params, AppVersion lastVersion, Stage stage);

}
