/*
 * Tests whether a directory can really be written to. It first asks File.canWrite, then creates,
 * writes and deletes a probe file.
 */
package com.renmetia.autoupdate.services;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChekFileWriteService {

    private static final Logger log = LogManager.getLogger(ChekFileWriteService.class);

    public static boolean checkWritePermission(File dir) {
        // When canWrite already reports false, no probe file is created.
        boolean ok = dir.canWrite();

        if (ok) {
            // Prueba real de escritura
            File tmp = new File(dir, ".update-check");
            try (FileWriter writer = new FileWriter(tmp)) {
                IOUtils.write("OK", writer);
            } catch (Exception e) {
                log.error("error de escritura en " + tmp, e);
                ok = false;
            } finally {
                // The probe is removed even if writing it failed. A failed delete also turns the
                // result to false, so true means both creating and removing the file worked.
                try {
                    Files.deleteIfExists(tmp.toPath());
                } catch (Exception e) {
                    log.error("error eliminando " + tmp, e);
                    ok = false;
                }
            }
        }

        return ok;
    }
}
