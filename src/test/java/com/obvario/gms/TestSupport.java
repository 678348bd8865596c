package com.obvario.gms;

import com.obvario.gms.conf.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;

/**
 * Loads a copy of the sample config in conf/ through Config, as StartListener does under Tomcat,
 * and signs links as a game client does.
 */
public class TestSupport {
    public static final String PRIVATE_KEY = "demo-private-key";

    /**
     * Copies conf/ to a fresh folder, replaces each of the pairs (old, new) in its
     * system_config.xml, and loads it.
     */
    public static Path loadConfig(String... replacements) throws IOException {
        Path dir = Files.createTempDirectory("gmsconf");
        FileUtils.copyDirectory(new File("conf"), dir.toFile());
        Path xml = dir.resolve("system_config.xml");
        String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(xml, text.getBytes(StandardCharsets.UTF_8));
        Config.setDefaultCommonConfigPath(dir + File.separator);
        Config.getInstance().init();
        return dir;
    }

    /** The sign of README: md5 of the values joined, then the game's key; null joins as "". */
    public static String sign(Object... values) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(value == null ? "" : value);
        }
        sb.append(PRIVATE_KEY);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
