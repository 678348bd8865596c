/*
 * Handles a reply submission by checking every request parameter in a fixed order and stopping at
 * the first failure with success=false and an error code. The common identity fields are checked
 * first, then questionId, the description, the signature and its expiry, and finally the image
 * suffixes. Only when all checks pass are the request, files and the shared jsonMap handed to
 * ReplyService.addNewReply. Any exception in that path becomes a PROGRAM_ERROR response, so the
 * client always gets the map back.
 */
package com.obvario.gms.controller;

import com.obvario.gms.constant.ERROR;
import com.obvario.gms.service.ReplyService;
import com.obvario.gms.utils.CommonTools;
import com.obvario.gms.utils.ParameterCheck;
import com.obvario.gms.utils.SignUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Serves reply requests under /jsp. Every outcome is a JSON map.
 */
@Controller
@RequestMapping("/jsp")
public class ReplyController {
    private static final Logger logger = LoggerFactory.getLogger(ReplyController.class);

    /**
     * Injected by Spring and called only after every check has passed.
     */
    @Resource
    private ReplyService service;

    @RequestMapping(value = "/addNewReply")
    @ResponseBody
    public Object addNewReply(HttpServletRequest request,
                              @RequestParam(value = "describe") String describe,
                              @RequestParam(value = "questionId") Long questionId,
                              @RequestParam(value = "fileField",required = false) MultipartFile[] files,
                              @RequestParam(value = "gameId") Integer gameId,
                              @RequestParam(value = "userId") String userId,
                              @RequestParam(value = "serverId") Integer serverId,
                              @RequestParam(value = "roleName") String roleName,
                              @RequestParam(value = "roleId") Long roleId,
                              @RequestParam(value = "channelId") String channelId,
                              @RequestParam(value = "vipGrade") Integer vipGrade,
                              @RequestParam(value = "timeStamp") Long timeStamp,
                              @RequestParam(value = "sign") String sign) {
        // Response body for every exit path; on success the controller adds no entry itself, so
        // its content comes only from the service.
        HashMap<String, Object> jsonMap = new HashMap<>();
        String ip = CommonTools.getRemoteIp(request);

        // Built before any check so that failure, success and exception logs all carry the same
        // parameter dump; the file count is 0 when the optional fileField is absent.
        StringBuilder logstr = new StringBuilder();
        logstr.append("describe=").append(describe).append(",")
                .append("questionId=").append(questionId).append(",")
                .append("gameId=").append(gameId).append(",")
                .append("userId=").append(userId).append(",")
                .append("serverId=").append(serverId).append(",")
                .append("roleName=").append(roleName).append(",")
                .append("roleId=").append(roleId).append(",")
                .append("channelId=").append(channelId).append(",")
                .append("vipGrade=").append(vipGrade).append(",")
                .append("timeStamp=").append(timeStamp).append(",")
                .append("sign=").append(sign).append(",")
                .append("ip=").append(ip).append(",")
                .append("files number=").append(files == null ? 0 : files.length);

        try {
            //校验参数
            Map<String, Object> result = ParameterCheck.verifyParameter(gameId,userId,serverId,roleName,roleId,channelId,vipGrade,timeStamp,sign);

            // The check result holds a boolean under "key" and the failing field under
            // "paramName"; equals(false) matches Boolean.FALSE, and a null "key" would throw and
            // end in the PROGRAM_ERROR branch.
            if(result.get("key").equals(false)) {
                logger.error("addReply "+result.get("paramName")+":param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
                return jsonMap;
            }

            // questionId is checked here because it is not among the fields passed to
            // verifyParameter.
            if(!ParameterCheck.isValidId(questionId)) {
                logger.error("addReply describe or questionId invalid:param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
                return jsonMap;
            }
            // A bad description gets its own error code rather than PARAMETER_INVALID.
            if (!ParameterCheck.isValidDescribe(describe)) {
                logger.error("addNewQuestion parameter describe invalid:param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.QUESTION_DESCRIBE_INVALID.getErrcode());
                return jsonMap;
            }
            // Expiry is computed first but reported only if the signature matches, so a wrong sign
            // with an old timestamp answers SIGN_INVALID.
            boolean expired = ParameterCheck.isExpired(timeStamp);

            //生成本地签名
            String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade, timeStamp);

            // The local sign is built only from the identity fields and timeStamp, so describe,
            // questionId and files are not covered by it; letter case is ignored in the
            // comparison.
            if (!mySign.equalsIgnoreCase(sign)) {
                logger.error("addReply sign error." + "mySign=" + mySign + ", " + "param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.SIGN_INVALID.getErrcode());
                return jsonMap;
            } else if (expired) {
                logger.error("addReply sign time out." + "param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.AUTH_INVALID.getErrcode());
                return jsonMap;
            }

            // 对图片后缀进行判定
            if(!ParameterCheck.isValidImageSuffix(files)) {
                logger.error("addNewQuestion parameter image suffix invalid:param " + logstr);
                jsonMap.put("success", false);
                jsonMap.put("reason", ERROR.IMAGE_SUFFIX_ERROR.getErrcode());
                return jsonMap;
            }

            // 添加到数据库
            service.addNewReply(request, describe, questionId, files, gameId, serverId, roleId, roleName, jsonMap);
            // Logged whenever the service returns without throwing, whatever it put into jsonMap.
            logger.info("addReply success." + "param " + logstr);
        }catch(Exception e) {
            // The exception goes in as the last argument so the logger records its stack trace.
            logger.error("addReply exception:param " + logstr + ",e", e);
            jsonMap.put("success", false);
            jsonMap.put("reason", ERROR.PROGRAM_ERROR.getErrcode());
        }
        return jsonMap;

    }
}
