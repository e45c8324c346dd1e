/*
 * Each test builds two releases under a temp folder, serves them from UpdateServer, and installs
 * 1.0.0 as the app with an update.cfg pointing at that server. Every command then runs in a new
 * JVM on the test's classpath, and the test reads its exit code and the files it left behind.
 * Output from each run goes to run.log, and the server is stopped after each test. VisualDriver is
 * a second entry point for the command that opens windows: it waits for them and presses their
 * buttons.
 */
package com.renmetia.autoupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.update.UpdateServer;

/**
 * The updater's commands, each run as its own program (AutoupdateCommand calls System.exit) against the
 * update server stand-in: release 1.0.0 is installed, 1.1.0 changes lib/core.jar, adds conf/new.properties
 * and drops lib/old.jar.
 */
class AutoupdateCommandTest {

	/**
	 * Passed as a class name so that the child JVM, and VisualDriver through reflection, can start
	 * the command's main.
	 */
	private static final String COMMAND = "com.renmetia.autoupdate.AutoupdateCommand";

	@TempDir
	Path tmp;
	private UpdateServer server;
	private File app;

	@BeforeEach
	void setUp() throws IOException {
		File releases = tmp.resolve("releases").toFile();
		write(releases, "anf-cm/1.0.0/README.txt", "readme");
		write(releases, "anf-cm/1.0.0/lib/core.jar", "core 1");
		write(releases, "anf-cm/1.0.0/lib/old.jar", "old");
		write(releases, "anf-cm/1.1.0/README.txt", "readme");
		write(releases, "anf-cm/1.1.0/lib/core.jar", "core 1.1");
		write(releases, "anf-cm/1.1.0/conf/new.properties", "new=1");
		write(releases, "anf-cm/1.1.0.properties", "name=Certificate Manager\nchanges=core 1.1\n");
		// The URL written into update.cfg is read from the server after start, not built from the
		// 0 passed here.
		server = new UpdateServer(releases, 0);
		server.start();
		app = tmp.resolve("app").toFile();
		// The installed app is an exact copy of 1.0.0, so it still holds lib/old.jar and the old
		// core.jar.
		FileUtils.copyDirectory(new File(releases, "anf-cm/1.0.0"), app);
		// Written after the copy, so the app's config names it as 1.0.0 of anf-cm at this server's
		// URL.
		write(app, "update.cfg", "app.id=anf-cm\napp.name=Certificate Manager\napp.version=1.0.0\nservice.url=" + server.getUrl() + "\n");
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void checkFindsTheNewerRelease() throws Exception {
		// Exit 0 here means a newer release was found for the installed version.
		assertEquals(0, run(COMMAND, "check", app.getPath()));
	}

	@Test
	void checkOfAnAppTheServerDoesNotKnow() throws Exception {
		write(app, "update.cfg", "app.id=other\napp.name=Other\napp.version=1.0.0\nservice.url=" + server.getUrl() + "\n");
		// Only the app.id differs from setUp, and it leads to exit code 1.
		assertEquals(1, run(COMMAND, "check", app.getPath()));
	}

	@Test
	void checkHonoursNextUpdateNeverUnlessForced() throws Exception {
		// Appends next.update=never to the existing config; without "force" the check ends with
		// 255, and with it the check ends with 0 as before.
		Files.writeString(app.toPath().resolve("update.cfg"), "next.update=never\n", StandardOpenOption.APPEND);
		assertEquals(255, run(COMMAND, "check", app.getPath()));
		assertEquals(0, run(COMMAND, "check", app.getPath(), "force"));
	}

	@Test
	void updateSilentBringsTheNewerRelease() throws Exception {
		// the exit code is not checked: on Linux the registry write (UpdateRegistryVersion, Windows only)
		// ends the program with a LinkageError once the files and update.cfg are written
		run(COMMAND, "update-silent", app.getPath());
		assertUpdated();
		// Once the app is at 1.1.0, a new check exits with 2, unlike the 0 returned before the
		// update.
		assertEquals(2, run(COMMAND, "check", app.getPath()));
	}

	@Test
	void updateShowsTheNewVersionAndUpdatesFromItsWindow() throws Exception {
		// The exit code 0 comes from VisualDriver, which presses #updateButton and exits after
		// update.cfg shows 1.1.0 or after its polling ends.
		assertEquals(0, run(VisualDriver.class.getName(), "#updateButton", "update", app.getPath()));
		assertUpdated();
	}

	@Test
	void updateLaterPostponesTheNextCheck() throws Exception {
		// VisualDriver would exit with 3 after waiting 60 seconds, so 0 means the command ended
		// the program itself after the OK button.
		assertEquals(0, run(VisualDriver.class.getName(), "#laterButton", "update", app.getPath()));
		Properties cfg = UpdateParamsFactory.load(new File(app, "update.cfg"));
		// Pressing later rewrites next.update to "date" but leaves the installed version at 1.0.0.
		assertEquals("date", cfg.getProperty("next.update"));
		assertEquals("1.0.0", cfg.getProperty("app.version"));
	}

	@Test
	void tmpCopyMakesTheTemporaryFolder() throws Exception {
		// This config has no app.id and no service.url; the folder is expected under the child's
		// java.io.tmpdir, which run points at tmp/javatmp.
		File bare = tmp.resolve("bare").toFile();
		write(bare, "update.cfg", "app.name=Bare\napp.version=1.0.0\n");
		assertEquals(0, run(COMMAND, "tmp-copy", bare.getPath()));
		assertTrue(tmp.resolve("javatmp/autoupdate/bare").toFile().isDirectory());
	}

	/**
	 * Checks each kind of change from 1.0.0 to 1.1.0: one file changed, one added, one removed,
	 * one unchanged, and the version in update.cfg.
	 */
	private void assertUpdated() throws IOException {
		assertEquals("core 1.1", Files.readString(app.toPath().resolve("lib/core.jar")));
		assertEquals("new=1", Files.readString(app.toPath().resolve("conf/new.properties")));
		assertFalse(new File(app, "lib/old.jar").exists());
		assertEquals("readme", Files.readString(app.toPath().resolve("README.txt")));
		Properties cfg = UpdateParamsFactory.load(new File(app, "update.cfg"));
		assertEquals("1.1.0", cfg.getProperty("app.version"));
	}

	private int run(String mainClass, String... args) throws Exception {
		Files.createDirectories(tmp.resolve("javatmp"));
		// Uses the java binary of the running JDK and this JVM's classpath, so the child sees the
		// command, the stubs and VisualDriver; its temp folder is moved into tmp.
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.io.tmpdir=" + tmp.resolve("javatmp"),
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Runs in tmp, with stderr merged into stdout and both written to run.log, which each run
		// overwrites.
		Process process = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("run.log").toFile()).start();
		// After 90 seconds the process is killed and the test fails with the log attached.
		if (!process.waitFor(90, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("timeout: " + Files.readString(tmp.resolve("run.log")));
		}
		return process.exitValue();
	}

	/**
	 * Creates any missing parent folders and overwrites an existing file with UTF-8 text.
	 */
	private static void write(File dir, String path, String content) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Runs the update command and does what the user does: reads the new-version window and presses update. */
	public static class VisualDriver {

		/**
		 * args[0] is the id of the button to press and the rest go to the command, so with
		 * "update" and a path, commandArgs[1] is the app folder.
		 */
		public static void main(String[] args) throws Exception {
			String[] commandArgs = Arrays.copyOfRange(args, 1, args.length);
			// The command runs on its own daemon thread so that this main thread stays free to
			// wait for its windows and press their buttons.
			Thread command = new Thread(() -> {
				try {
					Class.forName(COMMAND).getMethod("main", String[].class).invoke(null, (Object) commandArgs);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			});
			command.setDaemon(true);
			command.start();
			// await skips labels with empty text, so these checks wait until both versions are
			// filled in.
			assertEquals("1.0.0", ((Labeled) await("#yourVersionValue")).getText());
			assertEquals("1.1.0", ((Labeled) await("#newVersionValue")).getText());
			ButtonBase button = (ButtonBase) await(args[0]);
			// Firing before a handler is set would do nothing, so this loop waits, 100 ms at a
			// time, until one is.
			while (button.getOnAction() == null) {
				Thread.sleep(100);
			}
			// fire has to run on the FX thread, so it is queued with runLater.
			Platform.runLater(button::fire);
			if (args[0].equals("#laterButton")) {
				// the later window saves the choice and ends the program itself
				ButtonBase ok = (ButtonBase) await("#okButton");
				Platform.runLater(ok::fire);
				// The wait gives the command time to exit on its own; if it does not, the exit
				// code 3 tells the test so.
				Thread.sleep(60_000);
				System.exit(3);
			}
			await("#progressBar");
			File cfg = new File(commandArgs[1], "update.cfg");
			// Polls up to 300 times, 100 ms apart, about 30 seconds, for the new version in
			// update.cfg, then exits with 0 either way, leaving the file checks to the test.
			for (int i = 0; i < 300 && !Files.readString(cfg.toPath()).contains("app.version=1.1.0"); i++) {
				Thread.sleep(100);
			}
			System.exit(0);
		}

		/**
		 * Tries up to 300 times, 200 ms apart: each try queues a lookup on the FX thread across
		 * the showing windows that have a scene, and returns the first node found. A Labeled with
		 * empty text counts as not found yet. If the FX thread does not answer within 30 seconds,
		 * get throws and the search stops with that exception.
		 */
		private static Node await(String id) throws Exception {
			for (int i = 0; i < 300; i++) {
				CompletableFuture<Node> found = new CompletableFuture<>();
				try {
					Platform.runLater(() -> found.complete(Window.getWindows().stream()
							.filter(w -> w.isShowing() && w.getScene() != null).map(w -> w.getScene().lookup(id))
							.filter(n -> n != null && (!(n instanceof Labeled) || !((Labeled) n).getText().isEmpty()))
							.findFirst().orElse(null)));
					Node node = found.get(30, TimeUnit.SECONDS);
					if (node != null) {
						return node;
					}
				} catch (IllegalStateException e) {
					// the toolkit is not started yet
				}
				Thread.sleep(200);
			}
			throw new AssertionError("no " + id);
		}
	}
}
