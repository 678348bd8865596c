/*
 * Checks two sources of a player's server list: role queries answered by AtpStub, run as a
 * separate process on a free port, and a server-list XML fetched over HTTP. ServerListTest reads
 * the offered servers through the dynamicRouting page. The fetched list is then checked in the
 * static maps of ConfigStaticManager and in the file written under serverlist/. The remote-list
 * test changes what its embedded HTTP server returns between loads, so its steps only work in the
 * order written.
 */
package com.obvario.gms.service;

import static com.obvario.gms.TestSupport.identity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.obvario.gms.TestSupport;
import com.obvario.gms.bean.GameServerInfo;
import com.obvario.gms.conf.ConfigGameServer;
import com.obvario.gms.conf.ConfigStaticManager;
import com.obvario.gms.conf.XMLSource;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A player's servers from the ATP role service (the stand-in in stubs/), and server lists
 * fetched from an HTTP URL.
 */
@SpringJUnitWebConfig(locations = "classpath:spring-context.xml")
class ServerListTest {

    @Autowired
    private WebApplicationContext context;

    /**
     * Renders /jsp/dynamicRouting with route common as the given player and takes gameServerInfos
     * out of the map model attribute.
     */
    private List<GameServerInfo> offered(String openId) throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        Map<String, Object> map = (Map<String, Object>) mvc.perform(identity(get("/jsp/dynamicRouting"), openId)
                .param("route", "common")).andReturn().getRequest().getAttribute("map");
        return (List<GameServerInfo>) map.get("gameServerInfos");
    }

    @Test
    void theRolesFromAtpAreOfferedAndARefusalFallsBackToTheConfiguredServers() throws Exception {
        int port = TestSupport.freePort();
        // The roles file and port go to AtpStub as its two arguments; the process is destroyed in
        // finally even when an assertion fails.
        Process stub = TestSupport.startStub("AtpStub", "stubs/atp-roles.txt", port);
        try {
            String url = "http://127.0.0.1:" + port + "/roles";
            // The default role-service URL in the config is swapped for the local process.
            TestSupport.loadConfig("http://127.0.0.1:8090/roles", url);
            // Entry 0 comes first, then the servers of p1001's roles in that game.
            assertEquals(List.of(new GameServerInfo(0, "无"), new GameServerInfo(1, "晨曦"), new GameServerInfo(4, "内测")),
                    offered("p1001"));
            // With the game's key swapped, the sign no longer matches and the service answers sign
            // error. The list then comes from the configured servers.
            TestSupport.loadConfig("http://127.0.0.1:8090/roles", url, "atp-demo-key", "another-key");
            assertEquals(List.of(new GameServerInfo(0, "无"), new GameServerInfo(1, "晨曦"), new GameServerInfo(2, "星辰")),
                    offered("p1001"));
        } finally {
            stub.destroy();
        }
    }

    @Test
    void aRemoteListIsFetchedWrittenAsTheLocalListAndFollowed() throws Exception {
        // A one-element array so the handler lambda serves whatever the test puts in list[0]
        // later; this first list has a non-numeric zone id.
        String[] list = { "<serverlist><zone id=\"x\" name=\"坏\"/></serverlist>" };
        // Port 0 lets the system pick a free port, read back in the next lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/203.xml", exchange -> {
            byte[] body = list[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String path = "<serviceinfopath>http://127.0.0.1:" + server.getAddress().getPort() + "/203.xml</serviceinfopath>";
        TestSupport.loadConfig("<serviceinfopath></serviceinfopath>", path);
        // A list that failed to parse is parsed again when fetched again, not taken as unchanged.
        assertFalse(ZoneConfigService.readRemoteConfig(203, false));

        list[0] = "<serverlist><zone id=\"7\" name=\"七区\"><server zoneid=\"71\" name=\"远山\" ip=\"10.0.0.1\""
                + " port=\"9071\" platform=\"ios\" type=\"正式服\" hidden=\"false\"/><server zoneid=\"72\" name=\"近水\"/>"
                + "</zone></serverlist>";
        // Reloading the config fetches the second list: zone 7 with servers 71 and 72.
        Path dir = TestSupport.loadConfig("<serviceinfopath></serviceinfopath>", path);
        Map<Integer, ConfigGameServer> fetched = new HashMap<>(ConfigStaticManager.getServerMap(203));
        assertEquals("远山", fetched.get(71).getName());
        assertEquals("正式服", fetched.get(71).getType());
        assertEquals(2, fetched.size());
        // The written file is decoded as GB2312; it must name that charset and contain a server
        // name, so the UTF-8 body was re-encoded on writing.
        String written = new String(Files.readAllBytes(dir.resolve("serverlist/203.xml")), Charset.forName("GB2312"));
        assertTrue(written.contains("GB2312") && written.contains("远山"), written);
        // Reading the written local file gives the same server map as the fetch.
        ZoneConfigService.readLocalConfig(203);
        assertEquals(fetched, ConfigStaticManager.getServerMap(203));
        assertEquals("七区", ConfigStaticManager.getGamezonemap().get(203).get(7).getName());

        // A third server, 73, is added to the served list; a reparse of the remote config picks it
        // up.
        list[0] = list[0].replace("</zone>", "<server zoneid=\"73\" name=\"新服\" hidden=\"false\"/></zone>");
        XMLSource.reParseRemoteServerConfig();
        assertEquals("新服", ConfigStaticManager.getServer(203, 73).getName());

        // After the server stops, a reparse keeps the three servers already loaded instead of
        // emptying the map.
        server.stop(0);
        XMLSource.reParseRemoteServerConfig();
        assertEquals(3, ConfigStaticManager.getServerMap(203).size());
    }
}
