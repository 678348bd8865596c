/*
 * Serves the player-facing question (support ticket) pages and actions. Each page method rebuilds
 * a signature from the request parameters, compares it with the supplied sign, and rejects expired
 * timestamps only after the signature matches. It then fills a "map" request attribute and returns
 * a JSP view. addNewQuestion writes a question, its detail rows and optional images inside one
 * transaction, reporting its outcome through the caller's map. It then may hand the description
 * off for translation on a background thread. toDetail and deleteQuestionImage only act when the
 * stored question's openId, channel and gameId match those derived from the caller's userId.
 */
package com.obvario.gms.service;

import com.obvario.gms.bean.AtpRoleBean;
import com.obvario.gms.bean.GameServerInfo;
import com.obvario.gms.bean.QuestionTypeParam;
import com.obvario.gms.bean.TranslateBean;
import com.obvario.gms.conf.ConfigGameServer;
import com.obvario.gms.conf.ConfigGlobal;
import com.obvario.gms.conf.ConfigStaticManager;
import com.obvario.gms.constant.ERROR;
import com.obvario.gms.constant.QuestionParam;
import com.obvario.gms.db.dao.QuestionDao;
import com.obvario.gms.db.dao.QuestionPackDao;
import com.obvario.gms.db.dao.ReplyDao;
import com.obvario.gms.db.model.Question;
import com.obvario.gms.db.model.QuestionDetail;
import com.obvario.gms.db.model.Reply;
import com.obvario.gms.start.StartListener;
import com.obvario.gms.utils.AtpUtil;
import com.obvario.gms.utils.CommonTools;
import com.obvario.gms.utils.DateUtil;
import com.obvario.gms.utils.InfoUtil;
import com.obvario.gms.utils.ParameterCheck;
import com.obvario.gms.utils.SignUtil;
import com.obvario.gms.utils.UploadImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring-managed singleton service; it holds no per-request state, only injected DAOs and a
 * logger, so all request data travels through parameters and the request/map arguments.
 */
@Service
public class QuestionService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private QuestionDao questionDao;

    @Resource
    private ReplyDao replyDao;

    @Resource
    private QuestionPackDao questionPackDao;

    /*
     * 动态路由
     * route代表了路由的方向  如common代表最普通的问题咨询  recharge代表的是充值申请
     */
    public ModelAndView dynamicRouting(HttpServletRequest request, Integer gameId, String userId, Integer serverId,
            String roleName, Long roleId, String channelId, Integer vipGrade, Long timeStamp, String sign,
            String route, StringBuilder parameters) {
        // The route string picks both the JSP name and the extra map entries, so a new route needs
        // a matching /WEB-INF/jsp/<route>.jsp file.
        ModelAndView mv = new ModelAndView();
        String gameName = InfoUtil.getGameName(gameId);
        boolean isExpired = ParameterCheck.isExpired(timeStamp);
        HashMap<String, Object> map = new HashMap<>();
        String serverName = InfoUtil.getServerName(gameId, serverId);

        // platform is an integer derived from the channelId string and is exposed to the page
        // alongside the raw channelId.
        Integer platform = InfoUtil.getChannelIdFromString(channelId);//前台平台类型
        // The signature covers every player parameter but not route, so one signed link can be
        // replayed against any route value.
        String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade,
                timeStamp);
        // Comparison ignores case; a mismatch goes to the 404 page, which is a different view from
        // the expiry error page below.
        if (mySign.equalsIgnoreCase(sign)) {
            // Expiry is evaluated up front but acted on only for correctly signed requests, so a
            // bad signature is reported as a sign error even when the timestamp is also stale.
            if (isExpired) {
                mv.setViewName("/WEB-INF/jsp/error.jsp");
                logger.error(route + " sign expired.mySign=" + mySign + ", param " + parameters.toString());
                return mv;
            }

            map.put("gameid", gameId);
            map.put("userid", userId);
            map.put("serverid", serverId);
            map.put("rolename", roleName);
            map.put("roleid", roleId);
            map.put("channelid", channelId);
            map.put("vipgrade", vipGrade);
            map.put("timestamp", timeStamp);
            map.put("sign", sign);
            map.put("platform", platform);

            map.put("servername", serverName);
            map.put("gamename", gameName);

            // Only the recharge route presets question_type to the billing type; for other routes
            // the page chooses it.
            if (route.equals("recharge")) {
                map.put("question_type", QuestionParam.BILLQUESTION);
            }
            if (route.equals("common")) {
                // The common route needs a server picker, built from the openId part of userId
                // rather than the full userId.
                List<GameServerInfo> gameServerInfos = getServerList(gameId, InfoUtil.getOpenid(userId));
                map.put("gameServerInfos", gameServerInfos);
            }

            request.setAttribute("map", map);
            // For example, route "common" renders /WEB-INF/jsp/common.jsp.
            mv.setViewName("/WEB-INF/jsp/" + route + ".jsp");
            logger.info(route + " success." + "param " + parameters.toString());
            return mv;
        } else {
            mv.setViewName("/WEB-INF/html/404.jsp");
            logger.error(route + " sign error." + "param " + parameters.toString());
            return mv;
        }
    }

    /**
     * The result always starts with a placeholder entry of id 0, so a list of size 1 means no real
     * server was found.
     */
    public List<GameServerInfo> getServerList(Integer gmsProjectId, String openId) {
        List<GameServerInfo> gameServerInfos = new ArrayList<>();
        gameServerInfos.add(new GameServerInfo(0, "无"));

        List<AtpRoleBean> list = new ArrayList<>();
        // The ATP lookup fills list in place and returns whether the call succeeded; on failure
        // the config fallback below is used.
        if (AtpUtil.getRolesByOpenIdFromAtp(openId, gmsProjectId, list)) {
            for (AtpRoleBean bean : list) {
                gameServerInfos.add(new GameServerInfo(bean.getServerId().intValue(), bean.getServerName()));
            }
            // With two ATP roles the list has three entries and is returned at once; with a
            // successful call but zero roles the size stays 1 and the configured servers are
            // appended instead.
            if (gameServerInfos.size() > 1) {
                return gameServerInfos;
            }
        }

        // Fallback: every configured server for the project, in the map's iteration order.
        Map<Integer, ConfigGameServer> serverMap = ConfigStaticManager.getServerMap(gmsProjectId);
        for (ConfigGameServer gameServer : serverMap.values()) {
            // Servers whose type is the review-server label are skipped, and a server is listed
            // only when its hidden value is exactly the string "false".
            if (!"审核服".equals(gameServer.getType())) {
                if ("false".equals(gameServer.getHidden())) {
                    gameServerInfos.add(new GameServerInfo(gameServer.getServerid(), gameServer.getName()));
                }
            }
        }
        return gameServerInfos;
    }

    /*
     * 跳转我的问题，根据openId分页获取问题列表
     */
    public ModelAndView toQuestion(HttpServletRequest request, Integer gameId, String userId, Integer serverId,
            String roleName, Long roleId, String channelId, Integer vipGrade, Long timeStamp, String sign,
            Integer pageNumber, StringBuilder logstr) {
        // Lists the player's own questions ten per page, identified by openId and channel derived
        // from userId plus gameId.
        ModelAndView mv = new ModelAndView();
        String gameName = InfoUtil.getGameName(gameId);
        boolean isExpired = ParameterCheck.isExpired(timeStamp);
        // The server name is looked up here but the result is not used.
        InfoUtil.getServerName(gameId, serverId);
        HashMap<String, Object> map = new HashMap<>();
        String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade, timeStamp);
        String openId = InfoUtil.getOpenid(userId);
        String channel = InfoUtil.getChannel(userId);
        if (mySign.equalsIgnoreCase(sign)) {
            if (isExpired) {
                mv.setViewName("/WEB-INF/jsp/error.jsp");
                logger.error("toQuestion sign expired.mySign=" + mySign + ", param " + logstr.toString());
                return mv;
            }
            map.put("gameid", gameId);
            map.put("userid", userId);
            map.put("serverid", serverId);
            map.put("rolename", roleName);
            map.put("roleid", roleId);
            map.put("channelid", channelId);
            map.put("vipgrade", vipGrade);
            map.put("timestamp", timeStamp);

            map.put("gamename", gameName);
            map.put("sign", sign);
            request.setAttribute("map", map);
            // The default of 1 applies only when the request has no pageNumber parameter at all;
            // for page 3 the DAO offset is (3 - 1) * 10 = 20.
            if (request.getParameter("pageNumber") == null) {
                pageNumber = 1;
            }
            List<Question> questions = questionDao
                    .selectByOpenIdChannelGameId(openId, channel, gameId, (pageNumber - 1) * 10);
            // The total count is for all of the player's questions in this game, so the page can
            // compute how many pages exist.
            int totalSize = questionDao.selectQuestionTotalNumber(openId, channel, gameId);
            request.setAttribute("lists", questions);
            request.setAttribute("totalSize", totalSize);
            request.setAttribute("current", pageNumber);
            mv.setViewName("/WEB-INF/jsp/question.jsp");
            logger.info("toQuestion success." + "param " + logstr.toString());
            return mv;
        } else {
            mv.setViewName("/WEB-INF/html/404.jsp");
            logger.error("toQuestion sign error." + " param " + logstr.toString());
            return mv;
        }
    }

    /*
     * 跳转问题详情
     */
    public String toDetail(HttpServletRequest request, Integer gameId, String userId, Integer serverId, String roleName,
            Long roleId, String channelId, Integer vipGrade, Long timeStamp, String sign, Long questionId,
            StringBuilder logstr) {
        // Returns a view path string rather than a ModelAndView, so the caller must wrap or
        // forward it.
        HashMap<String, Object> map = new HashMap<>();
        String servername = null;
        boolean isExpired = ParameterCheck.isExpired(timeStamp);
        String gamename = InfoUtil.getGameName(gameId);
        Integer platform = InfoUtil.getChannelIdFromString(channelId);//前台平台类型
        String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade, timeStamp);
        if (mySign.equalsIgnoreCase(sign)) {
            if (isExpired) {
                logger.error("toDetail sign expired.mySign=" + mySign + ", param " + logstr.toString());
                return "/WEB-INF/jsp/error.jsp";
            }
            Question question = questionDao.selectQuestionDetails(questionId);
            String openId = InfoUtil.getOpenid(userId);
            String channel = InfoUtil.getChannel(userId);
            // A missing question and a question owned by another player both end at the same 404
            // view, so the response does not reveal whether the id exists.
            if (question == null || !Objects.equals(openId, question.getOpenId()) || !Objects
                    .equals(gameId, question.getGameId()) || !Objects.equals(channel, question.getChannel())) {
                logger.error("toDetail question not match." + "param " + logstr.toString());
                return "/WEB-INF/html/404.jsp";
            }
            servername = InfoUtil.getServerName(gameId, question.getServerId());
            map.put("gameid", gameId);
            map.put("userid", userId);
            // Null server, role id or role name on the stored question become 0, 0L and "" so the
            // page always receives a value.
            map.put("questionServerId", question.getServerId() == null ? 0 : question.getServerId());
            map.put("questionRoleId", question.getRoleId() == null ? 0L : question.getRoleId());
            map.put("questionRoleName", question.getRoleName() == null ? "" : question.getRoleName());
            // serverid, rolename and roleid are the current caller's values, kept separate from
            // the question* entries that describe the character that filed the question.
            map.put("serverid", serverId);
            map.put("rolename", roleName);
            map.put("roleid", roleId);
            map.put("channelid", channelId);
            map.put("vipgrade", vipGrade);
            map.put("timestamp", timeStamp);
            map.put("servername", servername);
            map.put("gamename", gamename);
            map.put("sign", sign);
            map.put("platform", platform);

            request.setAttribute("map", map);
            // Replies are loaded first; changeReplyRead is then called for the same question so
            // the player viewing the page marks them as read.
            List<Reply> replyLists = replyDao.selectReplyDetails(questionId);
            replyDao.changeReplyRead(questionId);

            // A hideImage value of 1 blanks picture fields only on these in-memory objects before
            // rendering; nothing is written back to the database here.
            if (question.getHideImage() != null && question.getHideImage() == 1) {
                hideQuestionImage(question);
                hideReplyImage(replyLists);
            }

            request.setAttribute("question", question);
            request.setAttribute("replyLists", replyLists);
            request.setAttribute("questionId", questionId);
            logger.info("toDetail success." + "param:" + logstr.toString());
            return "/WEB-INF/jsp/detail.jsp";

        } else {
            logger.error("toDetail sign error." + "param " + logstr.toString());
            return "/WEB-INF/html/404.jsp";
        }
    }

    /**
     * Mutates the passed question; any later use of the same object sees the pictures as null.
     */
    public void hideQuestionImage(Question question) {
        question.setPicture1(null);
        question.setPicture2(null);
        question.setPicture3(null);
    }

    /**
     * A null list is accepted and left alone.
     */
    public void hideReplyImage(List<Reply> replyLists) {
        if (replyLists == null) {
            return;
        }
        for (Reply reply : replyLists) {
            reply.setAppendPic1(null);
            reply.setAppendPic2(null);
            reply.setAppendPic3(null);
        }
    }

    /*
     * 发起问题提交
     */
    @Transactional(rollbackFor = { RuntimeException.class, Exception.class })
    public void addNewQuestion(HttpServletRequest request, String roleName, Long roleId, Long chargeAmount,
            String chargeTime, String describe, String phoneNumber, Integer serverId, Integer platform,
            Integer questionType, Integer gameId, String userId, Integer vipGrade, MultipartFile[] files,
            HashMap<String, Object> map, QuestionTypeParam typeParam) throws Exception {

        // Failures throw a plain Exception after writing success=false and a reason into map where
        // the code sets one, and the @Transactional rollbackFor covers checked exceptions, so
        // earlier inserts are undone.
        String openId = InfoUtil.getOpenid(userId);
        String channel = InfoUtil.getChannel(userId);
        // chargeTime is parsed and reformatted into the common date-string format before storage.
        chargeTime = DateUtil.transToCommonString(DateUtil.ParseString(chargeTime));
        Date now = new Date();
        String createTime = DateUtil.transToCommonString(now);
        // The id is passed as null; the code reads question.getQuestionId() after the insert, so
        // the DAO insert must populate it or unboxing to long fails.
        Question question = new Question(null, questionType, gameId, serverId, openId, channel, roleId, roleName,
                vipGrade, chargeAmount, chargeTime, CommonTools.getRemoteIp(request), QuestionParam.STATEDEFAULT,
                QuestionParam.COMPLETEDEFAULT, createTime, describe, null, null, null, phoneNumber, platform);

        //1.向question表插入数据
        int add = questionDao.addNewQuestion(question);
        // Only a negative count is treated as failure; a result of 0 passes this check.
        if (add < 0) {
            map.put("success", false);
            map.put("reason", ERROR.ADD_QUESTION_FAILED_ERROR.getErrcode());
            logger.error("addNewQuestion add question failed.question=" + question + ",jsonMap=" + map);
            throw new Exception();
        }

        //2.question表插入成功后，批量插入问题详情
        long questionId = question.getQuestionId();
        // When typeParam yields null or an empty list, the batch insert is skipped and update
        // stays 0, which passes the check below.
        List<QuestionDetail> detailList = typeParam.getDetailList(questionId, logger);

        int update = 0;
        if (detailList != null && detailList.size() > 0) {
            update = questionPackDao.batchInsertQuestionDetail(detailList);
        }

        // Unlike the other failure branches, this one leaves map unchanged before throwing.
        if (update < 0) {
            logger.error(
                    "addNewQuestion batchInsertQuestionDetail failed.questionBasic=" + question + ",detailList="
                            + detailList);
            throw new Exception();
        }

        //3.有图片时上传图片，上传成功后在question表添加图片地址
        if (files.length > 0) {
            // uploadImages reports through map, setting "success" and, on success, an "imageUrls"
            // String array read below.
            UploadImageUtil.uploadImages(files, gameId, questionId, null, map);
            if (map.get("success").equals(false)) {
                logger.error("addNewQuestion uploadImages failed.question=" + question + ",jsonMap=" + map);
                throw new Exception();
            }

            String[] remoteUrl = (String[]) map.get("imageUrls");

            // The url array is expected to have at least three slots; the database row is updated
            // only when at least one image url is present.
            if (remoteUrl[0] != null || remoteUrl[1] != null || remoteUrl[2] != null) {
                int dbSuccess = questionDao
                        .modifyImageurl(questionId, remoteUrl[0], remoteUrl[1], remoteUrl[2]);
                if (dbSuccess < 0) {
                    map.put("success", false);
                    map.put("reason", ERROR.IMAGEDB_UPDATE_ERROR.getErrcode());

                    logger.error(
                            "addNewQuestion update imageUrl failed.question=" + question + ",remoteUrl="
                                    + Arrays.toString(remoteUrl) + ",jsonMap=" + map);

                    throw new Exception();
                }
            }
        }

        // success=true is written only after every step above succeeds, overriding whatever the
        // upload step left in map.
        map.put("success", true);
        map.put("reason", ERROR.SUCCESS.getErrcode());

        logger.info("addNewQuestion is success:" + "question=" + question + ",jsonMap=" + map);

        // Translation is queued only when enabled in global config. It runs on a pool thread, so
        // its failure cannot roll back or fail this request. It captures the final local
        // questionId and describe.
        if(ConfigGlobal.getConfigGlobal().isOpenGoogleTranslate()){
            StartListener.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    RabbitMQService.sendMessage(new TranslateBean(questionId,describe));
                }
            });
        }
    }

    /*
     * 删除问题图片
     */
    public HashMap<String, Object> deleteQuestionImage(Integer gameId, String userId, Long questionId,
            StringBuilder logstr) {
        // Performs the same ownership check as toDetail, but answers with a JSON-style map instead
        // of a view.
        HashMap<String, Object> jsonMap = new HashMap<>();
        Question question = questionDao.selectQuestionDetails(questionId);
        String openId = InfoUtil.getOpenid(userId);
        String channel = InfoUtil.getChannel(userId);
        if (question == null || !Objects.equals(openId, question.getOpenId()) || !Objects
                .equals(gameId, question.getGameId()) || !Objects.equals(channel, question.getChannel())) {
            jsonMap.put("success", false);
            jsonMap.put("reason", ERROR.QUESTION_CONTENT_NOT_MATCH.getErrcode());
            logger.error("deleteQuestionImage question not complete." + "param " + logstr + ",jsonMap=" + jsonMap);
            return jsonMap;
        }

        // Objects.equals treats a null completion value as not completed, so images can be hidden
        // only on questions marked complete.
        if (!Objects.equals(question.getIsCompleted(), QuestionParam.IS_COMPLETED)) {
            jsonMap.put("success", false);
            jsonMap.put("reason", ERROR.QUESTION_NOT_COMPLETE.getErrcode());
            logger.error("deleteQuestionImage question not complete." + "param " + logstr + ",jsonMap=" + jsonMap);
            return jsonMap;
        }

        // Despite the method's name, the call made is hideImageByQuestionId, and its return value
        // is not checked before success is reported.
        questionDao.hideImageByQuestionId(questionId);
        jsonMap.put("success", true);
        jsonMap.put("reason", ERROR.SUCCESS.getErrcode());
        logger.info("deleteQuestionImage is success:" + "param " + logstr + ",jsonMap=" + jsonMap);
        return jsonMap;
    }
}
