package com.obvario.gms.conf;

import lombok.Data;

/**
 * One server of a game's server list.
 */
@Data
public class ConfigGameServer {
    private int serverid;
    private String name;
    private String ip;
    private String port;
    private String platform;
    private String type;
    private String hidden;
}
