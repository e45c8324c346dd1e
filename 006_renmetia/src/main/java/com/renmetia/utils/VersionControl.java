/*
 * Works out a version string once, by reading a Maven pom.xml: first the one packaged as a
 * classpath resource, then one in the working directory. It takes the version from the model, or
 * from its parent if the model has none. When no pom is found, or reading fails, it returns a
 * placeholder.
 */
package com.renmetia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public interface VersionControl {

	/**
	 * Interface fields are implicitly static final, so getVersion runs once, when VersionControl
	 * is initialized.
	 */
	String version = getVersion();

	static String getVersion() {

		String version = null;

		// try to load from the packaged maven pom first, then from a local pom.xml
		Model model = null;
		InputStream stream = null;
		try {
			String resource = "/META-INF/maven/com.renmetia.crypto.core/ANFCryptoCore/pom.xml";
			stream = VersionControl.class.getResourceAsStream(resource);
			File pomFile = new File("pom.xml");
			if (stream == null && pomFile.exists())
				stream = new FileInputStream(pomFile);
			System.out.println("maven resource:" + stream);
			if (stream != null) {
				System.out.println("maven stream not null");
				try {
					MavenXpp3Reader reader = new MavenXpp3Reader();
					model = reader.read(stream);
					System.out.println("model from stream ok");
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			} else {
				// fallback to a default version
				model = new Model();
				model.setVersion("2.X.X");
			}
			if (model != null) {
				version = model.getVersion();
			}
			if (version == null && model.getParent() != null) {
				version = model.getParent().getVersion();
			}
		}catch(Throwable e) {
			e.printStackTrace();
		} finally {
			// Closes whichever stream was opened, resource or file, on every path.
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// set version
		if (version == null) {
			// Reached when reading failed or neither the model nor its parent declares a version.
			return "2.X.X";
		}

		return version;
	}

}
