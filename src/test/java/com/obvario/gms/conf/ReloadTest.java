/*
 * Runs the periodic reloads by hand against the temporary copy of the config made by
 * TestSupport.loadConfig. It checks that edited files are read again and that files left untouched
 * leave the loaded state alone.
 */
package com.obvario.gms.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvario.gms.TestSupport;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The reloads that StartListener runs every minute, called directly.
 */
class ReloadTest {

    /** Writes text to file with a modification time that differs from the one loaded. */
    private static void edit(Path file, String text, Charset charset) throws Exception {
        Files.write(file, text.getBytes(charset));
        File f = file.toFile();
        // A write made soon after loading can keep the same timestamp on file systems with coarse
        // time resolution; adding 2000 ms makes sure the change is seen.
        f.setLastModified(f.lastModified() + 2000);
    }

    @Test
    void changedFilesAreReloaded() throws Exception {
        Path dir = TestSupport.loadConfig();
        Path xml = dir.resolve("system_config.xml");
        String config = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        // Game 204 gets a copy of game 203's server list before the game is added, so after the
        // reload server 1 of game 204 has the same name.
        Files.copy(dir.resolve("serverlist/203.xml"), dir.resolve("serverlist/204.xml"));
        edit(xml, config.replace("</gameList>", "<game><gameid>204</gameid><name>Second Game</name><alias>second</alias>"
                + "<serviceinfopath></serviceinfopath><privateKey>k204</privateKey></game></gameList>"), StandardCharsets.UTF_8);
        Config.getInstance().reloadConfig();
        assertEquals("Second Game", ConfigGame.getGameMap().get(204).getGamename());
        assertEquals("晨曦", ConfigStaticManager.getServer(204, 1).getName());

        // The server list is stored in GBK, so it is decoded and written back in GBK to keep its
        // non-ASCII names readable.
        Charset gbk = Charset.forName("GBK");
        Path list = dir.resolve("serverlist/203.xml");
        // String.replace changes every </zone>, so server 5 is added before each zone's closing
        // tag.
        edit(list, new String(Files.readAllBytes(list), gbk).replace("</zone>",
                "<server zoneid=\"5\" name=\"新服\" type=\"正式服\" hidden=\"false\"/></zone>"), gbk);
        XMLSource.reParseLocalServerConfig();
        assertEquals("新服", ConfigStaticManager.getServer(203, 5).getName());
    }

    @Test
    void unchangedFilesAreNotReloaded() throws Exception {
        TestSupport.loadConfig();
        ConfigGameServer marker = new ConfigGameServer();
        // The marker goes straight into the live map; if either reParse call rebuilt the map from
        // the unchanged files, the marker would be gone and assertSame would fail.
        ConfigStaticManager.getServerMap(203).put(99, marker);
        XMLSource.reParse();
        XMLSource.reParseLocalServerConfig();
        assertSame(marker, ConfigStaticManager.getServer(203, 99));
    }
}
