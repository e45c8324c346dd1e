/*
 * Checks that a password field draws bullets for its text, draws the plain text after the unmask
 * handler runs once, and draws bullets again after it runs a second time, while the stored text
 * stays the same throughout. The JavaFX toolkit is started once per JVM. The field is built and
 * driven on the FX thread, and the results come back to the test thread through a future.
 */
package anf.jfxclient.controllers.visualComponents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnmaskedPasswordFieldTest {

	// the bullet JavaFX draws for each masked character
	private static final String MASKED = "\u25cf\u25cf\u25cf\u25cf";

	@BeforeAll
	static void startFx() {
		try {
			// startup throws IllegalStateException when the toolkit already runs in this JVM, so
			// catching it lets several test classes share one toolkit.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// toolkit started by another test
		}
	}

	/**
	 * Returns what the inner text node draws, not the field's value; applyCss and layout come
	 * first so the skin and its Text node exist before the lookup.
	 */
	private static String shownText(UnmaskedPasswordField field) {
		field.applyCss();
		field.layout();
		return ((Text) field.lookup(".text-field .text")).getText();
	}

	@Test
	void unmaskButtonShowsTheTypedTextAndMasksItAgain() throws Exception {
		CompletableFuture<String[]> shown = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				UnmaskedPasswordField field = new UnmaskedPasswordField();
				// Gives the field a scene so that applyCss in shownText has styles to apply and
				// builds the skin.
				new Scene(field);
				field.setColorStyle("gray small");
				field.setText("1234");
				// The handler is private, so it is reached by reflection and made accessible
				// before it is invoked.
				Method unmask = UnmaskedPasswordField.class.getDeclaredMethod("handleUnmaskButtonAction", ActionEvent.class);
				unmask.setAccessible(true);
				String masked = shownText(field);
				unmask.invoke(field, new ActionEvent());
				String unmasked = shownText(field);
				unmask.invoke(field, new ActionEvent());
				// Holds, in order, the text drawn before unmasking, after one toggle, after the
				// second toggle, and the field's own text.
				shown.complete(new String[] { masked, unmasked, shownText(field), field.getText() });
			} catch (Throwable t) {
				shown.completeExceptionally(t);
			}
		});
		// Any failure on the FX thread comes out here as an exception from get; a run longer than
		// 20 seconds ends in a timeout.
		String[] texts = shown.get(20, TimeUnit.SECONDS);
		assertEquals(MASKED, texts[0]);
		assertEquals("1234", texts[1]);
		assertEquals(MASKED, texts[2]);
		assertEquals("1234", texts[3]);
	}
}
