/*
 * Checks that loading the sample conf/ folder fills in the game table and the global settings, the
 * servers and zones of game 203, and the FTP and ATP sections, and that game 204 has no server
 * list.
 */
package com.obvario.gms.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvario.gms.TestSupport;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void sampleConfigLoadsTheGameAndItsServers() throws Exception {
        TestSupport.loadConfig();

        ConfigGame game = ConfigGame.getGameMap().get(203);
        assertEquals("Demo Game", game.getGamename());
        assertEquals("demo", game.getAlias());
        assertEquals(TestSupport.PRIVATE_KEY, game.getPrivateKey());
        assertEquals(Arrays.asList("jpg", "jpeg", "png"), ConfigGlobal.getConfigGlobal().getImageSuffixList());
        assertEquals(7200L, ConfigGlobal.getConfigGlobal().getTokenLiveTime());

        Map<Integer, ConfigGameServer> servers = ConfigStaticManager.getServerMap(203);
        // The map holds all four sample servers of game 203, including server 3 of the type
        // checked below and the hidden server 4; nothing is filtered out at load time.
        assertEquals(4, servers.size());
        assertEquals("晨曦", servers.get(1).getName());
        assertEquals("审核服", servers.get(3).getType());
        assertEquals("true", servers.get(4).getHidden());
        ConfigZone zone = ConfigStaticManager.getGamezonemap().get(203).get(1);
        assertEquals("一区", zone.getName());
        // Zone 1 lists the same server ids as the game's map, so every sample server of game 203
        // sits in that zone.
        assertEquals(servers.keySet(), zone.getServerlist().keySet());
        // Only one server of game 203 is in the iOS map.
        assertEquals(1, ConfigStaticManager.getIosservermap().get(203).size());
        // The zone map is also kept as JSON text per game, and it carries the server names.
        assertTrue(ConfigStaticManager.getZonemapjson().get(203).contains("星辰"));

        assertEquals(21, FtpBean.getFtpbean().getPort());
        assertEquals(1203, ConfigAtp.getConfigAtp().getAtpGames().get(203).getAtpGameId());
        assertNull(ConfigStaticManager.getServerMap(204));
    }
}
