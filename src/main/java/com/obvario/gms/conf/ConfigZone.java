package com.obvario.gms.conf;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * One zone of a game and its servers, keyed by server id.
 */
@Data
public class ConfigZone {
    private int id;
    private String name;
    private Map<Integer, ConfigGameServer> serverlist = new HashMap<Integer, ConfigGameServer>();
}
