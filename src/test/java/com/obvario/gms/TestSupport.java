package com.obvario.gms;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.obvario.gms.conf.Config;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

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

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the stand-in stubs/&lt;name&gt;.java with args and its port, and waits until it listens.
     */
    public static Process startStub(String name, String arg, int port) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java",
                arg, String.valueOf(port)).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        process.destroy();
        throw new IllegalStateException(name + " did not start");
    }

    /**
     * Adds the identity of player openId (channel c1, server 1, role 10001 Hero, VIP 3) signed
     * at timeStamp, under the camelCase names of the handlers.
     */
    public static MockHttpServletRequestBuilder identity(MockHttpServletRequestBuilder request, String openId,
            long timeStamp) throws Exception {
        String userId = openId + "$c1";
        return request.param("gameId", "203").param("userId", userId).param("serverId", "1")
                .param("roleName", "Hero").param("roleId", "10001").param("channelId", "c1")
                .param("vipGrade", "3").param("timeStamp", String.valueOf(timeStamp))
                .param("sign", sign(203, userId, 1, 10001, "Hero", "c1", 3, timeStamp));
    }

    public static MockHttpServletRequestBuilder identity(MockHttpServletRequestBuilder request, String openId)
            throws Exception {
        return identity(request, openId, System.currentTimeMillis() / 1000);
    }

    /** A form as the page sends it: the three file inputs left empty. */
    public static MockMultipartHttpServletRequestBuilder emptyFiles(String url) {
        MockMultipartHttpServletRequestBuilder request = multipart(url);
        for (int i = 0; i < 3; i++) {
            request.file(new MockMultipartFile("fileField", "", "application/octet-stream", new byte[0]));
        }
        return request;
    }

    public static MockHttpServletRequestBuilder questionForm(MockHttpServletRequestBuilder request) {
        return request.param("questionTime", "2026-12-01 10:20:30").param("chargeAmount", "1.05")
                .param("describe", "lost\nmy sword").param("phoneNumber", "13800000000")
                .param("questionType", "2").param("platform", "1");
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
