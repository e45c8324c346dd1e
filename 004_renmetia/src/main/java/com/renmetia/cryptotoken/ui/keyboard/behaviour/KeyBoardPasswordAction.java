/*
 * Supplies a Stage and reports whether its password action succeeded.
 */
package com.renmetia.cryptotoken.ui.keyboard.behaviour;

import java.util.function.Supplier;

import javafx.stage.Stage;

public interface KeyBoardPasswordAction  extends Supplier<Stage>{

	boolean isSuccess();

}
