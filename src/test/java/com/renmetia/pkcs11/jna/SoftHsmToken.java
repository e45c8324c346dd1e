package com.renmetia.pkcs11.jna;

import com.sun.jna.platform.unix.LibC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Token SoftHSM2 de las pruebas, uno por JVM: softhsm2-util lo crea en target/softhsm y SOFTHSM2_CONF
 * apunta allí antes de que se cargue el módulo.
 */
public final class SoftHsmToken {
	public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String PIN = "12345678";
	public static final String SO_PIN = "87654321";
	private static final String LABEL = "anf-test";
	private static long slot = -1;

	private SoftHsmToken() {
	}

	/** slot del token, con PKCS11Libs/ST/stpkcs11.so (el módulo ST que 004 carga en Linux) enlazado a SoftHSM2 */
	public static synchronized long linkST() throws Exception {
		long s = slot();
		Path lib = Paths.get("PKCS11Libs", "ST", "stpkcs11.so");
		Files.createDirectories(lib.getParent());
		Files.deleteIfExists(lib);
		Files.createSymbolicLink(lib, Paths.get(MODULE));
		return s;
	}

	/** slot del token, ya con C_Initialize hecho */
	public static synchronized long slot() throws Exception {
		if (slot < 0) {
			Path dir = Paths.get("target", "softhsm").toAbsolutePath();
			Path tokens = dir.resolve("tokens");
			if (Files.exists(tokens)) {
				try (Stream<Path> files = Files.walk(tokens)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			Files.createDirectories(tokens);
			Path conf = dir.resolve("softhsm2.conf");
			Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
			ProcessBuilder init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL,
					"--so-pin", SO_PIN, "--pin", PIN).redirectErrorStream(true);
			init.environment().put("SOFTHSM2_CONF", conf.toString());
			Process process = init.start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				throw new IllegalStateException("softhsm2-util: " + out);
			}
			// el módulo lee SOFTHSM2_CONF del entorno del proceso en C_Initialize
			LibC.INSTANCE.setenv("SOFTHSM2_CONF", conf.toString(), 1);
			PKCS11Impl c = P11JNA.getPKCS11Impl(MODULE);
			c.Initialize();
			LongRef count = new LongRef();
			c.GetSlotList(true, null, count);
			long[] slots = new long[(int) count.value];
			c.GetSlotList(true, slots, count);
			for (long s : slots) {
				CK_TOKEN_INFO info = new CK_TOKEN_INFO();
				if (c.GetTokenInfo(s, info) == CKR.OK && new String(info.getLabel()).trim().equals(LABEL)) {
					slot = s;
				}
			}
			if (slot < 0) {
				throw new IllegalStateException("token " + LABEL + " no encontrado: " + out);
			}
		}
		return slot;
	}
}
