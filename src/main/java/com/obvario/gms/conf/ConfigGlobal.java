/*
 * Holds one shared global settings object, filled by init() through Config and read with
 * getConfigGlobal(); the image suffix list starts as jpg, jpeg, png and bmp.
 */
package com.obvario.gms.conf;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ConfigGlobal {
	private boolean isProductVersion; //产品版本标记（true：对外发行版本，false：内部版本）
	private Long tokenLiveTime;//token过期时间
	private boolean openGoogleTranslate;
	private boolean deployOnGoogle;
	private List<String> imageSuffixList = new ArrayList<String>() {{
		add("jpg");
		add("jpeg");
		add("png");
		add("bmp");
	}};

	/**
	 * Created at class load, so getConfigGlobal() returns this same instance even before init()
	 * runs.
	 */
	private static ConfigGlobal configGlobal = new ConfigGlobal();

	public static void init() {
		Config.getInstance().initGlobalConfig(configGlobal);
	}

	public static ConfigGlobal getConfigGlobal() {
		return configGlobal;
	}
}
