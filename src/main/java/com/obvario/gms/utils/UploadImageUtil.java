/*
 * Checks and uploads a set of uploaded images, putting each one's remote URL in the slot matching
 * its index, and writes success, reason and imageUrls into the caller's jsonMap. A null replyId
 * files the images under a question, otherwise under a reply; this choice sets the file names and
 * remote paths. Config.useCos() picks the storage: the FTP branch writes a temporary file, checks
 * that it decodes as an image, uploads it and deletes it, while the COS branch uploads the bytes
 * directly. The first failure returns at once without imageUrls.
 */
package com.obvario.gms.utils;

import com.obvario.gms.conf.Config;
import com.obvario.gms.conf.ConfigGame;
import com.obvario.gms.conf.ConfigGlobal;
import com.obvario.gms.conf.FtpBean;
import com.obvario.gms.constant.ERROR;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class UploadImageUtil{
	private static Logger logger = LoggerFactory.getLogger(UploadImageUtil.class);
	public static HashMap<String, Object> uploadImages(MultipartFile[] files , Integer gameId , Long questionId , Long replyId ,HashMap<String, Object> jsonMap){
		// Slot i holds the URL for files[i]; empty parts leave their slot null.
		String[] imageRemoteUrl = {null, null, null};
		//待处理图片信息
		if(files.length == 0){
			jsonMap.put("success", true);
			jsonMap.put("reason", ERROR.SUCCESS.getErrcode());
			jsonMap.put("imageUrls", imageRemoteUrl);
			logger.warn("uploadImages files is empty.gameId="+gameId+",questionId="+questionId+",replyId="+replyId);
			return jsonMap;
		}
		String pathPrefix = null;
		if(replyId==null) {
			// The temp directory under catalina.home is only written to by the FTP branch.
			pathPrefix = System.getProperty("catalina.home") + "/gms/question/";
		} else {
			pathPrefix = System.getProperty("catalina.home") + "/gms/reply/";
		}
		File tempFolder = new File(pathPrefix);
		if(!tempFolder.exists()) {
			tempFolder.mkdirs();
		}
		try{
			for(int i=0; i<files.length; i++ ){
				String suffix = null;
				if(!files[i].isEmpty()) {
					// 判断文件后缀;
					String originFilename = files[i].getOriginalFilename();
					//将文件后缀统一为小写
					suffix = originFilename.substring(originFilename.lastIndexOf(".")+1).toLowerCase();
					// A rejected suffix returns at once, so files before this index may already
					// have been uploaded.
					if(null == suffix || "".equals(suffix) || !ConfigGlobal.getConfigGlobal().getImageSuffixList().contains(suffix))
					{
						jsonMap.put("success", false);
						jsonMap.put("reason", ERROR.IMAGE_SUFFIX_ERROR.getErrcode());
						logger.error("uploadImages:  image suffix is not jpg or jpeg or png."+
								"gameId="+gameId+",questionId="+questionId+",replyId="+replyId+",image suffix="+suffix);
						return jsonMap; 	
					}
				} else {
					// An empty part (a file input left empty) keeps its slot null.
					continue;
				}
				String fileName = null;
				String localPath = null;
				if(replyId!=null) {
					// The index counts empty parts too, so replyId 42, i 1 and "png" give
					// "42-1.png", matching slot 1.
					fileName = replyId + "-" + i + "." + suffix;
				} else {
					fileName = questionId + "-" + i + "." + suffix;
				}
				localPath = pathPrefix + fileName;
				final FtpBean bean = FtpBean.getFtpbean();
				// Question images go into a directory named by the current month.
				int month = DateUtil.getMonth(new Date()); //做月目录用
				if(!Config.getInstance().useCos()) {
					File targetFile = new File(localPath);
					FileInputStream stream = null;
					if(replyId == null) {
						// The URL is recorded before the upload; on a later failure the map gets
						// no imageUrls, so it is never returned.
						imageRemoteUrl[i] = bean.getRemoteimagepath() +ConfigGame.getGameMap().get(gameId).getAlias()+ "/" + month + "/" + fileName;
					} else {
						imageRemoteUrl[i] = bean.getAppendimagepath() +ConfigGame.getGameMap().get(gameId).getAlias()+bean.getAppendpath()+ "/" + fileName;
					}
					// 将图片存储于本地;
					files[i].transferTo(targetFile);
					//验证是否为伪图片
					BufferedImage bi = ImageIO.read(targetFile);
					// ImageIO.read returns null when no reader can decode the file, so a renamed
					// non-image is rejected here and its temp file removed.
					if(bi == null)
					{
						targetFile.delete();
						jsonMap.put("success", false);
						jsonMap.put("reason", ERROR.IMAGE_CONTENT_ERROR.getErrcode());
						logger.error("uploadImages by ftp: image content is not real image."+
								"gameId="+gameId+",questionId="+questionId+",replyId="+replyId);
						return jsonMap; 
					}
					// 定义文件输入流用于文件上传
					stream = new FileInputStream(targetFile);
					// FTP上传文件;
					String uploadPath = null;
					if(replyId==null) {
						uploadPath = bean.getFtpfilepath()+ConfigGame.getGameMap().get(gameId).getAlias() +"/" + month + "/";
					} else {
						uploadPath = bean.getFtpfilepath()+ConfigGame.getGameMap().get(gameId).getAlias()+bean.getAppendpath();
					}
					boolean flag = FTPUtil.upload(bean.getIp(), bean.getPort(), bean.getAccount() , bean.getPassword(), fileName, uploadPath, stream ,bean.getEncoding());
					// 删除临时文件;
					if(targetFile.exists()){
						targetFile.delete();
					}
					if(!flag) {
						//图片上传失败
						jsonMap.put("success", false);
						jsonMap.put("reason", ERROR.IMAGE_UPLOAD_ERROR.getErrcode());
						logger.error("uploadImages by ftp: image upload filed."+
								"gameId="+gameId+",questionId="+questionId+",replyId="+replyId);
						return jsonMap;
					}
				} else {
					String uploadPath = null;
					if(replyId==null) {
						// Unlike the FTP reply path, the COS reply path also gets a month
						// directory.
						uploadPath = ConfigGame.getGameMap().get(gameId).getAlias() +"/" + month + "/";
					} else {
						uploadPath = ConfigGame.getGameMap().get(gameId).getAlias()+bean.getAppendpath() + "/" + month + "/";
					}
					// 上传到cos
					String downloadUrl = CosUtil.getInstance().uploadPic(files[i].getBytes(), "/gms/" + uploadPath, fileName);
					// A null URL from CosUtil means the upload failed.
					if(downloadUrl == null) {
						//图片上传失败
						jsonMap.put("success", false);
						jsonMap.put("reason", ERROR.IMAGE_UPLOAD_ERROR.getErrcode());
						logger.error("uploadImages by cos: image upload filed."+
								"gameId="+gameId+",questionId="+questionId+",replyId="+replyId);
						return jsonMap;
					}
					imageRemoteUrl[i] = downloadUrl;
				}
			}
			//图片处理全部成功
			jsonMap.put("success", true);
			jsonMap.put("reason", ERROR.SUCCESS.getErrcode());
			jsonMap.put("imageUrls", imageRemoteUrl);
			logger.info("uploadImages success:"+
					"gameId="+gameId+",questionId="+questionId+",replyId="+replyId);
			return jsonMap;
		}catch(Exception e){
			// Any exception, such as an I/O error or a gameId missing from the game map, is
			// reported as PROGRAM_ERROR.
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.PROGRAM_ERROR.getErrcode());
			logger.error("addQuestion: program is failed, exception=" , e);
			return jsonMap;
		}
		
	}
}
