/*
 * Moves single files between this program and an FTP server, opening a fresh connection for each
 * call through Apache Commons Net. Each transfer follows the same steps: set timeouts, connect,
 * log in, check the last reply code, change to the target directory, switch to binary mode, then
 * store or retrieve under a re-encoded file name. Both transfer methods disconnect in a finally
 * block. A failure at any checked step is logged and reported as false rather than retried.
 */
package com.obvario.gms.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPUtil {
	private static Logger logger = LoggerFactory.getLogger(FTPUtil.class);

	/**
	 * Description: 向FTP服务器上传文件
	 * 
	 * @param ip          服务器ip
	 * @param port        端口号
	 * @param account     用户名
	 * @param password    密码
	 * @param fileName    上传后的文件名
	 * @param ftpFilePath FTP服务器保存目录,如果是根目录则为“/”
	 * @param stream      上传文件的输入流
	 * @param encodeing   控制连接编码
	 * @return 成功返回true，否则返回false
	 */
	public static boolean upload(String ip, int port, String account, String password, String fileName,
			String ftpFilePath, InputStream stream, String encodeing) throws Exception {
		// A new client per call means no connection or login state is shared between calls.
		FTPClient ftpClient = new FTPClient();
		try {
			// All three timeouts are 30000 milliseconds here, ten times the 3000 used by download,
			// so a blocked connect or read gets up to 30 seconds before timing out.
			ftpClient.setDefaultTimeout(30000);
			ftpClient.setConnectTimeout(30000);
			ftpClient.setDataTimeout(30000);
			logger.info("upload:ip=" + ip+",port="+port+",account="+account + ",fileName="+ fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
			ftpClient.connect(ip, port);
			logger.info("ftp connect success");
			// A rejected login returns false without disconnecting here; the finally block still
			// disconnects.
			if (!ftpClient.login(account, password)) {
				logger.error("upload:login error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			// Login ran last, so this is the login reply, and any answer outside the 2xx range is
			// rejected.
			int reply = ftpClient.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				logger.error("upload:isPositiveCompletion,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			// The stored file lands relative to this directory; a missing directory fails here and
			// is not created.
			if (!ftpClient.changeWorkingDirectory(ftpFilePath)) {
				logger.error("upload:changeWorkingDirectory error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}

			ftpClient.setBufferSize(1024);
			// The control encoding comes from the caller and is set after connecting, before the
			// file name is sent.
			ftpClient.setControlEncoding(encodeing);
			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				logger.error("upload:setFileType error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			// Passive mode has the client open the data connection to the server; download never
			// sets it and stays in the library's default active mode. The file name's UTF-8 bytes
			// are then turned into one char per byte, so a three-byte character becomes three
			// chars, and sending those chars as ISO-8859-1 puts the original UTF-8 bytes on the
			// wire.
			ftpClient.enterLocalPassiveMode();
			// 文件名按ISO-8859-1传给服务器
			if(!ftpClient.storeFile(new String(fileName.getBytes("UTF-8"), "iso-8859-1"), stream)) {
				logger.error("upload:storeFile error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			logger.info("upload:storeFile success");
			return true;
		} finally {
			// This runs on every exit, including false returns and thrown exceptions, so the
			// caller's stream is closed here. An IOException while closing replaces the method's
			// result with a RuntimeException.
			try {
				stream.close();
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("关闭FTP连接发生异常！", e);
			}
		}
	}

	/**
	 * 从FTP服务器下载文件到本地
	 * 
	 * @param ftpFilePath 服务器文件相对路径
	 * @param fileName    下载的文件名称
	 * @param localPath   下载时存放文件的本地路径
	 * @return 成功返回true，否则返回false
	 */
	public static boolean download(String ip, int port, String account, String password, String fileName,
			String ftpFilePath,  String localPath, String encodeing) {
		// Unlike upload, I/O failures are caught and turned into false, so callers only see a
		// boolean unless closing fails.
		FTPClient ftpClient = new FTPClient();
		FileOutputStream fos = null;
		try {
			// Timeouts are 3000 milliseconds, a tenth of upload's.
			ftpClient.setDefaultTimeout(3000);
			ftpClient.setConnectTimeout(3000);
			ftpClient.setDataTimeout(3000);
			logger.info("download:ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);

			ftpClient.connect(ip, port);
			if (!ftpClient.login(account, password)) {
				logger.error("download:login error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				logger.error("download:isPositiveCompletion,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			// The local file is created or truncated here, before the directory check, so a failed
			// directory change or retrieve still leaves a file at localPath.
			fos = new FileOutputStream(localPath);

			if (!ftpClient.changeWorkingDirectory(ftpFilePath)) {
				logger.error("download:changeWorkingDirectory error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			ftpClient.setBufferSize(1024);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// The file name goes through the same UTF-8 to ISO-8859-1 re-encoding as in upload, so
			// both methods name a server file the same way.
			if (!ftpClient.retrieveFile(new String(fileName.getBytes("UTF-8"), "iso-8859-1"), fos)) {
				logger.error("download:retrieveFile error,ip=" + ip+",port="+port+",account="+account+",fileName="+fileName+",ftpFilePath="+ftpFilePath+",encodeing="+encodeing);
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// closeQuietly accepts the null stream left when login or the reply check returned
				// before the file was opened.
				IOUtils.closeQuietly(fos);
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("关闭FTP连接发生异常！", e);
			}
		}
	}

	/**
	 * Runs one upload of a local image into a nested server directory; the boolean result is not
	 * checked, and a missing local file is only printed.
	 */
	public static void main(String[] args) throws Exception {
		String filepath = "D:/3878-0.jpg";
		File file = new File(filepath);
		try {
			FileInputStream fis = new FileInputStream(file);
			upload("203.0.113.10", 21, "ftp_account", 
					"PASSWORD_PLACEHOLDER", "3878-0.jpg","1005758/gms/qlyry",fis, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
