/*
 * AtpStub - a small stand-in for the ATP role service, for local runs and tests. It is not the
 * real service: it only answers the role query, from a data file read once at start.
 *
 *   java stubs/AtpStub.java <roles file> <port>      (listens on 127.0.0.1:<port>, any path)
 *
 * Request: GET ?gameid=<atp_gameid>&openid=<openid>&time=<unix seconds>&sign=<sign>, where sign is
 * the lower-case hex MD5 of the UTF-8 string gameid + openid + time + private key of the game.
 * Answers (HTTP 200, JSON): a parameter missing -> {"retcode":1002,...}; unknown game or wrong sign
 * -> {"retcode":1001,"msg":"sign error"}; else {"retcode":0,"rewardUserInfoMap":{"<roleId>":
 * {"serverId":1,"serverName":"..","roleId":"..","roleName":".."},..}} with the roles of that openid
 * in that game, an empty map when none. The time is not checked against the clock.
 *
 * Data file (UTF-8), one record a line, fields separated by '|' and trimmed; empty lines and
 * lines starting with '#' are skipped:
 *   game|<atp_gameid>|<private key>
 *   role|<atp_gameid>|<openid>|<serverId>|<serverName>|<roleId>|<roleName>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class AtpStub {
    static final Map<String, String> keys = new HashMap<>();   // atp_gameid -> private key
    static final List<String[]> roles = new ArrayList<>();     // role lines split into fields

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/AtpStub.java <roles file> <port>");
            System.exit(2);
        }
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (f[0].equals("game") && f.length == 3) {
                keys.put(f[1], f[2]);
            } else if (f[0].equals("role") && f.length == 7) {
                Long.parseLong(f[3]);
                roles.add(f);
            } else {
                throw new IllegalArgumentException("bad line in " + args[0] + ": " + line);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", AtpStub::handle);
        server.start();
        System.out.println("AtpStub: " + keys.size() + " games, " + roles.size() + " roles, http://127.0.0.1:" + args[1] + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String json = answer(ex.getRequestURI().getRawQuery());
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + json);
    }

    static String answer(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String name : new String[] {"gameid", "openid", "time", "sign"}) {
            if (p.getOrDefault(name, "").isEmpty()) {
                return "{\"retcode\":1002,\"msg\":\"missing parameter " + name + "\"}";
            }
        }
        String game = p.get("gameid"), openid = p.get("openid"), key = keys.get(game);
        if (key == null || !md5(game + openid + p.get("time") + key).equalsIgnoreCase(p.get("sign"))) {
            return "{\"retcode\":1001,\"msg\":\"sign error\"}";
        }
        StringBuilder sb = new StringBuilder("{\"retcode\":0,\"rewardUserInfoMap\":{");
        String sep = "";
        for (String[] r : roles) {
            if (r[1].equals(game) && r[2].equals(openid)) {
                sb.append(sep).append(str(r[5])).append(":{\"serverId\":").append(r[3])
                        .append(",\"serverName\":").append(str(r[4])).append(",\"roleId\":").append(str(r[5]))
                        .append(",\"roleName\":").append(str(r[6])).append('}');
                sep = ",";
            }
        }
        return sb.append("}}").toString();
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\"";
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
