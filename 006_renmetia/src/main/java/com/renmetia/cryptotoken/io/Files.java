/*
 * Static file-system helpers for the token: a working folder under a temp directory, plus
 * recursive size, delete and copy of folder trees. A static initializer creates these folders when
 * the class loads. If the system temp or its ANFCT folder is not writable, it switches to a temp
 * folder under the user home, and then to one under the working directory. copyFolder copies
 * top-level files directly and walks each subfolder with CopyFileVisitor. Both paths report copied
 * byte counts to an optional FilePercentListener, so a listener sized from the same source folder
 * completes once every file is copied.
 */
package com.renmetia.cryptotoken.io;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.utils.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.io.FileUtils;

public class Files {

	private static final Logger log = Logger.getLogger(Files.class);

	
	/** temporary folder, if you want to use your own set with setTempFile  */
	public static File temp = new File(System.getProperty("java.io.tmpdir"));
	
	/** root of the application */
	public static final File root = new File(".");
	
	/** anf folder, this can be changed or proxied with setTempFile */
	private static File anf = new File(temp, "ANFCT");
	
	/** log folder, when you want to store log in a different folder than anf/log */
	public static File logDir = root;
	
	static {
		
		if (!anf.exists())anf.mkdirs();
		if (!logDir.exists())logDir.mkdirs();
		if (!temp.exists())temp.mkdirs();
		if (!root.exists())root.mkdirs();
		
		// The fallback runs only when a location is not writable; each setTempFile call replaces
		// both temp and anf.
		if (!temp.canWrite() || !anf.canWrite()) {
			try {
				setTempFile(new File(System.getProperty("user.home"), "temp"), "ANFCT");
			} catch (FileNotFoundException e) {
				try {
					setTempFile(new File(System.getProperty("user.dir"),"temp"), "ANFCT");
				} catch (FileNotFoundException e1) {
					log.error(e1);
				}
			}
		}
	}
	
	/**
	 * change the location of the temp file, otherwise the token use 
	 * temp as windows temporary path and ANFCT as new temporary folder
	 * @param tmp the 'temp' location
	 */
	public static void setTempFile(File tmp, String name) throws FileNotFoundException {
		// Replaces the public temp field as well, so every later reader of Files.temp sees the new
		// location.
		temp = tmp;
		anf = new File(temp, name);
		anf.mkdirs();
	}

	/**
	 * get the auxiliary folder, it just returns @<temp>/ANFCT/
	 * @return anf file
	 */
	public static File anf() {
		// Recreates the folder if it was removed after class load, so callers can write into it
		// directly.
		if(!anf.exists())anf.mkdirs();
		return anf;
	}

	public static File getRootFile(File f) throws IOException {
		// Keeps the first three characters of the canonical path, e.g. a path starting with C:\
		// yields C:\; the canonical path must be at least three characters long.
		return new File(f.getCanonicalPath().substring(0, 3));
	}

	/**
	 * Sums file lengths recursively; a directory that cannot be listed, or a path that is neither
	 * file nor directory, adds 0.
	 */
	public static long getSize(File appDir) {
		long size=0;
		
		if(appDir.isDirectory()) {
			File[] files=appDir.listFiles();
			if (files==null)return 0;
			for (int i = 0; i < files.length; i++) {
				size += getSize(files[i]);
			}
			
		}else if (appDir.isFile()) {
			size=appDir.length();
		}
		
		return size;
	}

	/**
	 * Deletes children depth-first because a directory can only be deleted once it is empty;
	 * failed deletes are not reported.
	 */
	public static void deleteFolder(File src) {
		File[] files = src.listFiles();
		if (files != null)for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory())
				deleteFolder(files[i]); else
				files[i].delete();
		}
		src.delete();
	}

	/**
	 * Copies the contents of src, not src itself, into dest.
	 */
	public static void copyFolder(File src, File dest, FilePercentListener listener) throws IOException {
		File[] files = src.listFiles();
		if (files == null) return;

		for (int i=0; i<files.length; i++) {
			File srcf = files[i];
			// Each subfolder is created in dest and walked separately, with its new copy as the
			// visitor's target root.
			if (srcf.isDirectory() && srcf.list()!=null) {
				File dir = new File(dest,srcf.getName());
				dir.mkdirs();
				
				CopyFileVisitor visitor = new CopyFileVisitor(dir.toPath(), listener);
				java.nio.file.Files.walkFileTree(srcf.toPath(), visitor);
			} else if (srcf.isFile() && srcf.canRead()) {
				try {
					FileUtils.copyFile(srcf, new File(dest, srcf.getName()));
					if (listener!=null) {
						try {
							listener.updatePercent(srcf.length());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable e) {
					log.error(e.getMessage());
				}
				
			}
		}
	}
	
	/**
	 * Maps each walked path to the target by relativizing it against the walk root, e.g. root
	 * src/sub, file src/sub/x/y.txt and target dest/sub give dest/sub/x/y.txt.
	 */
	static class CopyFileVisitor extends SimpleFileVisitor<Path> {
		private final Path targetPath;
		private Path sourcePath = null;
		ProgressListener listener;

		public CopyFileVisitor(Path targetPath, FilePercentListener listener) {
			this.targetPath = targetPath;
			this.listener = listener;
		}

		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
			try {
				// The first directory visited is the walk root, already created by copyFolder, so
				// it is only recorded.
				if (sourcePath == null) {
					sourcePath = dir;
				} else {
					java.nio.file.Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir)));
				}
			} catch(Throwable e) {
				log.error(e);
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
			try {
				try {
					java.nio.file.Files.copy(file, targetPath.resolve(sourcePath.relativize(file)));
					if (listener!=null) {
						listener.updatePercent(file.toFile().length());
					}
				} catch (FileAlreadyExistsException e) {
					log.warn(e.getFile()+" ya existe en el directorio");
					log.info("eliminando archivo "+e.getFile());
					new File(e.getFile()).delete();
					log.info("copiando archivo "+file+" a "+targetPath.resolve(sourcePath.relativize(file)));
					java.nio.file.Files.copy(file, targetPath.resolve(sourcePath.relativize(file)));
					if (listener!=null) {
						listener.updatePercent(file.toFile().length());
					}
				}
			} catch(Throwable e) {
				log.error(e.getMessage());
			}
      // Always continues, so one failing file does not stop the rest of the walk.
      return FileVisitResult.CONTINUE;
		}
	}	
}
