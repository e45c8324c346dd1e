/*
 * Checks how the next.update setting in the config decides whether an update check may go on.
 * "never" blocks unless forced, "session-start" goes on only at session start, and "date" waits
 * until next.update.date has passed. A block is thrown as an exception whose message names the
 * reason.
 */
package com.renmetia.autoupdate.services;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.model.UpdateParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class NextUpdateValidatorTest {

	/**
	 * The same release is passed to every check; only the config and the two flags change between
	 * cases.
	 */
	private final AppVersion last = new AppVersion("app", "App", "1.1.0", "", true);

	/**
	 * Reads the arguments as key, value pairs into the Properties behind the UpdateParams.
	 */
	private UpdateParams params(String... keyValues) {
		Properties conf = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			conf.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return new UpdateParams(conf);
	}

	@Test
	void neverBlocksUnlessForced() {
		UpdateParams params = params("next.update", "never");
		// With the third argument false, "never" blocks even when the fourth is true; with the
		// third true, it passes even when the fourth is false.
		Exception e = assertThrows(Exception.class, () -> NextUpdateValidator.validateNextUpdate(params, last, false, true));
		assertEquals("ERR_NEVER_UPDATE", e.getMessage());
		assertDoesNotThrow(() -> NextUpdateValidator.validateNextUpdate(params, last, true, false));
	}

	@Test
	void sessionStartOnlyAtSessionStart() {
		UpdateParams params = params("next.update", "session-start");
		// Here only the fourth argument changes: false blocks and true lets the check go on.
		assertThrows(Exception.class, () -> NextUpdateValidator.validateNextUpdate(params, last, false, false));
		assertDoesNotThrow(() -> NextUpdateValidator.validateNextUpdate(params, last, false, true));
	}

	@Test
	void dateWaitsUntilTheDateHasPassed() {
		// The format keeps minutes, so one hour either side of now stays clearly in the future or
		// the past after rounding.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String future = format.format(new Date(System.currentTimeMillis() + 3_600_000));
		String past = format.format(new Date(System.currentTimeMillis() - 3_600_000));
		Exception e = assertThrows(Exception.class,
				() -> NextUpdateValidator.validateNextUpdate(params("next.update", "date", "next.update.date", future), last, false, false));
		// The message is the reason code, a colon, and the date exactly as written in the config.
		assertEquals("ERR_NO_UPDATE_UNTIL_DATE:" + future, e.getMessage());
		assertDoesNotThrow(() -> NextUpdateValidator.validateNextUpdate(params("next.update", "date", "next.update.date", past), last, false, false));
	}
}
