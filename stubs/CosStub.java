/*
 * CosStub - a small stand-in for a Tencent COS bucket, for local runs and tests. It is not COS:
 * no signatures are checked, there are no buckets, ACLs or versions.
 *
 *   java stubs/CosStub.java <folder> <port>      (listens on 127.0.0.1:<port>)
 *
 * Point the COS client at it with HttpProtocol.http and a UserSpecifiedEndpointBuilder of
 * "127.0.0.1:<port>"; the object key then arrives as the request path. Objects are stored as files
 * in <folder>, the key being the path below it.
 *
 *   PUT    /<key>                  stores the body; answers ETag "<hex md5 of the body>"
 *   GET    /<key>                  the stored bytes
 *   GET    /<key>?ci-process=sensitive-content-recognition   image auditing, see below
 *   DELETE /<key>                  removes the file; 204
 * A key that is not stored answers 404 with a COS-style <Error> (NoSuchKey).
 *
 * Auditing rule (not a real classifier): the image is read with javax.imageio and a pixel counts
 * as skin when R>95, G>40, B>20, max(R,G,B)-min(R,G,B)>15, |R-G|>15, R>G and R>B.
 * Score = the percentage of skin pixels, 0-100, rounded down. Label = "Porn" when Score >= 90,
 * "Sexy" when Score >= 60, else "Normal"; HitFlag = 1 when the label is not Normal. An object that
 * is not an image readable by javax.imageio gets Score 0, Normal. The same values are answered at
 * the top level (Result 0/1, Label, Score) and in <PornInfo> (Code 0, Msg OK).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CosStub {
    static Path root;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/CosStub.java <folder> <port>");
            System.exit(2);
        }
        root = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", CosStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("CosStub: folder " + root + ", http://127.0.0.1:" + args[1] + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = serve(ex);
        } catch (Exception e) {
            status = 500;
            try {
                send(ex, 500, "application/xml", error("InternalError", String.valueOf(e), ex));
            } catch (IOException | RuntimeException late) {
                // headers were already sent; nothing more to tell the client
            }
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.close();
    }

    static int serve(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String key = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = ex.getRequestURI().getRawQuery();
        Path file = root.resolve(key).normalize();
        if (key.isEmpty() || !file.startsWith(root) || file.equals(root)) {
            return send(ex, 400, "application/xml", error("InvalidURI", "bad object key", ex));
        }
        if (method.equals("PUT")) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            return send(ex, 200, null, null);
        }
        if (!method.equals("GET") && !method.equals("DELETE")) {
            return send(ex, 405, "application/xml", error("MethodNotAllowed", "method not allowed", ex));
        }
        if (!Files.isRegularFile(file)) {
            return send(ex, 404, "application/xml", error("NoSuchKey", "The specified key does not exist.", ex));
        }
        if (method.equals("DELETE")) {
            Files.delete(file);
            return send(ex, 204, null, null);
        }
        if (query != null && query.contains("ci-process=sensitive-content-recognition")) {
            return send(ex, 200, "application/xml", audit(file));
        }
        byte[] data = Files.readAllBytes(file);
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return send(ex, 200, type == null ? "application/octet-stream" : type, data);
    }

    static byte[] audit(Path file) throws IOException {
        BufferedImage img = null;
        try {
            img = ImageIO.read(file.toFile());
        } catch (IOException e) {
            // not an image: Score 0
        }
        long skin = 0, total = 0;
        if (img != null) {
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int p = img.getRGB(x, y), r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                    int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                    if (r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b) {
                        skin++;
                    }
                    total++;
                }
            }
        }
        int score = total == 0 ? 0 : (int) (skin * 100 / total);
        String label = score >= 90 ? "Porn" : score >= 60 ? "Sexy" : "Normal";
        int hit = label.equals("Normal") ? 0 : 1;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RecognitionResult>"
                + "<Result>" + hit + "</Result><Label>" + label + "</Label><Score>" + score + "</Score>"
                + "<PornInfo><Code>0</Code><Msg>OK</Msg><HitFlag>" + hit + "</HitFlag><Score>" + score
                + "</Score><Label>" + label + "</Label></PornInfo></RecognitionResult>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] error(String code, String message, HttpExchange ex) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message><Resource>"
                + ex.getRequestURI().getRawPath().replace("&", "&amp;").replace("<", "&lt;")
                + "</Resource><RequestId>stub</RequestId></Error>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("x-cos-request-id", "stub");
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
        return status;
    }
}
