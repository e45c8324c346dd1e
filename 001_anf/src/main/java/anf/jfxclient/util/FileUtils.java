/*
 * Recursive copy and delete helpers over java.io.File trees. Both walk directories depth-first and
 * report success only for a single regular file; a call on a directory returns false whatever
 * happens to its children.
 */
package anf.jfxclient.util;

import anf.jfxclient.log4j.Log4jFacade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies rather than moves, so the source stays in place. Each child goes to destFile plus
     * separator plus its name, e.g. src/a.txt to dst/a.txt.
     */
    public static boolean relocateFile(File sourceFile, File destFile) {
        if(sourceFile.exists()) {

            if(sourceFile.isDirectory()) {
                for(File file : sourceFile.listFiles()){
                    relocateFile(file, new File(destFile.getPath() + File.separator + file.getName()));
                }

                // copy empty directory also
                if(sourceFile.listFiles().length == 0 ){
                    File emptyDirectory = new File(destFile.getPath());
                    if(!emptyDirectory.exists()) {emptyDirectory.mkdirs();}
                }

                return false;

            } else {
                try {
                    // mkdirs creates destFile and its missing parents as directories; the copy
                    // then replaces that empty directory with the file, which REPLACE_EXISTING
                    // allows.
                    if(!destFile.exists()) {
                        destFile.mkdirs();
                    }

                    // copy sourceFile to destFile
                    Files.copy(Paths.get(sourceFile.getPath()), Paths.get(destFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
                    return true;

                } catch (IOException e) {
                    // Copy failures are not logged, only reported as false.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Delete file(s) from the system
     * @param fileToDelete : file or directory to be deleted
     * @return true only when a single file was deleted
     */
    public static boolean deleteFile(File fileToDelete){
        if(fileToDelete.exists()) {
            if(fileToDelete.isDirectory()){
                for(File childFile : fileToDelete.listFiles()){
                    deleteFile(childFile);
                }
                // Children are removed first because Files.delete throws on a non-empty directory;
                // that failure is logged and the method still returns false.
                try {
                    Files.delete(fileToDelete.toPath());
                } catch (IOException e) {
                    Log4jFacade.logException(FileUtils.class, e.getMessage(), e);
                }
                return false;
            } else {
                try {
                    Files.delete(fileToDelete.toPath());
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
