/*
 * Validates request parameters for the game service: each isValid method tests one value for null
 * or blank text, a numeric range, a regex or membership in configuration and returns a boolean.
 * verifyParameter runs those checks in a fixed order and stops at the first failure. It returns a
 * map whose "key" is false and whose "paramName" names the bad parameter, or true and "success"
 * when everything passes. Several checks read static configuration, so their results follow
 * whatever configuration is currently loaded.
 */
package com.obvario.gms.utils;

import com.obvario.gms.conf.ConfigGame;
import com.obvario.gms.conf.ConfigGameServer;
import com.obvario.gms.conf.ConfigGlobal;
import com.obvario.gms.conf.ConfigStaticManager;
import com.obvario.gms.constant.QuestionParam;
import com.obvario.gms.constant.TypeMapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class ParameterCheck {

	/**
	 * Valid only when the id is a key of the configured game map.
	 */
	public static boolean isValidGameId(Integer gameid) {
		if (gameid == null) {
			return false;
		}
		Map<Integer, ConfigGame> gameMap = ConfigGame.getGameMap();
		Set<Integer> set = gameMap.keySet();
		if (set == null) {
			return false;
		}
		if (!set.contains(gameid)) {
			return false;
		}
		return true;
	}

	/**
	 * The '$' is the separator InfoUtil splits user ids on, so an id passing here can be split
	 * into openid and channel.
	 */
	public static boolean isValidUserid(String userid) {
		if (userid == null||userid.trim().equals("")) {
			return false;
		}
		if (!userid.contains("$")) {
			return false;
		}
		return true;
	}

	/**
	 * The server map is fetched per game, so the same server id can be valid for one game and not
	 * another.
	 */
	public static boolean isValidServerId(Integer gameid,Integer serverid) {
		if (serverid == null || serverid.equals("")||gameid == null || gameid.equals("")) {
			return false;
		}
		Map<Integer, ConfigGameServer> serverMap =  ConfigStaticManager.getServerMap(gameid);
		Set<Integer> set = serverMap.keySet();
		if (set == null) {
			return false;
		}
		if (!set.contains(serverid)) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts 1 to 4 inclusive.
	 */
	public static boolean isValidPlatform(Integer platform) {
		if(platform==null||platform<1||platform>4) {
			return false;
		}
		return true;
	}
	
	public static boolean isValidRoleName(String rolename) {
		if (rolename == null||rolename.trim().equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isValidRoleId(Long roleid) {
		if (roleid == null || roleid.equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isValidChannelId(String channelid) {
		if (channelid == null||channelid.trim().equals("")) {
			return false;
		}
		return true;
	}

	/**
	 * Valid grades are at or above QuestionParam.MINGRADE; null is rejected.
	 */
	public static boolean isValidVipGrade(Integer vipGrade) {
		if (vipGrade == null || vipGrade.equals("") ) {
			return false;
		}
		if(vipGrade >= QuestionParam.MINGRADE) {
			return true;
		}else {
			return false;
		}
		
	}

	public static boolean isValidTimeStamp(Long timeStamp) {
		if (timeStamp == null || timeStamp.equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isValidSign(String sign) {
		if (sign == null|| sign.trim().equals("")) {
			return false;
		}
		return true;
	}

	/**
	 * Zero is accepted; only null and negative values fail.
	 */
	public static boolean isValidId(Long questionId) {
		if (questionId == null || questionId.equals("") || questionId < 0) {
			return false;
		}
		return true;
	}

	public static boolean isValidCellphone(String cellphone) {
		// Eleven digits: a 1, then 3 to 9, then nine more, so "13812345678" passes and
		// "12812345678" fails. The argument must be non-null, since it goes to matcher unchecked.
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		Matcher m = p.matcher(cellphone);
		if (!m.matches()) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidTime(String charge_time) {
		if (charge_time == null || charge_time.trim().equals("")) {
			return false;
		}
		try {
			// Any exception from DateUtil.ParseString counts as an invalid time, so the accepted
			// format is whatever that parser accepts.
			DateUtil.ParseString(charge_time);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidDescribe(String describe) {
		if (describe == null || describe.trim().equals("") ) {
			return false;
		}
		return true;
	}

	public static boolean isValidType(Integer question_type) {
		if (question_type == null || question_type.equals("") ) {
			return false;
		}
		// A type is valid when TypeMapping knows a name for it.
		String typeName = TypeMapping.getTypeName(question_type);
		if (typeName == null) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidMount(Long charge_amount) {
		// Accepts 0 to 100000000000 inclusive.
		if (charge_amount == null || charge_amount.equals("")|| charge_amount <0|| charge_amount>100000000000L) {
			return false;
		}
		return true;
	}

	public static boolean isExpired(Long timeStamp) {
		// Time is counted in seconds, so timeStamp must be a non-null epoch second. With a live
		// time of 300 and now at 1000, a stamp of 700 is not expired, while 699 is.
		Long nowTime = System.currentTimeMillis()/1000;
		boolean expired = false;
		if (nowTime - timeStamp > ConfigGlobal.getConfigGlobal().getTokenLiveTime()) {
			expired =true;
		}
		return expired;
	}
	
	public static boolean isValidRoute(String route) {
		// The match is exact and case sensitive; route must be non-null, because switching on a
		// null String throws.
		switch (route) {
        case "index" :
        	return true;
        case "recharge" : 
        	return true;
        case "bug_or_suggest" : 
        	return true;
        case "data" : 
        	return true;
        case "service-page" : 
        	return true;
        case "other" : 
        	return true;
        default :
        	return false;
		}
	}

	public static Map<String, Object> verifyParameter(Integer gameId, String userId, Integer serverId,
			String roleName, Long roleId, String channelId, Integer vipGrade, Long timeStamp, String sign) {
		
		Map<String, Object> map = new HashMap<>();
		Boolean flag = false;
		// gameId is required and checked first, since the later serverId check looks servers up
		// under it.
		if (!ParameterCheck.isValidGameId(gameId)) {
			map.put("key",flag);
			map.put("paramName","gameId inValid");
			return map;
		}
		// An empty or null userId skips this check, while a non-empty one must still contain '$'.
		if (StringUtils.isNotEmpty(userId)) {
			if (!ParameterCheck.isValidUserid(userId)) {
				map.put("key", flag);
				map.put("paramName", "userId inValid");
				return map;
			}
		}
		if (serverId != null) {
			if (!ParameterCheck.isValidServerId(gameId, serverId)) {
				map.put("key",flag);
				map.put("paramName","serverId inValid");
				return map;
			}
		}
		// A whitespace-only roleName is non-empty, so it reaches isValidRoleName and fails there.
		if (!StringUtils.isEmpty(roleName)) {
			if (!ParameterCheck.isValidRoleName(roleName)) {
				map.put("key", flag);
				map.put("paramName", "roleName inValid");
				return map;
			}
		}
		
		if (roleId !=null ) {
			if (!ParameterCheck.isValidRoleId(roleId)) {
				map.put("key",flag);
				map.put("paramName","roleId inValid");
				return map;
			}
		}
		
		// channelId, timeStamp and sign are required, while the other optional parameters are
		// checked only when present. The age of the timestamp is not checked here; isExpired is a
		// separate call.
		if (!ParameterCheck.isValidChannelId(channelId)) {
			map.put("key",flag);
			map.put("paramName","channelId inValid");
			return map;
		}
		if (vipGrade != null) {
			if (!ParameterCheck.isValidVipGrade(vipGrade)) {
				map.put("key",flag);
				map.put("paramName","vipGrade inValid");
				return map;
			}
		}
		
		if (!ParameterCheck.isValidTimeStamp(timeStamp)) {
			map.put("key",flag);
			map.put("paramName","timeStamp inValid");
			return map;
		}
		
		if (!ParameterCheck.isValidSign(sign)) {
			map.put("key",flag);
			map.put("paramName","sign inValid");
			return map;
		}
		
		map.put("key", true);
		map.put("paramName", "success");
		return map;
	}

	public static boolean isValidImageSuffix(MultipartFile[] files) {
		// An empty array, or one holding only empty files, returns true.
		boolean isValid = true;
		for (int i = 0; i < files.length; i++) {
            if (!files[i].isEmpty()) {
            	  String originFilename = files[i].getOriginalFilename();
            	  // The suffix is the lowercased text after the last '.', so "Photo.JPG" gives
            	  // "jpg". A name without a dot is used whole, and "a." gives an empty suffix,
            	  // which fails.
            	  String suffix =originFilename.substring(originFilename.lastIndexOf(".") + 1).toLowerCase();             
                  // Stops at the first non-empty file whose suffix is missing from the configured
                  // list.
                  if (StringUtils.isEmpty(suffix)||!ConfigGlobal.getConfigGlobal().getImageSuffixList().contains(suffix)) {
                      isValid = false;
                      break;
                  }
            }
		}	
		return isValid;
	}

}
