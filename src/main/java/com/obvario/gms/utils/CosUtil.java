/*
 * Holds one COS client, built from the settings passed to initInstance and shared through
 * getInstance, which returns null until the first init. Each upload is put into the bucket named
 * bucket-appId. When auditing is on, the stored picture is checked right away and removed again if
 * its porn score passes the limits. A further initInstance call first builds the new client, then
 * shuts down the old one and replaces the shared instance.
 */
package com.obvario.gms.utils;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.endpoint.UserSpecifiedEndpointBuilder;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.ciModel.auditing.AudtingCommonInfo;
import com.qcloud.cos.model.ciModel.auditing.ImageAuditingRequest;
import com.qcloud.cos.model.ciModel.auditing.ImageAuditingResponse;
import com.qcloud.cos.region.Region;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts pictures into the COS bucket of the cos section and, with isAudit, has the bucket's image
 * auditing judge them.
 */
public class CosUtil {
	private static Logger logger = LoggerFactory.getLogger(CosUtil.class);
	/**
	 * Replaced as a whole on each initInstance; an instance fetched before a re-init holds the
	 * client that was shut down, so callers should fetch it again.
	 */
	private static CosUtil instance;

	private final COSClient cosClient;
	private final String bucketName;
	private final boolean isAudit;
	/**
	 * Audit limits on the score: at or above pornPoint rejects; at or above hotPoint rejects only
	 * a picture labelled Sexy; at or above suspectPoint only logs a warning.
	 */
	private final double pornPoint;
	private final double suspectPoint;
	private final double hotPoint;
	private final String downloadUrl;

	private CosUtil(COSClient cosClient, String bucketName, boolean isAudit, double pornPoint,
			double suspectPoint, double hotPoint, String downloadUrl) {
		this.cosClient = cosClient;
		this.bucketName = bucketName;
		this.isAudit = isAudit;
		this.pornPoint = pornPoint;
		this.suspectPoint = suspectPoint;
		this.hotPoint = hotPoint;
		this.downloadUrl = downloadUrl;
	}

	/**
	 * cosUrlPrefix, when set, is the endpoint (scheme, host, port) the client talks to instead of
	 * the region's default one.
	 */
	public static synchronized void initInstance(String appSecretID, String secretKey, String bucket, int appId,
			boolean isAudit, double pornPoint, double suspectPoint, double hotPoint, String region,
			String downloadUrl, String cosUrlPrefix) {
		ClientConfig clientConfig = new ClientConfig(new Region(region));
		if (StringUtils.isNotEmpty(cosUrlPrefix)) {
			// Only the scheme and authority of cosUrlPrefix are used; any path in it is ignored.
			URI uri = URI.create(cosUrlPrefix);
			// Any scheme other than http, in any letter case, selects https.
			clientConfig.setHttpProtocol("http".equalsIgnoreCase(uri.getScheme()) ? HttpProtocol.http : HttpProtocol.https);
			clientConfig.setEndpointBuilder(new UserSpecifiedEndpointBuilder(uri.getAuthority(), uri.getAuthority()));
		}
		COSClient cosClient = new COSClient(new BasicCOSCredentials(appSecretID, secretKey), clientConfig);
		if (instance != null) {
			// The old client is shut down only after the new one has been built.
			instance.cosClient.shutdown();
		}
		// For example, bucket "pics" with appId 125 gives the bucket name "pics-125".
		instance = new CosUtil(cosClient, bucket + "-" + appId, isAudit, pornPoint, suspectPoint, hotPoint, downloadUrl);
		logger.info("initInstance:bucket=" + instance.bucketName + ",region=" + region + ",isAudit=" + isAudit
				+ ",downloadUrl=" + downloadUrl + ",cosUrlPrefix=" + cosUrlPrefix);
	}

	public static CosUtil getInstance() {
		return instance;
	}

	/**
	 * Puts data at key path + fileName and returns downloadUrl + key; null on any failure or when
	 * the audit rejects the picture, which is then deleted.
	 */
	public String uploadPic(byte[] data, String path, String fileName) {
		// path is joined as it is, so it must carry its own trailing slash: "img/" and "a.png"
		// give the key "img/a.png".
		String key = path + fileName;
		try {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(data.length);
			cosClient.putObject(bucketName, key, new ByteArrayInputStream(data), metadata);
			if (isAudit) {
				ImageAuditingRequest request = new ImageAuditingRequest();
				request.setBucketName(bucketName);
				request.setObjectKey(key);
				request.setDetectType("porn");
				ImageAuditingResponse response = cosClient.imageAuditing(request);
				AudtingCommonInfo porn = response.getPornInfo();
				// The score arrives as text; if it is missing, parseDouble throws, the catch
				// returns null, and the stored picture is not deleted.
				double score = Double.parseDouble(porn.getScore());
				// With pornPoint 90 and hotPoint 60, a score of 75 labelled Sexy is rejected, 75
				// with any other label is kept, and 91 is rejected whatever the label.
				if (score >= pornPoint || ("Sexy".equals(porn.getLabel()) && score >= hotPoint)) {
					cosClient.deleteObject(bucketName, key);
					logger.error("uploadPic:rejected by audit and deleted.key=" + key + ",score=" + score + ",label=" + porn.getLabel());
					return null;
				}
				// With suspectPoint 50, the kept score of 75 above is logged here and still
				// returned.
				if (score >= suspectPoint) {
					logger.warn("uploadPic:suspect picture kept.key=" + key + ",score=" + score + ",label=" + porn.getLabel());
				}
			}
			// downloadUrl is prefixed as it is, with no separator added between it and the key.
			return downloadUrl + key;
		} catch (Exception e) {
			logger.error("uploadPic:failed.key=" + key, e);
			return null;
		}
	}
}
