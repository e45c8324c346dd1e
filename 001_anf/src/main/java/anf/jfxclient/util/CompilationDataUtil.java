/*
 * Reads build metadata from the config.properties resource on the system class path, loading it
 * into static fields at most once through init, which every getter calls first. Getters return
 * fixed fallback text when init reports failure, and getProperty prefixes each key with the build
 * environment read from the file.
 */
package anf.jfxclient.util;

import anf.jfxclient.log4j.Log4jFacade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utilidad encargada de obtener datos del propio jar generado.
 */
public class CompilationDataUtil {

    private static InputStream resource;
    private static Properties prop;
    private static String environment;

    public static boolean init() {

        // An existing Properties object means init already ran, so the file is not read again.
        if (prop != null) {
            return true;
        } else {
            prop = new Properties();
            resource = ClassLoader.getSystemResourceAsStream("config.properties");
            if (resource != null) {
                try {
                    prop.load(resource);
                    environment = prop.getProperty("build.environment");
                    System.out.println("Loaded " + environment);
                    return true;
                } catch (IOException e) {
                    Log4jFacade.logException(CompilationDataUtil.class, e.getMessage(), e);
                    return false;
                }
            }
        }
        return false;

    }

    public static String getClassBuildTime() {
        if (init()) {
            return prop.getProperty("build.date");
        } else {
            return "Unknown Build Time";
        }
    }

    public static String getVersion() {
        if (init()) {
            return prop.getProperty("version");
        } else {
            return "Unknown version";
        }
    }

    public static String getProperty(String property) {
        if (init()) {
            System.out.println(environment + " " + property);
            //Fall back to the 'test' environment when none is set or the build placeholder was not replaced
            if (environment == null || environment.equalsIgnoreCase("${build.environment}")) {
                environment = "test";
            }
            // Keys are qualified by environment: environment "test" and property "url" read
            // "test.url"; a missing key returns null.
            String readProperty = prop.getProperty(environment + "." + property);
            System.out.println(property + ": " + readProperty);
            return readProperty;
        } else {
            return "Unknown property";
        }
    }

    public static int getIssuedInterval() {
        if (init()) {
            try {
                // A missing or non-numeric value makes parseInt throw, so the interval falls back
                // to 30.
                return Integer.parseInt(prop.getProperty("check.issued.interval"));
            } catch (Exception e) {
                return 30;
            }
        }
        return 30;
    }

    /**
     * Builds two nested folders under the LOCALAPPDATA directory and creates them if absent; the
     * mkdirs result is not checked, so the returned folder may not exist.
     */
    public static File getAppDataUserDir() {
        File appFile = new File(System.getenv("LOCALAPPDATA"), "ANF AC");
        appFile = new File(appFile, "Certificate Manager");
        appFile.mkdirs();
        return appFile;
    }
}
