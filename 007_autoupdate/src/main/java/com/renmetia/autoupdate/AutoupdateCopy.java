/*
 * Copies an installed application's jre folder, lib jars and optional updater executable into a
 * per-application folder under the system temp directory, then ends the JVM. launch calls copy
 * with copyExe set to true and exits afterwards. copy builds Windows shell commands and runs each
 * one through CommandExecService, logging the command and its output. The JRE and lib steps are
 * skipped when their source folders are absent.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.services.CommandExecService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateCopy {

	private static final Logger log = LogManager.getLogger(AutoupdateCopy.class);

	/**
	 * Exits the JVM with status 0 once the copy returns; if copy throws, the exception is only
	 * logged and control returns to the caller.
	 */
	public static void launch(String path) {
		try {
			File exeTmp = copy(path, true);
			boolean exec = false;
			if (exec && exeTmp != null) {
				String[] command = new String[] { "\"" + exeTmp.getCanonicalPath() + "\"", "update", "\"" + path + "\"" };
				log.info("ejecutado comando: {}", String.join(" ", command));
				File bat = new File(exeTmp.getParentFile(), "start.bat");
				File errFile = new File("C:\\autoupdate\\error.txt");

				try (FileWriter writer = new FileWriter(bat, StandardCharsets.UTF_8)) {
					writer.write(String.join(" ", command) + " > " + errFile.getCanonicalPath() + "\n");
					writer.flush();
				}

				if (bat.exists()) {
					errFile.getParentFile().mkdirs();
					Process proc = new ProcessBuilder("cmd", "/c", "start", "\"\"", "\"" + bat.getCanonicalPath() + "\"")
							.directory(exeTmp.getParentFile())
							.start();
					log.info("proceso ejecutado: {}", proc.pid());
					int exitCode = proc.waitFor();
					log.info("exit code: {}", exitCode);
				} else {
					log.warn("el archivo no existe: {}", bat);
				}
				log.info("esperando 5 segundos para terminar el proceso de copia temporal");
				TimeUnit.SECONDS.sleep(5);
				log.info("se termina el proceso de copia temporal");
			}

			// System.exit sits inside the try, so it runs only when no exception was raised before
			// it.
			System.exit(0);

		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Target folder is <java.io.tmpdir>/autoupdate/<last name of path>, e.g. path C:\apps\demo
	 * gives ...\autoupdate\demo.
	 */
	public static File copy(String path, boolean copyExe) throws IOException, InterruptedException {
		File tmp = new File(System.getProperty("java.io.tmpdir"), "autoupdate");
		String appName = new File(path).getName();
		tmp = new File(tmp, appName);

		// A fresh target is created with mkdirs, while an existing one is removed with rd /S /Q
		// and not recreated here, leaving xcopy to rebuild it.
		if (!tmp.exists()) {
			tmp.mkdirs();
		} else {
			String copyCommand = "rd /Q /S \"" + tmp.getCanonicalPath() + "\"";
			log.info("eliminando carpeta temporal del autoupdate: {}", copyCommand);
			String result = CommandExecService.executeCmd(copyCommand);
			log.info("result:{}", result);
		}

		File jre = new File(path, "jre");
		if (jre.exists()) {
			// The destination ends with a backslash so xcopy treats it as a folder; /S keeps
			// subfolders, /Q quiets output and /Y overwrites without asking.
			String copyCommand = "xcopy \"" + jre.getCanonicalPath() + "\\*.*\" \""
					+ tmp.getCanonicalPath() + "\\jre\\\" /S /Q /Y";
			log.info("copiando carpeta del JRE: {}", copyCommand);
			String result = CommandExecService.executeCmd(copyCommand);
			log.info("result:{}", result);
		}

		File lib = new File(path, "lib");
		if (lib.exists()) {
			// Only .jar files are taken from lib, with /S keeping any subfolder layout.
			String copyCommand = "xcopy \"" + lib.getCanonicalPath() + "\\*.jar\" \""
					+ tmp.getCanonicalPath() + "\\lib\\\" /S /Q /Y";
			log.info("copiando carpeta lib: {}", copyCommand);
			String result = CommandExecService.executeCmd(copyCommand);
			log.info("result:{}", result);
		}

		if (copyExe) {
			File exe = new File(path, "anf-update.exe");
			File exeTmp = new File(tmp, "anf-update.exe");
			if (exe.exists()) {
				String copyCommand = "copy /V /Y \"" + exe.getCanonicalPath() + "\" \""
						+ exeTmp.getCanonicalPath();
				log.info("copiando ejecutable: {}", copyCommand);
				String result = CommandExecService.executeCmd(copyCommand);
				log.info("result:{}", result);
			}
			// The temp path is returned whether or not the source executable existed, so callers
			// cannot assume the file is there.
			return exeTmp;
		} else {
			return null;
		}
	}

}
