/*
 * Entry point that launches the JavaFX runtime with the transparent stage demo.
 */
package com.renmetia.autoupdate;

import javafx.application.Application;

public class RunJavaFx {

    public static void main(String[] args) {
        Application.launch(TransparentStageDemo.class, args);
    }
}
