/*
 * Holds the ATP settings, a roles URL and per-project game entries, in one static instance. init
 * fills it by passing it to Config.initAtpConfig, at startup and on each reload. Callers fetch it
 * with getConfigAtp and look games up by GMS project id. Setters here and on the nested
 * AtpGameConfig return the object for chaining.
 */
package com.obvario.gms.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigAtp {

    private String getRolesUrl;
    /**
     *   Map<gms_projectid,AtpGameConfig>
     */
    private Map<Integer,AtpGameConfig> atpGames = new ConcurrentHashMap<>();

    /**
     * The only instance init fills; reloads mutate it rather than replace it, so references held
     * by callers stay current.
     */
    private static ConfigAtp configAtp = new ConfigAtp();

    /**
     * Must follow Config.init, since it reads the parsed configuration.
     */
    public static void init() {
        Config.getInstance().initAtpConfig(configAtp);
    }

    public static ConfigAtp getConfigAtp() {
        return configAtp;
    }

    public String getGetRolesUrl() {
        return getRolesUrl;
    }

    public ConfigAtp setGetRolesUrl(String getRolesUrl) {
        this.getRolesUrl = getRolesUrl;
        return this;
    }

    public Map<Integer,AtpGameConfig> getAtpGames() {
        return atpGames;
    }

    /**
     * A replaced map is the one later reloads fill, because initAtpConfig writes into whatever
     * getAtpGames returns.
     */
    public ConfigAtp setAtpGames(Map<Integer,AtpGameConfig> atpGames) {
        this.atpGames = atpGames;
        return this;
    }

    @Override
    public String toString() {
        return "ConfigAtp{" +
                "getRolesUrl='" + getRolesUrl + '\'' +
                ", atpGames=" + atpGames+
                '}';
    }

    /**
     * One ATP game entry: ATP game id, the project id that keys it in atpGames, and its private
     * key.
     */
    public static class AtpGameConfig{
        private Integer atpGameId;
        private Integer gmsProjectId;
        private String atpPrivateKey;

        public AtpGameConfig() {}

        public AtpGameConfig(Integer atpGameId, Integer gmsProjectId,String atpPrivateKey) {
            this.atpGameId = atpGameId;
            this.gmsProjectId = gmsProjectId;
            this.atpPrivateKey = atpPrivateKey;
        }

        public Integer getAtpGameId() {
            return atpGameId;
        }

        public AtpGameConfig setAtpGameId(Integer atpGameId) {
            this.atpGameId = atpGameId;
            return this;
        }

        public Integer getGmsProjectId() {
            return gmsProjectId;
        }

        public AtpGameConfig setGmsProjectId(Integer gmsProjectId) {
            this.gmsProjectId = gmsProjectId;
            return this;
        }

        public String getAtpPrivateKey() {
            return atpPrivateKey;
        }

        public AtpGameConfig setAtpPrivateKey(String atpPrivateKey) {
            this.atpPrivateKey = atpPrivateKey;
            return this;
        }

        @Override
        public String toString() {
            return "AtpGameConfig{" +
                    "atpGameId=" + atpGameId +
                    ", gmsProjectId=" + gmsProjectId +
                    ", atpPrivateKey='" + atpPrivateKey + '\'' +
                    '}';
        }
    }


}
