package anf.jfxclient;

import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

/** What the UI tests share: the JavaFX toolkit, work on its thread, waits, private fields and the program's dialogs. */
public final class FxTests {

	private FxTests() {
	}

	public static void startFx() {
		try {
			// startup throws IllegalStateException once the toolkit runs, so repeated calls are
			// harmless.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// toolkit started by another test
		}
		// Keeps the toolkit alive after a test closes its last window.
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		// Waits at most 60 seconds. A job that throws reaches the caller as an ExecutionException.
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Waits until the condition holds on the FX thread (an exception counts as not yet). */
	public static void await(Callable<Boolean> condition, String failure) throws Exception {
		// Polls every 100 ms for up to 60 seconds, and each check runs on the FX thread.
		long end = System.currentTimeMillis() + 60_000L;
		while (!Boolean.TRUE.equals(onFx(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				return false;
			}
		}))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(failure);
			}
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		// Finds only fields declared on the owner's own class, not inherited ones.
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Texts of the labels under a node. */
	public static List<String> texts(Parent parent) {
		List<String> texts = new ArrayList<>();
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (node instanceof Labeled labeled) {
				texts.add(labeled.getText());
			}
			// A labeled node that is also a parent contributes its own text and its children's.
			if (node instanceof Parent child) {
				texts.addAll(texts(child));
			}
		}
		return texts;
	}

	private static void passwordFields(Parent parent, List<UnmaskedPasswordField> fields) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (node instanceof UnmaskedPasswordField field) {
				fields.add(field);
			} else if (node instanceof Parent child) {
				passwordFields(child, fields);
			}
		}
	}

	/** The dialog the program shows now, or null (on the FX thread). */
	public static DialogPane dialog() {
		// The first showing window with a dialog pane wins, in window-list order.
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
	}

	/**
	 * Waits for the program's dialog, types the values into its password fields and presses OK; returns the dialog's
	 * header and content texts followed by the texts of its labels.
	 */
	public static List<String> answer(String... values) throws Exception {
		await(() -> dialog() != null, "no dialog");
		return onFx(() -> {
			DialogPane pane = dialog();
			List<UnmaskedPasswordField> fields = new ArrayList<>();
			passwordFields(pane, fields);
			// Values fill the fields in tree order. More values than fields throws
			// IndexOutOfBoundsException.
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			// A missing header or content becomes the text "null".
			List<String> texts = new ArrayList<>(List.of(String.valueOf(pane.getHeaderText()), String.valueOf(pane.getContentText())));
			texts.addAll(texts(pane));
			Button ok = (Button) pane.lookupButton(ButtonType.OK);
			// Enabled first because fire() does nothing on a disabled button.
			ok.setDisable(false);
			ok.fire();
			return texts;
		});
	}
}
