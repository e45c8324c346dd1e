/*
 * Runs a background update check at most once per JVM run, and only when the build property
 * "autoupdate" is exactly "true". A daemon thread reads update.cfg from the working directory and
 * asks the update service for the app's latest version every five minutes. When a newer version
 * passes the next-update validation, it shows a tray notification. It then copies the install
 * directory to a temporary location and launches the updater jar from that copy through cmd,
 * without waiting for it.
 */
package anf.jfxclient.autoupdate;

import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.autoupdate.AutoupdateCopy;
import com.renmetia.autoupdate.UpdateParamsFactory;
import com.renmetia.autoupdate.client.ClientFactory;
import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.NormalizeVersion;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.services.NextUpdateValidator;
import com.renmetia.cryptotoken.ui.tray.TrayIconNotificationHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoUpdateExecutor
{
	private static final Logger log = LogManager.getLogger(AutoUpdateExecutor.class);

	/**
	 * Set by the first call to executeAutoUpdate, so later calls do nothing. It is also the
	 * condition of the polling loop in autoUpdate.
	 */
	private static boolean executed = false;
	
	public static void executeAutoUpdate()
	{
		if (!executed)
		{
			executed = true;
			
			String updateConfig = CompilationDataUtil.getProperty("autoupdate");
			// The comparison is case-sensitive, so "TRUE" or a missing property both leave updates
			// disabled.
			boolean update = updateConfig != null && "true".equals(updateConfig);

			if (update)
			{
				String threadName = "autoUpdateThread" + new Date().toString();
				Thread autoUpdateThread = new Thread(() -> autoUpdate());

				// As a daemon thread, the polling loop does not keep the JVM alive after the
				// application's other threads end.
				autoUpdateThread.setDaemon(true);
				autoUpdateThread.setName(threadName);

				autoUpdateThread.start();
			}
			else
			{
				log.info("autoupdate disabled for Certificate Manager");
			}
		}
	}

	/**
	 * If this is called directly while executed is still false, the config is loaded but the loop
	 * body never runs.
	 */
	public static void autoUpdate()
	{
		try
		{
			// The relative name is resolved against the process working directory, not the
			// location of the jar.
			File updateConfigFile = new File("update.cfg").getCanonicalFile();
			
			if (updateConfigFile.exists())
			{
				log.info("cargando update config desde: {}", updateConfigFile);
				
				UpdateParams params = UpdateParamsFactory.fromConfigFile(updateConfigFile);
				String url = params.getServiceUrl("http://localhost:8000");
				int timeout = params.getServiceTimeout();
				
				ClientFactory clientFactory = new ClientFactory(url, timeout);

				while (executed)
				{										
					log.info("comprobando si hay actualizaciones");
					
					// A failure in a single check is logged, and the loop still sleeps and tries
					// again five minutes later.
					try
					{
						AppVersion lastVersion = clientFactory.getLastVersionClient().lastVersion(params.getAppId());
						
						if (lastVersion != null && NormalizeVersion.validate(lastVersion.getVersion(), params.getVersion()))
						{
							boolean update = false;
							
							// validateNextUpdate signals a refusal by throwing. Only its message
							// is logged as a warning, and this cycle ends without updating.
							try
							{
								NextUpdateValidator.validateNextUpdate(params, lastVersion, false, false);
								update = true;
							}
							catch (Exception e)
							{				
								log.warn("no se actualiza ahora por: {}", e.getMessage());
							}
								
							if (update)
							{
								log.info("hay una nueva version: {}, ejecutando actualizacion", lastVersion.getVersion());
								
								showNotification();								
								execute(params);
							}
						}
					}
					catch (Exception e)
					{
						log.error("error durante comprobacion de actualizacion", e);
					}

					log.info("esperando 5 min para comprobar si hay actualizaciones");
					// An interrupt during the sleep is caught by the outer handler, which logs it
					// and ends the thread.
					TimeUnit.MINUTES.sleep(5);
				}
			}
			else
			{
				log.warn("update config file no existe: {}", updateConfigFile);
			}			
		}
		catch (Exception e)
		{
			Log4jFacade.logException(AutoUpdateExecutor.class, e.getMessage(), e);
		}
	}
	
	private static void showNotification()
	{
		// Any error here is logged and swallowed, so execute still runs after a failed
		// notification.
		try
		{
			String newVersion = ResourceBundleManager.getApplicationBundle().getString("new.version");
			
			if (newVersion == null)
			{
				newVersion = "Hay una nueva versión disponible";
			}

			TrayIconNotificationHandler tray = new TrayIconNotificationHandler("Certificate Manager", newVersion);

			tray.displayTray();
		}
		catch (Exception e)
		{
			log.error("error mostrando notificacion de actualizacion", e);
		}
	}
	
	private static void execute(UpdateParams params) throws IOException, InterruptedException
	{
		// The directory containing the config file is treated as the install directory that gets
		// copied and passed to the updater.
		File dir = params.getConfigFile().getParentFile(); 

		log.info("ejecutando copia temporal");

		AutoupdateCopy.copy(dir.getCanonicalPath(), false);

		// The updater is expected under <tmpdir>/autoupdate/<install dir name>. For example,
		// C:\apps\CertMgr maps to <tmpdir>\autoupdate\CertMgr.
		File tmp = new File(System.getProperty("java.io.tmpdir"), "autoupdate");

		String appName = new File(dir.getCanonicalPath()).getName();

		tmp = new File(tmp, appName);

		log.info("copia temporal realizada, ejecutando update:");

		File javaExe = new File(tmp, "jre/bin/javaw").getCanonicalFile();
		File lib = new File(tmp, "lib");

		// listFiles returns null if lib is not a directory. Exactly one matching jar is required,
		// and zero or several matches throw.
		File[] autoupdateJar = lib.listFiles(f -> f.getName().startsWith("autoupdate-client-"));

		if (autoupdateJar != null && autoupdateJar.length == 1)
		{
			File jar = autoupdateJar[0].getCanonicalFile();

			File jarExe = new File(tmp, "autoupdate-client.jar").getCanonicalFile();

			// Without a copy option, Files.copy throws FileAlreadyExistsException when
			// autoupdate-client.jar is already in the temporary directory.
			Files.copy(jar.toPath(), jarExe.toPath());

			ProcessBuilder processBuilder = new ProcessBuilder();

			// The empty quoted argument is the window title for start, so the quoted javaw path is
			// not taken as the title. The /B flag runs javaw without opening a new console window.
			// The updater receives the word "update" and the install directory as its arguments.
			String command = String.format("start /B \"\" \"%s\" -Xms512m -Xmx1024m -Dfile.encoding=UTF-8 -jar \"%s\" update \"%s\"", javaExe.getCanonicalPath(), jarExe.getCanonicalPath(), dir.getCanonicalPath());

			// Output is discarded so the child process cannot block on a full pipe that nothing
			// reads.
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			processBuilder.directory(tmp);
			
			log.info("ejecutando {}", String.join(" ", command));

			processBuilder.command("cmd", "/c", command);

			processBuilder.start();
		}
		else
		{
			throw new RuntimeException("no se encuentra el autoupdate-client-#.#.#.jar en " + lib.getCanonicalPath());
		}
	}
}
