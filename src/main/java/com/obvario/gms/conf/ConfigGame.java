/*
 * Lombok data class for one game entry, plus a static registry keyed by gameid that
 * Config.initGameMap clears and refills. getGameMap returns that registry after waiting out any
 * reload in progress.
 */
package com.obvario.gms.conf;

import com.obvario.gms.constant.ConstantInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class ConfigGame {
    /**
     * Plain HashMap, mutated in place on reload, so callers keep the same instance.
     */
    private static final Map<Integer,ConfigGame> gameMap = new HashMap<Integer, ConfigGame>();
    private int gameid;
    private String gamename;
    private String alias;
    private String serviceinfopath;
    private String privateKey;

    public static void init() {
        Config.getInstance().initGameMap(gameMap);
    }

    /**
     * While isinit is set, this tries initlock for up to ConstantInfo.INIT_LOCK_TIME seconds and
     * releases it at once; a timeout or interrupt loops back to recheck the flag.
     */
    public static Map<Integer,ConfigGame> getGameMap(){
        while(true) {
            if (Config.isIsinit()) {
                try {
                    if (Config.getInitlock().tryLock(ConstantInfo.INIT_LOCK_TIME, TimeUnit.SECONDS)) {
                        Config.getInitlock().unlock();
                        break;
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        return gameMap;
    }

}
