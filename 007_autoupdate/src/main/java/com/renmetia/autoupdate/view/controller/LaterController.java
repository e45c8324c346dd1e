/*
 * Dialog controller that lets the user choose when the next update check runs, then writes that
 * choice into the app's config file. init localizes the labels, fills the hour and minute lists,
 * wires the four option checkboxes to act like radio buttons, and seeds the date fields from a
 * preset delay in laterCombo. Both the presets and the date-time option feed the same date picker
 * and the hour and minute combos. ok reads those fields back to build a "next.update" property,
 * and after a successful write the app exits.
 */
package com.renmetia.autoupdate.view.controller;

import com.renmetia.autoupdate.UpdateParamsFactory;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.text.Texts;
import com.renmetia.autoupdate.view.messages.Toast;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;

public class LaterController {
	@FXML
	private Label selectLabel;

	@FXML
	private JFXCheckBox laterCheck;

	@FXML
	private DatePicker datePicker;

	@FXML
	private Label timeLabel;

	@FXML
	private JFXComboBox<Integer> hour;

	@FXML
	private JFXComboBox<Integer> min;

	@FXML
	private JFXComboBox<LaterConfig> laterCombo;

	@FXML
	private JFXCheckBox sessionStartCheck;

	@FXML
	private JFXCheckBox neverCheck;
	
	@FXML
	private JFXCheckBox dateTimeCheck;

	@FXML
	private JFXButton okButton;

	/**
	 * The same pattern is used for the stored value, the success message and the error message, so
	 * the config holds only minute precision.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	List<JFXCheckBox> checks = new ArrayList<JFXCheckBox>();

	private UpdateParams params;

	/**
	 * Captured once, when the controller is built. Every preset is measured from it and ok rejects
	 * dates before it, so a dialog left open keeps the older reference time.
	 */
	Date now = new Date();

	public void init(UpdateParams params) {
		this.params = params;
		selectLabel.setText(Texts.getText("select.when"));
		laterCheck.setText(Texts.getText("later"));
		dateTimeCheck.setText(Texts.getText("date.time"));
		sessionStartCheck.setText(Texts.getText("onsession.start"));
		neverCheck.setText(Texts.getText("never"));

		datePicker.setValue(LocalDate.now());
		// Hour and minute items are 0..23 and 0..59 in order, so each item's index equals its
		// value, which onSelectedLaterConfig relies on when it selects by index.
		for (int h = 0; h < 24; h++) {
			hour.getItems().add(h);
		}
		for (int m = 0; m < 60; m++) {
			min.getItems().add(m);
		}

		selectors();

		// Picking the date-time option enables the manual pickers and refills them from the
		// current preset as a starting point; unpicking it disables them again.
		dateTimeCheck.selectedProperty().addListener((src, old, newValue) -> {
			hour.setDisable(!newValue);
			min.setDisable(!newValue);
			datePicker.setDisable(!newValue);
			if(newValue) {
				onSelectedLaterConfig();
			}
		});
		laterCheck.selectedProperty().addListener((src, old, newValue) -> {
			if(newValue) {
				onSelectedLaterConfig();
			}
		});

		// Each preset carries a display label and a shift that is applied to a copy of now.
		laterCombo.getItems().addAll(
				new LaterConfig(Texts.getText("later.quarter.hour"), cal -> cal.add(Calendar.MINUTE, 15)),
				new LaterConfig(Texts.getText("later.one.hour"), cal -> cal.add(Calendar.HOUR, 1)),
				new LaterConfig(Texts.getText("later.eight.hour"), cal -> cal.add(Calendar.HOUR, 8)),
				new LaterConfig(Texts.getText("later.one.day"), cal -> cal.add(Calendar.DAY_OF_YEAR, 1)));
		// Index 2 is the eight-hour preset: with now at 20:00, the fields become 04:00 on the next
		// day.
		laterCombo.getSelectionModel().select(2);
		onSelectedLaterConfig();
		laterCombo.setOnAction(e -> onSelectedLaterConfig());

		okButton.setOnAction(this::ok);
	}

	private void onSelectedLaterConfig() {
		LaterConfig later = laterCombo.getSelectionModel().getSelectedItem();

		if (later != null) {
			Calendar cal = later.getDate();
			// Calendar months start at zero, so one is added for LocalDate; ok subtracts it again.
			datePicker.setValue(LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
			hour.getSelectionModel().select(cal.get(Calendar.HOUR_OF_DAY));
			min.getSelectionModel().select(cal.get(Calendar.MINUTE));
		}
	}

	private void ok(ActionEvent e) {
		Properties conf = new Properties();
		String message = "";
		// The preset option and the manual option both store an explicit date read from the
		// pickers, because a preset only prefilled them.
		if (laterCheck.isSelected() || dateTimeCheck.isSelected()) {
			LocalDate ld = datePicker.getValue();
			Calendar c = Calendar.getInstance();
			// The five-argument set keeps seconds and milliseconds from the current clock, so the
			// comparison with now is finer than minute precision.
			c.set(ld.getYear(), ld.getMonthValue() - 1, ld.getDayOfMonth(), hour.getSelectionModel().getSelectedItem(), min.getSelectionModel().getSelectedItem());
			Date date = c.getTime();
			if(date.before(now)) {
				Toast.show(Texts.getText("date.before",dateFormat.format(now)), okButton);
				return;
			}
			String format = dateFormat.format(date);
			conf.setProperty("next.update.date", format);
			conf.setProperty("next.update", "date");
			message = Texts.getText("message.next.update.date",format);
		} else if (sessionStartCheck.isSelected()) {
			conf.setProperty("next.update", "session-start");
			message = Texts.getText("message.next.update.session");
		} else if (neverCheck.isSelected()) {
			conf.setProperty("next.update", "never");
			message = Texts.getText("message.next.update.never");
		}
		// If no option is checked, conf stays empty and message is blank, but the write and the
		// exit below still run.
		try {
			UpdateParamsFactory.updateConfigFile(params.getConfigFile(), conf);
			// The toast gets a callback that ends the JavaFX platform and the JVM only after the
			// config is written; a write failure shows the error instead and leaves the dialog
			// open.
			Toast.show(message, okButton, ()-> {
				Platform.exit();
				System.exit(0);
			});
		} catch (IOException e1) {
			Toast.show(Texts.getText("error", e1), okButton);
		}
	}

	private void selectors() {
		selector(laterCheck);
		selector(dateTimeCheck);
		selector(neverCheck);
		selector(sessionStartCheck);
		checks.add(laterCheck);
		checks.add(dateTimeCheck);
		checks.add(neverCheck);
		checks.add(sessionStartCheck);
	}

	private void selector(JFXCheckBox check) {
		check.selectedProperty().addListener(select(check));
	}

	/**
	 * Keeps the checkboxes mutually exclusive. Checking one clears the rest, and unchecking the
	 * last checked box turns it back on, so once any option is picked exactly one stays picked.
	 * Clearing the others cascades back into this listener with false, but no box gets re-checked
	 * because the newly checked box still counts toward selected.
	 */
	private ChangeListener<Boolean> select(JFXCheckBox select) {
		return (arg0, oldValue, newValue) -> {
			if (newValue) {
				for (JFXCheckBox check : checks) {
					if (check != select) {
						check.setSelected(false);
					}
				}
			} else {
				int selected = 0;
				for (JFXCheckBox check : checks) {
					if (check.isSelected()) {
						selected++;
					}
				}
				if (selected == 0) {
					select.setSelected(true);
				}
			}
		};
	}

	/**
	 * toString supplies the text shown in the combo.
	 */
	class LaterConfig {
		private String text;
		private Consumer<Calendar> date;

		public LaterConfig(String text, Consumer<Calendar> date) {
			this.text = text;
			this.date = date;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Builds a fresh Calendar from now and applies the shift, so repeated calls never
		 * accumulate offsets.
		 */
		public Calendar getDate() {
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			date.accept(cal);
			return cal;
		}
	}
}
