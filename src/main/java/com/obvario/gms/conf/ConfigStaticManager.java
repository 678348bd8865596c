/*
 * Keeps each game's zone and server data in shared static maps. initGameServer clears them and
 * loads each game from a remote source or a local file through ZoneConfigService; transServermap
 * then turns the zone maps into two JSON strings per game, a full one and one without merged
 * servers. Public getters go through getConfig, which holds callers back while Config flags an
 * initialisation, and they return the live maps, not copies.
 */
package com.obvario.gms.conf;

import com.obvario.gms.bean.GameServerInfo;
import com.obvario.gms.constant.ConstantInfo;
import com.obvario.gms.service.ZoneConfigService;
import com.obvario.gms.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStaticManager {
	private static final Logger logger = LoggerFactory.getLogger(ConfigStaticManager.class);
    public static Map<Integer, ConfigGame> getGamemap(){
        return ConfigGame.getGameMap();
    }

	//区
	private static final Map<Integer, Map<Integer, ConfigZone>> gamezonemap = new HashMap<>();
	//服
	private static final Map<Integer, Map<Integer, ConfigGameServer>> gameservermap = new HashMap<>();
	//gameid:zoneid，show for developer
	private static final Map<Integer, ConcurrentHashMap<Integer, Integer>> mergeservice = new HashMap<>();
	//show for user
	private static final Map<Integer, String> zonemapJson = new HashMap<>();
	//show for developer
	private static final Map<Integer, String> mergezonemapJson = new HashMap<>();
	//配置文件最后修改时间，用于热加载
	private static final Map<Integer, Long> lastmodifytimemap = new HashMap<>();
	//[gameid, gameserverlistvervion]
	private static final Map<Integer, String> remotemd5 = new HashMap<>();
	//[gameid, gameServerInfo]
	private static final Map<Integer, List<GameServerInfo>> iosservermap = new HashMap<>();
	/**
	 * allservermap holds every server parsed for a game and iosservermap only the iOS ones;
	 * XMLSource.parseZone replaces both lists for a game on each per-game parse.
	 */
	private static final Map<Integer, List<GameServerInfo>> allservermap = new HashMap<>();

	public static Map<Integer, Map<Integer, ConfigZone>> getGamezonemap(){
		return getConfig(gamezonemap);
	}

	public static Map<Integer, Map<Integer, ConfigGameServer>> getGameservermap() {
		return getConfig(gameservermap);
	}

	public static Map<Integer, ConcurrentHashMap<Integer, Integer>> getMergeservice() {
		return getConfig(mergeservice);
	}

	public static Map<Integer, String> getZonemapjson() {
		return getConfig(zonemapJson);
	}

	public static Map<Integer, String> getMergezonemapjson() {
		return getConfig(mergezonemapJson);
	}

	public static Map<Integer, Long> getLastmodifytimemap() {
		return getConfig(lastmodifytimemap);
	}

	public static Map<Integer, String> getRemotemd5() {
		return getConfig(remotemd5);
	}

	public static Map<Integer, List<GameServerInfo>> getIosservermap() {
		return getConfig(iosservermap);
	}

	public static Map<Integer, List<GameServerInfo>> getAllservermap() {
		return getConfig(allservermap);
	}

	/**
	 * Returns null when the game or the server is absent, since a missing game makes the inner get
	 * throw and that exception is caught.
	 */
	public static ConfigGameServer getServer(int gameid, int serverid){
		try {
			return getGameservermap().get(gameid).get(serverid);
		} catch (Exception e) {
			return null;
		}
	}

	public static Map<Integer, ConfigGameServer> getServerMap(int gameid){
		return getGameservermap().get(gameid);
	}
    
       /**
        * 初始化数据到内存中 
        */
	public static void initGameServer () {
		// Only these five maps are cleared; the merge, developer JSON, modification time and
		// remote version maps keep their entries across a reload.
		gamezonemap.clear();
		gameservermap.clear();
		zonemapJson.clear();
		iosservermap.clear();
		allservermap.clear();
		for (ConfigGame game : getGamemap().values()) {
			if (game.getServiceinfopath() == null || game.getServiceinfopath().equals("")) {
				//本地版本
				ZoneConfigService.readLocalConfig(game.getGameid());
			} else {
				//先更新一次最新配置
				ZoneConfigService.readRemoteConfig(game.getGameid(), true);
				// gamezonemap was cleared above, so no entry here means the remote read left no
				// zones for this game and the local file is read instead; otherwise the fetched
				// list is written to the local copy.
				if (!gamezonemap.containsKey(game.getGameid())) {
					ZoneConfigService.readLocalConfig(game.getGameid());
				} else {
					ZoneConfigService.writeXMLToLoacal(game.getGameid());
				}
			}
			if (!gamezonemap.containsKey(game.getGameid())) {
				logger.error("init serverlist failed.gameid=" + game.getGameid());
			}
		}
		transServermap();
	}
    
       /**
        * 同步数据信息 
        */
	public static void transServermap() {
		// Builds, per game, zone name to (server name to [serverid, platform]), walking zones in
		// ascending id order so the LinkedHashMap keeps that order in the JSON; e.g. zones 3 and 1
		// come out as 1, then 3.
		for(final int gameid : gamezonemap.keySet()){
			Map<String, Object> regionmapJ = new LinkedHashMap<>();
			Map<String, Object> regionmapM = new LinkedHashMap<>();
            List<Integer> zonelist = new ArrayList<>(gamezonemap.get(gameid).keySet());
            Collections.sort(zonelist);
			for(final int zoneid : zonelist){
                ConfigZone zone = gamezonemap.get(gameid).get(zoneid);
                // Keyed by server name, so two servers with the same name in one zone keep only
                // the last one; HashMap gives no fixed server order.
                Map<String, List<Object>> servermapJ = new HashMap<>();
                Map<String, List<Object>> servermapM = new HashMap<>();
                for(final int serverid : zone.getServerlist().keySet()){
                    List<Object> server = new ArrayList<Object>();
                    server.add(serverid);
                    server.add(zone.getServerlist().get(serverid).getPlatform());
                    servermapJ.put(zone.getServerlist().get(serverid).getName(), server);
					//合服服务器不展示给开发者
					if(mergeservice.containsKey(gameid) && mergeservice.get(gameid).containsKey(serverid)) {
						continue;
					}
                    servermapM.put(zone.getServerlist().get(serverid).getName(), server);
                }
				regionmapJ.put(gamezonemap.get(gameid).get(zoneid).getName(), servermapJ);
				regionmapM.put(gamezonemap.get(gameid).get(zoneid).getName(), servermapM);
			}
			try {
				//[zonename, [servername, [serverid, platform]]]
				String serverJ_json = JsonUtil.TransToJson(regionmapJ);
				String serverM_json = JsonUtil.TransToJson(regionmapM);
				logger.info("transServermap:gameid="+gameid+",serverJ_json="+serverJ_json+",serverM_json="+serverM_json);
				zonemapJson.put(gameid, serverJ_json);
				mergezonemapJson.put(gameid, serverM_json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 正在初始化时，等待初始化锁释放后再返回配置
	 */
    private static <T> T getConfig(T config) {
    	// Returns at once when no initialisation is flagged; otherwise waits up to INIT_LOCK_TIME
    	// seconds for the lock, releases it and returns, and tries again if the wait times out
    	// while the flag is still set. An interrupt is printed and the loop goes on.
    	while (Config.isIsinit()) {
    		try {
				if (Config.getInitlock().tryLock(ConstantInfo.INIT_LOCK_TIME, TimeUnit.SECONDS)) {
					Config.getInitlock().unlock();
					return config;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	return config;
	}

}
