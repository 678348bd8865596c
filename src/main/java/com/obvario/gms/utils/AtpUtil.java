package com.obvario.gms.utils;

import com.obvario.gms.bean.AtpGetRoleBean;
import com.obvario.gms.bean.AtpRoleBean;
import com.obvario.gms.conf.ConfigAtp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the ATP role service for the roles of a player.
 */
public class AtpUtil {
	private static Logger logger = LoggerFactory.getLogger(AtpUtil.class);

	/**
	 * Adds the roles of openId in the ATP game configured for gmsProjectId to list. False when
	 * the game has no ATP config or the service fails or answers a retcode other than 0.
	 */
	public static boolean getRolesByOpenIdFromAtp(String openId, Integer gmsProjectId, List<AtpRoleBean> list) {
		ConfigAtp configAtp = ConfigAtp.getConfigAtp();
		ConfigAtp.AtpGameConfig game = configAtp.getAtpGames().get(gmsProjectId);
		if (game == null) {
			logger.info("getRolesByOpenIdFromAtp:no atp config.gmsProjectId=" + gmsProjectId);
			return false;
		}
		try {
			long time = System.currentTimeMillis() / 1000;
			String sign = new String(Byte2CharUtil.encodeHex(MD5Util.getMD5(
					(game.getAtpGameId() + openId + time + game.getAtpPrivateKey()).getBytes(StandardCharsets.UTF_8))));
			Map<String, Object> params = new HashMap<>();
			params.put("gameid", game.getAtpGameId());
			params.put("openid", openId);
			params.put("time", time);
			params.put("sign", sign);
			String result = HttpClientUtil.invokeGet(configAtp.getGetRolesUrl(), params, "UTF-8", 2000, 0);
			if (result == null) {
				logger.error("getRolesByOpenIdFromAtp:no answer.gmsProjectId=" + gmsProjectId + ",openId=" + openId);
				return false;
			}
			AtpGetRoleBean bean = JsonUtil.TransToObject(result, AtpGetRoleBean.class);
			if (bean.getRetcode() == null || bean.getRetcode() != 0) {
				logger.error("getRolesByOpenIdFromAtp:failed.gmsProjectId=" + gmsProjectId + ",openId=" + openId + ",result=" + result);
				return false;
			}
			if (bean.getRewardUserInfoMap() != null) {
				list.addAll(bean.getRewardUserInfoMap().values());
			}
			return true;
		} catch (Exception e) {
			logger.error("getRolesByOpenIdFromAtp:exception.gmsProjectId=" + gmsProjectId + ",openId=" + openId, e);
			return false;
		}
	}
}
