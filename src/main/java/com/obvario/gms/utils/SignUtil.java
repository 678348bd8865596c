package com.obvario.gms.utils;

import com.obvario.gms.conf.ConfigGame;

import java.nio.charset.StandardCharsets;

public class SignUtil {

	/**
	 * Lower-case hex MD5 of gameId, userId, serverId, roleId, roleName, channelId, vipGrade,
	 * timeStamp and the game's privateKey joined with no separator; a null joins as "".
	 */
	public static String getSign(Integer gameId, String userId, Integer serverId, Long roleId, String roleName,
			String channelId, Integer vipGrade, Long timeStamp) {
		StringBuilder sb = new StringBuilder();
		for (Object value : new Object[] { gameId, userId, serverId, roleId, roleName, channelId, vipGrade,
				timeStamp, ConfigGame.getGameMap().get(gameId).getPrivateKey() }) {
			if (value != null) {
				sb.append(value);
			}
		}
		return new String(Byte2CharUtil.encodeHex(MD5Util.getMD5(sb.toString().getBytes(StandardCharsets.UTF_8))));
	}
}
