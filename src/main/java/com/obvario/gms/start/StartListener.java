/*
 * Loads the configuration once when the web application starts. Afterwards, on a single scheduler
 * thread, it reloads the config, then the XML sources, then the local and then the remote server
 * lists. Each pass starts REFRESH_DELAY milliseconds after the previous one ends. It also owns a
 * four-thread pool that other code reaches through getThreadPool; the pool and the scheduler are
 * both shut down when the context is destroyed.
 */
package com.obvario.gms.start;

import com.obvario.gms.conf.Config;
import com.obvario.gms.conf.ConfigGame;
import com.obvario.gms.conf.XMLSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: loads the config, then reloads it and the server lists every REFRESH_DELAY.
 */
public class StartListener implements ServletContextListener {
	private static final Logger logger = LoggerFactory.getLogger(StartListener.class);
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public static ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		Config.getInstance().init();
		logger.info("contextInitialized:loaded " + Config.getInstance().getDefaultCommonConfigPath()
				+ "system_config.xml,games=" + ConfigGame.getGameMap().keySet());
		scheduler.scheduleWithFixedDelay(() -> {
			reload("reloadConfig", () -> Config.getInstance().reloadConfig());
			reload("reParse", XMLSource::reParse);
			reload("reParseLocalServerConfig", XMLSource::reParseLocalServerConfig);
			reload("reParseRemoteServerConfig", XMLSource::reParseRemoteServerConfig);
		}, Config.REFRESH_DELAY, Config.REFRESH_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Catches Throwable so that one failing reload neither skips the later steps of the pass nor
	 * ends the schedule; an exception escaping a scheduled task suppresses all its later runs.
	 */
	private static void reload(String name, Runnable task) {
		try {
			task.run();
		} catch (Throwable e) {
			logger.error("reload " + name + " failed.", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// shutdownNow interrupts a reload pass in progress, while shutdown only stops the pool
		// taking new tasks and lets queued ones finish.
		scheduler.shutdownNow();
		threadPool.shutdown();
	}
}
