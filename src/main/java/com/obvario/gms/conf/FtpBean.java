/*
 * Keeps the FTP address, login and remote and local path settings in one static instance that
 * callers read through getFtpbean; Config fills that same object, so fields stay null until init
 * runs.
 */
package com.obvario.gms.conf;

import lombok.Data;
import lombok.ToString;

/**
 * FTP settings of ftpConfig/ftp; init() refills the one shared instance from Config.
 */
@Data
public class FtpBean {
    private String remoteimagepath;
    private String appendimagepath;
    private String ip;
    private Integer port;
    private String account;
    /**
     * Left out of the Lombok-generated toString, so logging the bean does not print the password.
     */
    @ToString.Exclude
    private String password;
    private String ftpfilepath;
    private String appendpath;
    private String encoding;

    private static FtpBean ftpbean = new FtpBean();

    public static void init() {
        Config.getInstance().initFtpBean(ftpbean);
    }

    public static FtpBean getFtpbean() {
        return ftpbean;
    }
}
