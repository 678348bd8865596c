/*
 * Loads system_config.xml into one XMLConfiguration and hands its sections to static holders,
 * which read them back through this singleton. The directory is resolved once, either set
 * explicitly or derived from the classpath root, and the file name is appended to it. init must
 * succeed before any other instance method, since each section reader dereferences the parsed
 * configuration. reloadConfig compares the file's modification time with the stored one. On a
 * change it rereads the file and reruns every holder's init while holding initlock with isinit
 * set, which lets ConfigGame.getGameMap callers wait out the rebuild.
 */
package com.obvario.gms.conf;

import com.obvario.gms.service.RabbitMQService;
import com.obvario.gms.utils.CommonTools;
import com.obvario.gms.utils.CosUtil;
import com.obvario.gms.utils.JarUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    private final static Logger logger = LoggerFactory.getLogger(Config.class);
    /**
     * Parsed file shared by all section readers; it stays null if init fails, and reloads refresh
     * this same object in place.
     */
    private XMLConfiguration config;
    /**
     * Created eagerly, so getInstance needs no locking; the private constructor leaves all loading
     * to init.
     */
    private static Config instance = new Config();
    /**
     * Sixty seconds in milliseconds (60 * 1000 = 60000), the minimum gap the reloading strategy
     * keeps between its own file checks.
     */
    public final static int REFRESH_DELAY = 60*1000;
    /**
     * Directory prefix for system_config.xml, which is appended directly, so the path needs a
     * trailing separator; null means not resolved yet.
     */
    private static String defaultCommonConfigPath = null;
    /**
     * Held for the whole of a reload; ConfigGame.getGameMap acquires and releases it to wait until
     * the rebuild ends.
     */
    private final static Lock initlock = new ReentrantLock();
    /**
     * True from just before a reload takes initlock until just after it releases it; readers check
     * it before touching the lock.
     */
    private static boolean isinit = false;

    /**
     * Last-modified time in milliseconds seen at the last successful load; File.lastModified gives
     * 0 for a missing file, so a file absent at init and still absent never triggers a reload.
     */
    private static long conf_last_modify_time = 0;

    private Config() {
    }

    public static Config getInstance() {
        return instance;
    }

    public static boolean isIsinit() {
        return isinit;
    }

    public static Lock getInitlock() {
        return initlock;
    }

    /**
     * Parses the file, records its timestamp and fills every holder; a ConfigurationException is
     * only printed, leaving config unset and no holder filled.
     */
    public void init() {
        try {
            initByConfig(new XMLConfiguration(getDefaultCommonConfigPath() + "system_config.xml"));
            // Recording the time here keeps the first reloadConfig call from rebuilding what init
            // just loaded.
            conf_last_modify_time = new File(getDefaultCommonConfigPath() + "system_config.xml").lastModified();
            initConfig();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any difference in modification time, newer or older, counts as a change; an unchanged file
     * costs one timestamp read and nothing else.
     */
    public void reloadConfig() {

        String filename = getDefaultCommonConfigPath() + "system_config.xml";
        long time = new File(filename).lastModified();
        if (time != conf_last_modify_time) {
            // Set before locking so that a reader arriving now sees the flag and goes to wait on
            // the lock.
            isinit = true;
            initlock.lock();
            try {
                // Rereads the file into the existing XMLConfiguration, so section readers see the
                // new values through the same object.
                config.refresh();
                logger.info("-----------------------reload config.xml start.last_modify_time=" + new Date(time));
                // Updated only after refresh succeeds; if refresh throws, the old time stays and
                // the next call tries again.
                conf_last_modify_time = time;
                initConfig();
                logger.info("-----------------------reload config.xml end.");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unlock comes before clearing the flag, on success or failure, so waiting readers
                // are released in every case.
                initlock.unlock();
                isinit = false;
            }
        }

    }

    /**
     * Each holder reaches back into this instance to read its own section, so config must already
     * be set; this runs at init and on every reload.
     */
    public void initConfig() {
        ConfigGlobal.init();
        ConfigGame.init();
        ConfigStaticManager.initGameServer();
        FtpBean.init();
        initCos();
        RabbitMQService.init();
        initSvnVersion();
        ConfigAtp.init();
    }

    /**
     * Only logs each main attribute of the manifest located by JarUtil; nothing is stored.
     */
    public void initSvnVersion() {
        try {
            Manifest manifest = JarUtil.getTomcatMANIFEST(CommonTools.isWinEnv());
            if (manifest == null) {
                logger.warn("can't find manifest.mf");
            }
            // With assertions off, a null manifest fails on the next call and ends in the catch
            // below; with them on, the AssertionError is not an Exception and leaves this method.
            assert manifest != null;
            Attributes attributes = manifest.getMainAttributes();
            for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
                logger.info("system manifest info:key=" + entry.getKey() + ",value=" + entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the key from the first rabbitMQ node, or null when the section or the key is absent.
     */
    public String getRabbitMQInfo(String key) {
        String value = null;
        List<HierarchicalConfiguration> pairs = config.configurationsAt("rabbitMQ");
        if (pairs == null || pairs.size() == 0) {
            logger.error("can't find rabbitMQ configuration,please fix it!");
            return value;
        }
        HierarchicalConfiguration sub = pairs.get(0);
        value = sub.getString(key);
        return value;
    }

    /**
     * Copies the first ftpConfig.ftp node into the bean; with no such node the bean is left as it
     * was.
     */
    public void initFtpBean(FtpBean bean) {
        List<HierarchicalConfiguration> pairs = config.configurationsAt("ftpConfig.ftp");
        if (pairs == null || pairs.size() == 0) {
            return;
        }
        HierarchicalConfiguration sub = pairs.get(0);
        String remoteimagepath = sub.getString("remoteimagepath");
        String appendimagepath = sub.getString("appendimagepath");
        String ip = sub.getString("ip");
        // getInt has no default here, so a missing port throws before any setter runs and the bean
        // stays untouched.
        Integer port = sub.getInt("port");
        String account = sub.getString("account");
        String password = sub.getString("password");
        String ftpfilepath = sub.getString("ftpfilepath");
        String appendpath = sub.getString("appendpath");
        String encoding = sub.getString("encoding");

        bean.setRemoteimagepath(remoteimagepath);
        bean.setAppendimagepath(appendimagepath);
        bean.setIp(ip);
        bean.setPort(port);
        bean.setAccount(account);
        bean.setPassword(password);
        bean.setFtpfilepath(ftpfilepath);
        bean.setAppendpath(appendpath);
        bean.setEncoding(encoding);
        logger.info(bean.toString());
    }

    /**
     * Hands the first cos node to CosUtil.initInstance; when the section is absent CosUtil is not
     * initialized and the logged message names FtpUtil for uploads.
     */
    public void initCos() {
        try {
            List<HierarchicalConfiguration> pairs = config.configurationsAt("cos");
            if (pairs == null || pairs.size() == 0) {
                logger.info("cos info has not config, image upload will use FtpUtil!");
                return;
            }
            HierarchicalConfiguration node = pairs.get(0);
            String appSecretID = node.getString("appSecretID");
            String SecretKey = node.getString("SecretKey");
            String bucket = node.getString("bucket");
            // appId has no default, so its absence throws, is logged below and leaves CosUtil
            // uninitialized; the audit flag, the three point thresholds (91, 83, 85) and region
            // fall back to defaults.
            int appId = node.getInt("appId");
            boolean isAudit = node.getBoolean("isAudit", false);
            double pornPoint = node.getDouble("pornPoint", 91);
            double suspectPoint = node.getDouble("suspectPoint", 83);
            double hotPoint = node.getDouble("hotPoint", 85);
            String region = node.getString("region", "sh");
            String downloadUrl = node.getString("downloadUrl");
            String cosUrlPrefix = node.getString("cosUrlPrefix");

            CosUtil.initInstance(appSecretID, SecretKey, bucket, appId, isAudit, pornPoint, suspectPoint, hotPoint, region, downloadUrl,cosUrlPrefix);
        } catch (Exception e) {
            logger.error("initCos:init failed.", e);
        }

    }

    /**
     * Checks only that a cos section exists, so it returns true even when initCos failed.
     */
    public boolean useCos() {
        List<HierarchicalConfiguration> pairs = config.configurationsAt("cos");
        if (pairs != null && !pairs.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * Overrides the resolved directory; it is used as a raw prefix, so it must end with a
     * separator.
     */
    public static void setDefaultCommonConfigPath(String path) {
        defaultCommonConfigPath = path;
    }

    /**
     * The strategy only throttles file checks; reloadConfig reads the file again itself (refresh)
     * after its own timestamp check, as reload() skips it within the strategy's delay.
     */
    private void initByConfig(XMLConfiguration config) {
        this.config = config;
        FileChangedReloadingStrategy fileChangeReloading = new FileChangedReloadingStrategy();
        fileChangeReloading.setRefreshDelay(REFRESH_DELAY);
        config.setReloadingStrategy(fileChangeReloading);
    }

    /**
     * 发布到了Tomcat下面时，使用Tomcat目录下的common/acspass_config/作为配置目录
     */
    private String defaultTomcatCommonConfigPath() {
        // Example: a classpath root of /opt/tomcat/webapps/app/WEB-INF/classes/ has webapps at
        // index 12, giving /opt/tomcat/common/acspass_config/; with no webapps in the path, or
        // webapps at index 0, the classpath root itself is returned.
        String cpath;
        try {
            cpath = Config.class.getResource("/").getPath();
            // getPath keeps URL escapes such as %20, so decoding turns them back into plain
            // file-system characters.
            cpath = URLDecoder.decode(cpath, "UTF-8");
            int posi = cpath.indexOf("webapps");
            if (posi > 0) {
                cpath = cpath.substring(0, posi);
                cpath += "common/acspass_config/";
            }
            return cpath;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Synchronized so the lazy resolution runs once; a null result from the encoding-failure path
     * is resolved again on the next call.
     */
    public synchronized String getDefaultCommonConfigPath() {
        if (defaultCommonConfigPath == null) {
            defaultCommonConfigPath = defaultTomcatCommonConfigPath();
        }
        return defaultCommonConfigPath;
    }


    /**
     * Runs a full load from the command line, with the directory derived from the classpath root.
     */
    public static void main(String[] args) {
        getInstance().init();
    }

    /**
     * 初始化项目信息
     */
    public void initGameMap(Map<Integer, ConfigGame> gameMap) {
        // Clearing first means a missing gameList section leaves the map empty, unlike the other
        // section readers, which keep previous values.
        gameMap.clear();
        List<HierarchicalConfiguration> pairs = config.configurationsAt("gameList.game");
        if (pairs == null || pairs.size() == 0) {
            return;
        }
        for (int i = 0; i < pairs.size(); i++) {
            HierarchicalConfiguration sub = pairs.get(i);
            ConfigGame game = new ConfigGame();
            // A later node with the same gameid replaces the earlier one; a missing gameid throws
            // and stops the loop with only the earlier games loaded.
            int id = sub.getInt("gameid");
            game.setGameid(id);
            game.setGamename(sub.getString("name"));
            game.setAlias(sub.getString("alias"));
            game.setServiceinfopath(sub.getString("serviceinfopath"));
            game.setPrivateKey(sub.getString("privateKey"));
            gameMap.put(id, game);
        }
    }

    /**
     * 初始化全局模式信息
     */
    public void initGlobalConfig(ConfigGlobal configGlobal) {
        // The boolean and long settings here have no defaults, so a missing key throws after the
        // preceding setters have already run.
        List<HierarchicalConfiguration> pairs = config.configurationsAt("global");
        if (pairs == null || pairs.size() == 0) {
            logger.error("can't find global config,please fix it!");
            return;
        }
        HierarchicalConfiguration sub = pairs.get(0);
        configGlobal.setProductVersion(sub.getBoolean("isProductVersion"));
        configGlobal.setTokenLiveTime(sub.getLong("token_live_time"));
        configGlobal.setOpenGoogleTranslate(sub.getBoolean("open_google_translate"));
        configGlobal.setDeployOnGoogle(sub.getBoolean("deploy_on_google"));
        // Splits on bare commas with no trimming: "jpg, png" yields "jpg" and " png"; an empty or
        // absent value keeps the previous list.
        String imageSuffixs = sub.getString("imageSuffixs");
        if (StringUtils.isNotEmpty(imageSuffixs)) {
            configGlobal.setImageSuffixList(Arrays.asList(imageSuffixs.split(",")));
        }
        logger.info("initGlobalConfig success.configGlobal=" + configGlobal);
    }

    public void initAtpConfig(ConfigAtp configAtp) {
        List<HierarchicalConfiguration> pairs = config.configurationsAt("atp_config");
        if (pairs == null || pairs.size() == 0) {
            logger.error("can't find atp config,please fix it!");
            return;
        }
        HierarchicalConfiguration sub = pairs.get(0);
        configAtp.setGetRolesUrl(sub.getString("get_roles_url"));
        // The URL is set and the map cleared before the nested games are read, so every reload
        // rebuilds the map from empty; a missing atp_config section instead keeps both previous
        // values.
        configAtp.getAtpGames().clear();
        pairs = sub.configurationsAt("atp_game_configs.atp_game_config");
        for (HierarchicalConfiguration configuration : pairs) {
            Integer atpGameId = configuration.getInt("atp_gameid");
            Integer gmsProjectId = configuration.getInt("gms_projectid");
            String atpPrivateKey = configuration.getString("atp_private_key");
            // Keyed by gms_projectid, so two entries for one project keep only the last; getInt
            // throws on a missing id.
            configAtp.getAtpGames().put(gmsProjectId, new ConfigAtp.AtpGameConfig(atpGameId,gmsProjectId,atpPrivateKey));
        }
        logger.info("initAtpConfig success.configAtp=" + configAtp);

    }
}
