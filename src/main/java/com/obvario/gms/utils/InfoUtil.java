/*
 * Derives game and server names, the platform and parts of user ids shaped as openid$channel, with
 * an optional @suffix on the channel.
 */
package com.obvario.gms.utils;

import com.obvario.gms.conf.ConfigGame;
import com.obvario.gms.conf.ConfigGameServer;
import com.obvario.gms.conf.ConfigStaticManager;

import java.util.Map;

public class InfoUtil {
	
	
	/**
	 * The game id must be in the game map, because the lookup result is dereferenced unchecked.
	 */
	public static String getGameName(Integer gameid) {
		Map<Integer, ConfigGame> gameMap = ConfigGame.getGameMap();
		ConfigGame game = gameMap.get(gameid);
		return game.getGamename();
	}

	public static String getServerName(Integer gameid, Integer serverid) {
		Map<Integer, ConfigGameServer> gameServerMap = ConfigStaticManager.getServerMap(gameid);
		ConfigGameServer gameServer = gameServerMap.get(serverid);
		if (gameServer != null) {
			return gameServer.getName();
		} else {
			return "";
		}
	}

	/**
	 * Returns the text before the first '$', so "u1$qq@2" gives "u1".
	 */
	public static String getOpenid(String userid) {
		return userid.split("\\$")[0];
	}

	/**
	 * Needs a '$' in userid, as isValidUserid checks; "u1$qq@2" gives "qq".
	 */
	public static String getChannel(String userid) {
		String[] array = userid.split("\\$");
		if(array[1].contains("@")) {
			return array[1].split("@")[0];
		}
		return array[1];
	}

	public static String getPlatform(Integer gameid, Integer serverid) {
		ConfigGameServer serverObj = ConfigStaticManager.getServer(gameid, serverid);
		return serverObj.getPlatform();
	}
	
	/**
	 * Turns the last character into a digit, so "ch7" gives 7; the string must be non-empty.
	 */
	public static Integer getChannelIdFromString(String channelId) {
		if(channelId==null) {
			return 0;
		}
		// 取最后一个字符对应的数字
		return channelId.charAt(channelId.length()-1) - '0';
	}

}
