/*
 * Records a player's reply to a question within one transaction. It inserts a Reply row, uploads
 * any attached images and saves up to three of their URLs on the reply, then may update the
 * question's status. The outcome reaches the caller in two ways: the map's "success" and "reason"
 * entries, and a thrown Exception. Because rollbackFor includes Exception, every throw rolls back
 * the inserted reply. The reply is inserted before the upload so that reply.getReplyId() can be
 * passed to it.
 */
package com.obvario.gms.service;

import com.obvario.gms.constant.ConstantInfo;
import com.obvario.gms.constant.ERROR;
import com.obvario.gms.constant.QuestionParam;
import com.obvario.gms.db.dao.QuestionDao;
import com.obvario.gms.db.dao.ReplyDao;
import com.obvario.gms.db.model.Question;
import com.obvario.gms.db.model.Reply;
import com.obvario.gms.utils.CommonTools;
import com.obvario.gms.utils.DateUtil;
import com.obvario.gms.utils.UploadImageUtil;

import java.util.Date;
import java.util.HashMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description : 问题回复处理
 */
@Service
public class ReplyService {

  private final Logger logger = LoggerFactory.getLogger(getClass());
  @Resource
  private ReplyDao replyDao;

  @Resource
  private QuestionDao questionDao;

  /**
   * 增加玩家回复
   */
  @Transactional(rollbackFor = { RuntimeException.class, Exception.class })
  public void addNewReply(HttpServletRequest request, String describe, Long questionId,
                          MultipartFile[] files, Integer gameId, Integer serverId, Long roleId,
                          String roleName, HashMap<String, Object> map) throws Exception {
    // -增加回复项
    Reply reply = new Reply();
    // The reply starts with the default handle type and no pictures; picture URLs are filled in
    // only after the upload succeeds.
    reply.setQuestionId(questionId);
    reply.setContent(describe);
    reply.setHandleType(QuestionParam.STATEDEFAULT);
    reply.setHandleUsername(QuestionParam.USERNAME);
    reply.setHandleUserIp(CommonTools.getRemoteIp(request));
    reply.setHandleTime(DateUtil.transToCommonString(new Date()));
    reply.setAppendPic1(null);
    reply.setAppendPic2(null);
    reply.setAppendPic3(null);
    reply.setServerId(serverId);
    reply.setRoleId(roleId);
    reply.setRoleName(roleName);
    // A negative result from the DAO counts as failure. The map is marked before the throw, so the
    // caller can still read the reason after the rollback.
    if (replyDao.addNewReply(reply) < 0) {
      map.put("success", false);
      map.put("reason", ERROR.ADD_REPLY_FAILED_ERROR.getErrcode());
      logger.error("addNewReply add reply failed." + "describe=" + describe + ",questionId="
          + questionId + ",gameId=" + gameId + ",map=" + map);
      throw new Exception();
    }
    // 上传图片
    if (files.length > 0) {
      // uploadImages is expected to put "success" and, on success, an "imageUrls" array into map;
      // the next lines read both.
      UploadImageUtil.uploadImages(files, gameId, questionId, reply.getReplyId(), map);
      // The upload helper sets the failure reason itself, so here the error is only logged before
      // throwing.
      if (map.get("success").equals(false)) {
        logger.error("addNewReply uploadImages failed." + "describe=" + describe + ",questionId="
            + questionId + ",gameId=" + gameId + ",map=" + map);
        throw new Exception();
      }
      // 更新回复图片Url
      String[] remoteUrl = (String[]) map.get("imageUrls");
      // The array is read at indexes 0 to 2, so it must hold at least three slots. The URL update
      // runs if any slot is non-null; for example, one image gives slots 1 and 2 as null.
      if (remoteUrl[0] != null || remoteUrl[1] != null || remoteUrl[2] != null) {
        reply.setAppendPic1(remoteUrl[0]);
        reply.setAppendPic2(remoteUrl[1]);
        reply.setAppendPic3(remoteUrl[2]);
        if (replyDao.appendImageUrl(reply) < 0) {
          map.put("success", false);
          map.put("reason", ERROR.IMAGEDB_UPDATE_ERROR.getErrcode());
          logger.error("addNewReply update imageUrl failed." + "describe=" + describe
              + ",questionId=" + questionId + ",gameId=" + gameId + ",map=" + map);
          throw new Exception();
        }
      }
    } else {
      // Without files, success is set here. With files, it comes from uploadImages. Either value
      // may still be overwritten with false if the status update below fails.
      map.put("success", true);
      map.put("reason", ERROR.SUCCESS.getErrcode());
      logger.info("addNewReply uploadImages success." + "gameId=" + gameId + ",questionId="
          + questionId + ",replyId=" + reply.getReplyId());
    }
    // - 更新问题状态
    Question question = questionDao.selectQuestionDetails(questionId);
    // Short-circuit order means updateQuestionAppendStatus runs only for an existing question
    // whose state is neither STATEDEFAULT nor QUESTION_STATUS_YIGUAQI. A missing question, or one
    // in either of those states, leaves the status unchanged and counts as success.
    if (question != null && question.getHandleState() != QuestionParam.STATEDEFAULT
        && question.getHandleState() != ConstantInfo.QUESTION_STATUS_YIGUAQI
        && questionDao.updateQuestionAppendStatus(questionId) < 0) {
      map.put("success", false);
      map.put("reason", ERROR.UPDATE_QUESTION_STATUS_FAILED.getErrcode());
      logger.error("addNewReply update question status failed." + "describe=" + describe
          + ",questionId=" + questionId + ",gameId=" + gameId + ",map=" + map);
      throw new Exception();
    }
  }
}
