package com.renmetia.cryptotoken.sign.validation.smime;

import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.log.Logger;
import com.sun.mail.util.BASE64EncoderStream;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class MIMEHandler implements Closeable {

	private static final Logger log = Logger.getLogger(MIMEHandler.class);

	private Map<String, String> headerMap = null;

	private MIMEMessage msg = null;

	private MIMEPart contentPart;
	private InputStream contentStream = null;
	private List<MIMEPart> signatures = null;

	private File contentFile = null;

	@Override
	protected void finalize() throws Throwable {
		log.info("finalizing MIMEHandler " + this + ". Eliminando contentFile:" + contentFile);
		if (contentFile != null && contentFile.exists()) {
			FileUtils.deleteQuietly(contentFile);
		}

		if (contentFile != null && contentFile.getParentFile().exists()) {
			FileUtils.deleteQuietly(contentFile.getParentFile());
		}
	}

	public MIMEHandler(File src) throws Throwable {
		this(FileUtils.readFileToByteArray(src), src.getName());
	}

	public MIMEHandler(byte[] content, String sourceFileName) throws Throwable {
		ByteArrayInputStream is = new ByteArrayInputStream(content);
		try {
			parseHeaders(new ByteArrayInputStream(content, 0, 1000));
			String boundary = getBoundary();
			if (boundary != null) {
				msg = new MIMEMessage(is, boundary);
				List<MIMEPart> attachments = msg.getAttachments();
				log.debug("cantidad de partes en el mensaje mime " + attachments.size());

				// el primero es el que esta firmado
				if (attachments.size() > 1) {
					contentPart = msg.getPart(0);
					String fileName = getFileName();
					if (fileName == null)
						fileName = sourceFileName;
					log.debug("el nombre del archivo original es " + fileName);
					// el contenido original del archivo lo escribo en un archivo temporal
					File dir = new File(Files.temp, UUID.randomUUID().toString());
					dir.mkdirs();
					dir.deleteOnExit();

					contentStream = contentPart.readOnce();

					// solo el nombre, sin ruta, para no salir del directorio temporal
					contentFile = new File(dir, new File(fileName).getName());
					byte[] sourceContent = IOUtils.toByteArray(contentStream);
					log.debug("escribiendo contenido del archivo original en " + contentFile);
					FileUtils.writeByteArrayToFile(contentFile, sourceContent);
					contentStream = new FileInputStream(contentFile);
					contentFile.deleteOnExit();

					// los siguientes serian la firma
					signatures = new ArrayList<>();
					for (int i = 1; i < attachments.size(); i++) {
						log.debug("anadiendo parte de MIME " + i);
						signatures.add(attachments.get(i));
					}
				} else if (attachments.size() == 1) {
					log.debug("el archivo solo tiene una parte, el contenido");
					MIMEPart part = msg.getPart(0);
					contentStream = part.readOnce();
				} else {
					log.debug("no es un archivo firmado, se lee el contenido del InputStream");
					is.reset();
					contentStream = is;
				}
			} else {
				log.debug("no es un archivo firmado, se lee el contenido del InputStream");
				is.reset();
				contentStream = is;
			}
		} catch (Throwable e) {
			log.error(e);
			log.debug("no es un archivo firmado, se lee el contenido del InputStream");
			is.reset();
			contentStream = is;
		} finally {
			is.close();
		}
	}

	public byte[] getSignedContent() throws IOException {
		byte[] fileContent = FileUtils.readFileToByteArray(contentFile);
		if (contentPart.getContentTransferEncoding().equals("7bit")) {
			try {
				return Base64.getDecoder().decode(new String(fileContent, StandardCharsets.US_ASCII).replaceAll("[\r\n]", ""));
			} catch (IllegalArgumentException e) {
				// texto plano en 7bit, no base64: se devuelve tal cual
			}
		}
		return fileContent;
	}

	private String fileName;

	public String getFileName() {

		if (fileName != null)
			return fileName;

		String fileName = null;
		if (contentPart != null) {
			List<String> disposition = contentPart.getHeader("Content-Disposition");
			if (!disposition.isEmpty()) {
				String dis = disposition.get(0);
				if (dis.startsWith("attachment")) {
					String st = "filename=";
					int ind = dis.indexOf(st);
					if (ind != -1 && dis.length() > (ind + st.length())) {
						fileName = new String(dis.substring(ind + st.length()).trim());
						if (fileName.startsWith("\""))
							fileName = fileName.substring(1);
						if (fileName.endsWith("\""))
							fileName = fileName.substring(0, fileName.length() - 1);
					}
				}
			}
		}

		return fileName;
	}

	private String parseHeaders(InputStream is) throws Throwable {
		byte[] head = new byte[Math.min(1000, is.available())];
		long headRead = is.read(head);
		headRead = is.skip(-headRead);
		int c = 0;
		String header = new String(head, "ISO-8859-1");
		for (int i = 0; i < header.length(); i++) {
			if (header.charAt(i) == '\n')
				c++;
		}
		if (c > 5 && looksLikeHeader(header)) {
			InternetHeaders ih = new InternetHeaders(new ByteArrayInputStream(head));
			Enumeration<Header> allHeaders = ih.getAllHeaders();

			if (allHeaders.hasMoreElements()) {
				headerMap = new TreeMap<>();
			}

			while (allHeaders.hasMoreElements()) {
				Header h = allHeaders.nextElement();
				headerMap.put(h.getName(), h.getValue());
			}
		}
		String str = "filename=\"";
		int startFileName = header.indexOf(str);
		if (startFileName == -1) {
			str = "filename=";
			startFileName = header.indexOf(str);
			if (startFileName != -1) {
				String next = header.substring(startFileName + str.length());
				StringTokenizer tok = new StringTokenizer(next);
				fileName = tok.nextToken().replace("\r", "").replace("\n", "").trim();
			}
		} else {
			String next = header.substring(startFileName + str.length());
			int endFileName = next.indexOf("\"");
			if (endFileName != -1)
				fileName = next.substring(0, endFileName).replace("\r", "").replace("\n", "").trim();
		}

		return null;
	}

	private boolean looksLikeHeader(String header) {
		try {
			InternetHeaders ih = new InternetHeaders(new ByteArrayInputStream(header.getBytes()));
			Enumeration<Header> allHeaders = ih.getAllHeaders();
			int c = 0;
			while (allHeaders.hasMoreElements()) {
				Header h = allHeaders.nextElement();
				if (!h.getName().equals(h.getValue()))
					c++;
			}
			return c >= 3;
		} catch (Throwable e) {
			log.error(e);
		}
		return false;
	}

	private String getBoundary() {
		if (headerMap != null) {
			String value = headerMap.get("Content-Type");
			if (value != null) {
				String str = "boundary=\"";
				int ind = value.indexOf(str);
				if (ind != -1) {
					String sub = value.substring(ind);
					if (sub.endsWith("\""))
						sub = sub.substring(str.length(), sub.length() - 1);
					else
						return null;
					return sub;
				}
			}
		}
		return null;
	}

	public List<MIMEPart> getSignatures() {
		return signatures;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public InputStream getContentStream() {
		return contentStream;
	}

	public InputStream getNewContentStream() {
		if (contentFile == null)
			return contentStream;
		try {
			return new FileInputStream(contentFile);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public MIMEPart getContentPart() {
		return contentPart;
	}

	public MIMEMessage getMIMEMsg() {
		return msg;
	}

	public static MimeBodyPart convertToBodyPart(MIMEPart signx) throws MessagingException, IOException {
		List<? extends org.jvnet.mimepull.Header> allHeaders = signx.getAllHeaders();
		InternetHeaders headers = new InternetHeaders();
		for (org.jvnet.mimepull.Header header : allHeaders) {
			headers.addHeader(header.getName(), header.getValue());
		}
		byte[] decBytes = IOUtils.toByteArray(signx.readOnce());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BASE64EncoderStream enc = new BASE64EncoderStream(bos);
		enc.write(decBytes);
		enc.close();
		MimeBodyPart part = new MimeBodyPart(headers, bos.toByteArray());
		return part;
	}

	public File getContentFile() {
		return this.contentFile;
	}

	@Override
	public void close() throws IOException {
		contentStream.close();
		log.info("cerrando el mime handler del archivo " + contentFile);
		try {
			finalize();
		} catch (Throwable e) {
			log.error(e);
		}
	}
}
