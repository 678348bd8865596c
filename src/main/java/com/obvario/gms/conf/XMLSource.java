/*
 * Reads server list XML into zone and server maps, using one SAX parser built at class load. One
 * parseZone overload reads a whole multi-game file; the other reads one game's list from a Reader
 * and also fills that game's all-server and iOS server lists. The reParse methods are polling
 * entry points: they compare file modification times or retry the remote fetch, and on a change
 * reload the data and rebuild the JSON through ConfigStaticManager.
 */
package com.obvario.gms.conf;

import com.obvario.gms.bean.GameServerInfo;
import com.obvario.gms.constant.ConstantInfo;
import com.obvario.gms.service.ZoneConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取XML文件,获取服务器相关信息
 */
public class XMLSource {
	private static Logger logger = LoggerFactory.getLogger(XMLSource.class);
	/**
	 * Last seen modification time of the multi-game file, 0 before any read, so the first reParse
	 * on an existing file reloads; File.lastModified gives 0 for a missing file, which then never
	 * triggers a reload.
	 */
	private static long conf_last_modify_time = 0;
	/**
	 * Shared by every parse; stays null if the setup below fails.
	 */
	private static SAXParser sap;

	static {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			//禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sap = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新构造serverInfoMap
	 */
	public static void reParse() {
		String filename = ConstantInfo.SERVERINFO_URL;
		long time = new File(filename).lastModified();
		// Any difference, not only a newer time, triggers a full reload of every game through
		// initGameServer.
		if (time != conf_last_modify_time) {
			logger.info("------serverconfig.xml reParse start.last_modify_time="+new Date(time));
			conf_last_modify_time = time;
			ConfigStaticManager.initGameServer();
			logger.info("------serverconfig.xml reParse end.");
		}
	}
	
	public static void reParseLocalServerConfig() {
		for(ConfigGame game : ConfigStaticManager.getGamemap().values()) {
			if (game.getServiceinfopath() == null || game.getServiceinfopath().equals("")) {
				String filepath = Config.getInstance().getDefaultCommonConfigPath()+ConstantInfo.SYSTEMSERVERPATH+game.getGameid()+ConstantInfo.FILE_XML_SUFFIX;
				long time = new File(filepath).lastModified();
				// Expects a recorded time for each local game, as parseZone stores when islocal is
				// set; unboxing fails if the entry is absent.
				long gamelastmodify = ConfigStaticManager.getLastmodifytimemap().get(game.getGameid());
				if (time != gamelastmodify) {
					logger.info("reParseLocalServerConfig:reParse start.gameid="+game.getGameid());
					// Only this game is reread, but transServermap then rebuilds the JSON of every
					// game.
					ZoneConfigService.readLocalConfig(game.getGameid());
					ConfigStaticManager.transServermap();
					logger.info("reParseLocalServerConfig:reParse end.");
				}
			}	
		}	
	}
	
	public static void reParseRemoteServerConfig() {
		for(ConfigGame game : ConfigStaticManager.getGamemap().values()) {
			// Games with a service path are fetched again on every call, whether or not anything
			// changed.
			if (game.getServiceinfopath() != null && !game.getServiceinfopath().equals("")) {
				//重新拉取，若拉取不成功，则重新加载本地配置
				if (ZoneConfigService.readRemoteConfig(game.getGameid(), false)) {
					logger.info("reParseRemoteServerConfig:reParse success.gameid="+game.getGameid());
					// A successful fetch is saved as the local file, which is what the failure
					// branch below reloads.
					ZoneConfigService.writeXMLToLoacal(game.getGameid());
				} else {
					logger.error("reParseRemoteServerConfig:reParse failed.gameid="+game.getGameid());
					String filepath = Config.getInstance().getDefaultCommonConfigPath()+ConstantInfo.SYSTEMSERVERPATH+game.getGameid()+ConstantInfo.FILE_XML_SUFFIX;
					long time = new File(filepath).lastModified();
					// Stores the local file's time before reloading it, so the recorded time
					// matches the copy now in use.
					ConfigStaticManager.getLastmodifytimemap().put(game.getGameid(), time);
					logger.info("reParseRemoteServerConfig:reload local start.gameid="+game.getGameid());
					ZoneConfigService.readLocalConfig(game.getGameid());
					ConfigStaticManager.transServermap();
					logger.info("reParseRemoteServerConfig:reload local end.");
				}
			}
		}
	}

	/**
	 * 重新构造serverInfoMap
	 */
	public static void parseZone(final Map<Integer, Map<Integer, ConfigZone>> gamezonemap, final Map<Integer, Map<Integer, ConfigGameServer>> gameservermap) {
		// Each game element starts fresh zone and server maps, replacing that game's old ones;
		// later zone and server elements attach to the most recent game and zone.
		try {
			//读取XML文件
			InputSource src = new InputSource(new InputStreamReader(new FileInputStream(ConstantInfo.SERVERINFO_URL), ConstantInfo.SERVERCONFIGINFO_ENCODE));
			//记录配置文件最后修改时间
			conf_last_modify_time = new File(ConstantInfo.SERVERINFO_URL).lastModified();
			sap.parse(src, new DefaultHandler() {
				//记录游戏id
				private int gameid;
				//记录大区id
				private int zoneid;
				//记录大区名称
				private String zonename;
				//是否解析属性
				private boolean parsing;
				//服务器ID
				private int serverid;
				//服务器名称
				private String servername;
				//平台
				private String platform;
				//IP地址
				private String ip;
				//端口号
				private String port;
				
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					try {
						if (qName.equals("game")) {
							// A missing or non-numeric id makes parseInt throw; the exception is
							// printed and parsing goes on with the next element.
							gameid = Integer.parseInt(attributes.getValue("id"));
							Map<Integer, ConfigZone> zonemap = new HashMap<Integer, ConfigZone>();
							Map<Integer, ConfigGameServer> servermap = new HashMap<Integer, ConfigGameServer>();
							logger.info("parseZone:add game.gameid="+gameid);
							gamezonemap.put(gameid, zonemap);
							gameservermap.put(gameid, servermap);
						} else if (qName.equals("zone")) {
							zoneid = Integer.parseInt(attributes.getValue("id"));
							zonename = attributes.getValue("name");
							ConfigZone zone = new ConfigZone();
							zone.setName(zonename);
							zone.setId(zoneid);
							gamezonemap.get(gameid).put(zoneid, zone);
						} else if(qName.equals("server")) {
							parsing = true;
							// The server's id is taken from its zoneid attribute.
							serverid = Integer.parseInt(attributes.getValue("zoneid"));
							servername = attributes.getValue("name");
							platform = attributes.getValue("platform");
							ip = attributes.getValue("ip");
							port = attributes.getValue("port");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void endElement(String uri, String localName, String qName) {
					// parsing is cleared by whichever end tag comes next, so a server is stored
					// only when its own end tag directly follows its start, that is, a server
					// element without child elements.
					if(parsing) {
						parsing = false;
						if(qName.equals("server")) {
							ConfigGameServer server = new ConfigGameServer();
							server.setServerid(serverid);
							server.setName(servername);
							server.setIp(ip);
							server.setPort(port);
							server.setPlatform(platform);
							logger.info("parseZone:add server.gameid="+gameid+",zoneid="+zoneid+",zonename="+zonename+",serverid="+serverid+",servername="+servername+",ip="+ip+",port="+port+",platform="+platform);
							gameservermap.get(gameid).put(serverid, server);
							gamezonemap.get(gameid).get(zoneid).getServerlist().put(serverid, server);
						}
					}
				}
			});
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新构造serverInfoMap
	 */
	public static void parseZone(final Map<Integer, Map<Integer, ConfigZone>> gamezonemap, final Map<Integer, Map<Integer, ConfigGameServer>> gameservermap, final int gameid, Reader serverlist, boolean islocal) {
		// If islocal, records the local file's time first; the game's old maps are then removed
		// and fresh empty maps and lists are installed before parsing, so nothing from the
		// previous load stays in the zone and server maps.
		try {
			//读取XML文件
			InputSource src = new InputSource(serverlist);
			//记录配置文件最后修改时间
			if(islocal) {
				String filepath = Config.getInstance().getDefaultCommonConfigPath()+ConstantInfo.SYSTEMSERVERPATH+gameid+ConstantInfo.FILE_XML_SUFFIX;
				ConfigStaticManager.getLastmodifytimemap().put(gameid, new File(filepath).lastModified());
			}
			gamezonemap.remove(gameid);
			gameservermap.remove(gameid);
			Map<Integer, ConfigZone> zonemap = new HashMap<Integer, ConfigZone>();
			Map<Integer, ConfigGameServer> servermap = new HashMap<Integer, ConfigGameServer>();
			List<GameServerInfo> iosservermap = new ArrayList<GameServerInfo>();
			List<GameServerInfo> allservermap = new ArrayList<GameServerInfo>();
			logger.info("parseZone:add game.gameid="+gameid);
			gamezonemap.put(gameid, zonemap);
			gameservermap.put(gameid, servermap);

			// These lists are registered before parsing and filled as servers end; every server
			// goes into the all list, iOS ones also into the iOS list.
			ConfigStaticManager.getAllservermap().put(gameid, allservermap);
			ConfigStaticManager.getIosservermap().put(gameid, iosservermap);
			sap.parse(src, new DefaultHandler() {
				//记录大区id
				private int zoneid;
				//记录大区名称
				private String zonename;
				//是否解析属性
				private boolean parsing;
				//服务器ID
				private int serverid;
				//服务器名称
				private String servername;
				//平台
				private String platform;
				//IP地址
				private String ip;
				//端口号
				private String port;
				// Cleared by the first exception in startElement; after that, zone and server
				// elements are ignored, so one bad element drops the whole game instead of leaving
				// a partial list.
				private boolean parseOk = true;
				//服务器类型
				private String type;
				//隐藏状态
				private String hidden;
				
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					try {
						if (qName.equals("zone") && parseOk) {
							zoneid = Integer.parseInt(attributes.getValue("id"));
							zonename = attributes.getValue("name");
							ConfigZone zone = new ConfigZone();
							zone.setName(zonename);
							zone.setId(zoneid);
							gamezonemap.get(gameid).put(zoneid, zone);
						} else if(qName.equals("server") && parseOk) {
							parsing = true;
							serverid = Integer.parseInt(attributes.getValue("zoneid"));
							servername = attributes.getValue("name");
							platform = attributes.getValue("platform");
							// Example: a server with os="ios" and no platform attribute gets
							// platform "ios".
							if (platform == null || platform.equals("")) {
								//未配置platform时读取os属性
								platform = attributes.getValue("os");
							}
							ip = attributes.getValue("ip");
							port = attributes.getValue("port");
							type = attributes.getValue("type");
							hidden = attributes.getValue("hidden");
						}
					} catch (Exception e) {
						parseOk = false;
						gamezonemap.remove(gameid);
						gameservermap.remove(gameid);
						logger.error("startElement:exception,gameid="+gameid);
						e.printStackTrace();
					}
				}
				public void endElement(String uri, String localName, String qName) {
					if(parsing) {
						parsing = false;
						if(qName.equals("server") && parseOk) {
							ConfigGameServer server = new ConfigGameServer();
							server.setServerid(serverid);
							server.setName(servername);
							server.setIp(ip);
							server.setPort(port);
							server.setPlatform(platform);
							server.setType(type);
							server.setHidden(hidden);
							GameServerInfo serverInfo = new GameServerInfo();
							serverInfo.setServerid(serverid);
							serverInfo.setServername(servername);
							allservermap.add(serverInfo);
							// Compared ignoring case, so the platform's letter case in the file
							// does not matter.
							if (ConstantInfo.PLATFORM_IOS.equalsIgnoreCase(platform)) {
								iosservermap.add(serverInfo);
							}
							gameservermap.get(gameid).put(serverid, server);
							// zoneid is never reset, so a server outside any zone uses 0 (the
							// field default) or the last zone opened; for 0 with no zone 0
							// declared, a zone named 默认大区 is created on the first such server.
							if (zoneid == 0 && !gamezonemap.get(gameid).containsKey(zoneid)) {
								zonename = "默认大区";
								ConfigZone zone = new ConfigZone();
								zone.setName(zonename);
								zone.setId(zoneid);
								gamezonemap.get(gameid).put(zoneid, zone);
							}
							gamezonemap.get(gameid).get(zoneid).getServerlist().put(serverid, server);
						}
					}
				}
			});
		} catch (Exception e) {
			// Any failure, a malformed document included, drops the game from both maps, which is
			// the missing entry that initGameServer checks after a read.
			logger.error("parseZone:exception,gameid="+gameid);
			e.printStackTrace();
			gamezonemap.remove(gameid);
			gameservermap.remove(gameid);
		}
	}

}
