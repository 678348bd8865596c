/*
 * Keeps per-game server lists in ConfigStaticManager's shared maps current. readRemoteConfig
 * fetches the list's XML over HTTP and fingerprints it with an MD5 hex string. It parses the XML
 * into the zone and server maps only when needed, and falls back to readLocalConfig's file when
 * the response is empty. writeXMLToLoacal serializes one game's zone map back to that same local
 * file. All three methods share the static maps keyed by game id, and the stored hashes decide
 * whether a remote fetch is parsed.
 */
package com.obvario.gms.service;

import com.obvario.gms.conf.Config;
import com.obvario.gms.conf.ConfigGameServer;
import com.obvario.gms.conf.ConfigStaticManager;
import com.obvario.gms.conf.ConfigZone;
import com.obvario.gms.conf.XMLSource;
import com.obvario.gms.conf.XMLWriter;
import com.obvario.gms.constant.ConstantInfo;
import com.obvario.gms.utils.Byte2CharUtil;
import com.obvario.gms.utils.HttpClientUtil;
import com.obvario.gms.utils.MD5Util;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 服务器列表服务
 *
 */
public class ZoneConfigService {
	private static Logger logger = LoggerFactory
			.getLogger(ZoneConfigService.class);
	private static Attributes startattr;
	
	/**
	 * 校验远程数据是否更改,如果更改则获取XML相关服务器列表信息
	 * @param coercive  强制读取,
	 */
	public static boolean readRemoteConfig(Integer gameid,boolean coercive)
	{// 远程配置接口 localcache
		try {
			// A game id with no entry in the game map throws here; the catch below turns that into
			// a false return.
			String remoteurl = ConfigStaticManager.getGamemap()
					.get(gameid).getServiceinfopath();
			String result = HttpClientUtil.invokeGet(remoteurl,
					new HashMap<String, Object>(), "UTF-8", 2000, 0);
			// False tells the caller the remote list was not used, even though the local file may
			// have been loaded.
			if(result== null || result.equals("")){
				//读远端为空,读本地配置
				readLocalConfig(gameid);
				return false;
			}
			// The hex MD5 of the UTF-8 bytes is compared with the stored hash for this game to
			// detect changes.
			String md5 =new String(Byte2CharUtil.encodeHex(MD5Util.getMD5(result.getBytes("UTF-8"))));
			String oldmd5 = ConfigStaticManager.getRemotemd5().get(gameid);
			// Until a fetched list has parsed, every fetch is parsed. Later fetches are parsed only
			// if the hash changed or coercive is set; otherwise true is returned without parsing.
			if(oldmd5==null || oldmd5.equals("")){
				// The hash is recorded below, once the list has parsed.
			}else if (coercive || !md5.equals(oldmd5))
				logger.info("the content of file has changed:"+result);
			else
				return true;

			XMLSource.parseZone(ConfigStaticManager.getGamezonemap(),
					ConfigStaticManager.getGameservermap(),
					gameid,new StringReader(result),false);
			// If parsing left no server entry for this game, the hash is not stored, so the next
			// call parses again.
			if(!ConfigStaticManager.getGameservermap().containsKey(gameid))
				return false;
			// The hash is stored only after a successful parse, so a failed parse never suppresses
			// a later retry.
			ConfigStaticManager.getRemotemd5().put(gameid, md5);
			
			// transServermap runs only after the shared maps have been refilled from a remote
			// list.
			ConfigStaticManager.transServermap();
			return true;
		} catch (Exception e) {
			// Any exception, including a parse error, ends in a false return without recording a
			// hash.
			logger.error("readRemoteConfig:error.");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 读取本地服务器列表
	 */
	public static void readLocalConfig(Integer gameid)
	{// 读取本地配置
		// The path is the common config path plus SYSTEMSERVERPATH, the game id and the XML
		// suffix; writeXMLToLoacal writes to the same path.
		String filepath = Config.getInstance()
				.getDefaultCommonConfigPath()
				+ ConstantInfo.SYSTEMSERVERPATH + gameid + ConstantInfo.FILE_XML_SUFFIX;

		try {
			Reader serverlist = new InputStreamReader(
					new FileInputStream(filepath), ConstantInfo.SERVERCONFIGINFO_ENCODE);
			
			XMLSource.parseZone(ConfigStaticManager.getGamezonemap(),
					ConfigStaticManager.getGameservermap(), gameid,
					serverlist,true);
		} catch (Exception e) {
			// Every failure is logged as a missing file, whether the file was absent or its parse
			// failed.
			logger.error("readLocalConfig:serverlist file not exist.gameid="
					+ gameid);
			
			 e.printStackTrace();
		}
	}
	
	/**
	 * 写入服务器列表至本地
	 */
	public static boolean writeXMLToLoacal(Integer gameid){
		try {
			// This is the same path readLocalConfig reads, so a written list is what the fallback
			// will load.
			String filepath = Config.getInstance().getDefaultCommonConfigPath()+ConstantInfo.SYSTEMSERVERPATH+gameid+ConstantInfo.FILE_XML_SUFFIX;
			XMLWriter xmlwrite = new XMLWriter(filepath,"serverlist");
			xmlwrite.init("GB2312");
			xmlwrite.start(startattr);
			// Only IllegalArgumentException and SAXException are caught, so a game id absent from
			// the zone map throws NullPointerException out of this method.
			Map<Integer,ConfigZone> zonelist = ConfigStaticManager.getGamezonemap().get(gameid);
			for(ConfigZone zone:zonelist.values()){
				AttributesImpl attr = new AttributesImpl();//设置参数信息
				
				attr.addAttribute("","", "id", "int", String.valueOf(zone.getId()));
				attr.addAttribute("","", "name", "String", zone.getName());
				xmlwrite.startElement("zone", attr);
				for(ConfigGameServer server:zone.getServerlist().values()){
					attr = new AttributesImpl();//设置参数信息
					// Each server element carries the server's id under the attribute name zoneid.
					attr.addAttribute("","", "zoneid", "int", String.valueOf(server.getServerid()));
					attr.addAttribute("","", "name", "String", server.getName());
					attr.addAttribute("","", "ip", "String", server.getIp());
					attr.addAttribute("","", "port", "String", server.getPort());
					attr.addAttribute("","", "platform", "String", server.getPlatform());
					attr.addAttribute("","", "type", "String", server.getType());
					attr.addAttribute("","", "hidden", "String", server.getHidden());
					xmlwrite.startElement("server", attr);
					// Each server is written as an empty element carrying only its attributes, and
					// nested inside its zone element.
					xmlwrite.endEmptyElement("server");
				}
				xmlwrite.endEmptyElement("zone");
			}
		    xmlwrite.end();
		    return true;
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage());
		} catch (SAXException e) {
			logger.error(e.getMessage());
		} 
		// False is returned only when one of the two caught exceptions occurs.
		return false;
	}
	
	/**
	 * Manual check: it loads the config, fetches a list from a fixed URL and parses it into local
	 * maps for game id 203, leaving ConfigStaticManager untouched, then prints the raw XML.
	 */
	public static void main(String[] args) {
		String url = "http://localhost:8080/serverlisttool-new/resource/serverlist.xml";
		String configFilePath = "D:\\PlatformSVN\\gmt\\trunk\\GMPlatform\\gmt_config\\";
		Config.setDefaultCommonConfigPath(configFilePath);
		Config.getInstance().init();
		Map<Integer, Map<Integer, ConfigZone>> gamezonemap= new HashMap<Integer, Map<Integer, ConfigZone>>();
		Map<Integer, Map<Integer, ConfigGameServer>> gameservermap= new HashMap<Integer, Map<Integer, ConfigGameServer>>();
		String result = HttpClientUtil.invokeGet(url,
				new HashMap<String, Object>(), "UTF-8", 2000, 0);
		 XMLSource.parseZone(gamezonemap,gameservermap, 203,
				new StringReader(result),false);
		 System.out.println(result);

	}

}
