package com.obvario.gms.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.jar.Manifest;

public class JarUtil {

	/**
	 * The deployed webapp's own META-INF/MANIFEST.MF, two folders above the classpath root
	 * (.../webapps/gms/WEB-INF/classes/); null when there is none.
	 */
	public static Manifest getTomcatMANIFEST(boolean isWin) throws Exception {
		String path = URLDecoder.decode(JarUtil.class.getResource("/").getPath(), "UTF-8");
		if (isWin && path.startsWith("/")) {
			path = path.substring(1);
		}
		File file = new File(new File(path).getParentFile().getParentFile(), "META-INF/MANIFEST.MF");
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return new Manifest(in);
		}
	}
}
