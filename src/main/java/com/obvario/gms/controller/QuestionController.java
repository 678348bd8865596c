/*
 * Serves the question pages and two JSON actions under the /jsp path. Each handler first builds a
 * comma-separated log string from its inputs and the client IP, then checks them with
 * ParameterCheck.verifyParameter. Page handlers answer a failed check or any exception with the
 * 404 JSP view; otherwise they return what QuestionService produces. The JSON handlers instead
 * answer with a map holding success=false and an ERROR code. They also recompute the sign with
 * SignUtil and check the timestamp for expiry before calling the service.
 */
package com.obvario.gms.controller;

import com.obvario.gms.bean.QuestionTypeParam;
import com.obvario.gms.constant.ERROR;
import com.obvario.gms.service.QuestionService;
import com.obvario.gms.utils.CommonTools;
import com.obvario.gms.utils.JsonUtil;
import com.obvario.gms.utils.ParameterCheck;
import com.obvario.gms.utils.SignUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/jsp")
public class QuestionController {
	
	/**
	 * Every rejection path writes one error line, prefixed with the handler or route name,
	 * followed by the full log string.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Resource
	private QuestionService questionService;
	
	/**
	 * Entry page for a player with a role. All nine identity parameters are required and use
	 * lowercase request names, unlike the camelCase names of the other handlers. After the check,
	 * it hands off to QuestionService.dynamicRouting with the fixed route name "index".
	 */
	@RequestMapping(value = "/index")
	public ModelAndView index(HttpServletRequest request,
			                  @RequestParam("gameid") Integer gameId,
			                  @RequestParam("userid") String userId, 
			                  @RequestParam("serverid") Integer serverId,
			                  @RequestParam("rolename") String roleName,
			                  @RequestParam("roleid") Long roleId,
			                  @RequestParam("channelid") String channelId,
			                  @RequestParam("vipgrade") Integer vipGrade,
			                  @RequestParam("timestamp") Long timeStamp,
			                  @RequestParam("sign") String sign){
		// Created before the try so the catch block has a view to point at the 404 page. On
		// success it is replaced by the service's result.
		ModelAndView mv = new ModelAndView();
		// Here the client address is used only in the log string.
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameid=").append(gameId).append(",");
		logstr.append("userid=").append(userId).append(",");
		logstr.append("serverid=").append(serverId).append(",");
		logstr.append("rolename=").append(roleName).append(",");
		logstr.append("roleid=").append(roleId).append(",");
		logstr.append("channelid=").append(channelId).append(",");
		logstr.append("vipgrade=").append(vipGrade).append(",");
		logstr.append("timestamp=").append(timeStamp).append(",");
		// The sign value itself is written into every error line built from this string.
		logstr.append("sign=").append(sign).append(",");
		logstr.append("ip=").append(ip);
		
		try {
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                    serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);
			// verifyParameter reports failure through its "key" entry and names the offending
			// field in "paramName", which is logged. The request stops here with the 404 view,
			// before the service is reached.
			if(result.get("key").equals(false)){
	    		mv.setViewName("/WEB-INF/html/404.jsp");
	    		logger.error("index " + result.get("paramName") + ":param " + logstr);
	    		return mv;
			}
			
			mv = questionService.dynamicRouting(request, gameId, userId, serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign,
					"index", logstr);
			
			return mv;
			
		} catch(Exception e) {
			// Any exception, whether from the check or from inside the service, ends in the 404
			// view.
			mv.setViewName("/WEB-INF/html/404.jsp");
			logger.error("index exception:param " + logstr + ",e=", e);
			return mv;
		}
	}

	// 无登录、匿名用户
	@RequestMapping(value = "anonymousIndex")
	public ModelAndView anonymousIndex(HttpServletRequest request,
									   @RequestParam("gameid") Integer gameId,
									   @RequestParam("userid") String userId,
									   @RequestParam("channelid") String channelId,
									   @RequestParam("timestamp") Long timeStamp,
									   @RequestParam("sign") String sign,
									   @RequestParam(value = "locale", required = false) String locale){
		// Same flow as index, but without server or role data.
		ModelAndView mv = new ModelAndView();
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logStr = new StringBuilder();
		logStr.append("gameId=").append(gameId).append(",");
		logStr.append("userId=").append(userId).append(",");
		logStr.append("channelId=").append(channelId).append(",");
		logStr.append("timeStamp=").append(timeStamp).append(",");
		logStr.append("sign=").append(sign).append(",");
		logStr.append("locale=").append(locale).append(",");
		logStr.append("ip=").append(ip);

		try {
			// Passes null for server, role name, role id and VIP grade, so only game, user,
			// channel, timestamp and sign are checked.
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
					null, null, null, channelId, null, timeStamp, sign);
			if (result.get("key").equals(false)) {
				mv.setViewName("/WEB-INF/html/404.jsp");
				logger.error("anonymousIndex " + result.get("paramName") + ":param " + logStr);
				return mv;
			}

			// Reaches the service with the fixed route name "anonymousIndex"; the four role fields
			// stay null here as well.
			mv = questionService.dynamicRouting(request, gameId, userId, null, null,
					null, channelId, null, timeStamp, sign, "anonymousIndex", logStr);

			return mv;

		} catch (Exception e) {
			mv.setViewName("/WEB-INF/html/404.jsp");
			logger.error("anonymousIndex exception:param " + logStr + ",e=", e);
			return mv;
		}
	}
	
	/**
	 * Generic navigation endpoint where the caller names the route. The route is passed to
	 * QuestionService.dynamicRouting and also prefixes each log line, so index and anonymousIndex
	 * are fixed-route forms of the same call. Server, role name, role id and VIP grade may be
	 * absent; they then reach the check and the service as null.
	 */
	@RequestMapping("dynamicRouting")
	public ModelAndView dynamicRouting(HttpServletRequest request,
			                           @RequestParam("gameId") Integer gameId,
                                       @RequestParam("userId") String userId,
                                       @RequestParam(value = "serverId", required = false) Integer serverId,
                                       @RequestParam(value = "roleName", required = false) String roleName,
                                       @RequestParam(value = "roleId", required = false) Long roleId,
                                       @RequestParam("channelId") String channelId,
                                       @RequestParam(value = "vipGrade", required = false) Integer vipGrade,
                                       @RequestParam("timeStamp") Long timeStamp,
                                       @RequestParam("sign") String sign,
                                       @RequestParam("route") String route) {
		ModelAndView mv = new ModelAndView();
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameId=").append(gameId).append(",");
		logstr.append("userId=").append(userId).append(",");
		logstr.append("serverId=").append(serverId).append(",");
		logstr.append("roleName=").append(roleName).append(",");
		logstr.append("roleId=").append(roleId).append(",");
		logstr.append("channelId=").append(channelId).append(",");
		logstr.append("vipGrade=").append(vipGrade).append(",");
		logstr.append("timeStamp=").append(timeStamp).append(",");
		logstr.append("sign=").append(sign).append(",");
		logstr.append("route=").append(route).append(",");
		logstr.append("ip=").append(ip);
		
		// The check uses the same nine fields as index, and route takes no part in it.
		try {
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                    serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);
			if(result.get("key").equals(false)){
	    		mv.setViewName("/WEB-INF/html/404.jsp");
	    		logger.error(route + result.get("paramName") + ":param " + logstr);
	    		return mv;
			}
			
			mv = questionService.dynamicRouting(request, gameId, userId, serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign,
					route, logstr);
			
			return mv;
			
		} catch(Exception e) {
			mv.setViewName("/WEB-INF/html/404.jsp");
			logger.error(route+  " exception:param " + logstr + ",e=", e);
			return mv;
		}
	}
	
	/**
	 * Question list page, with an optional page number.
	 */
	@RequestMapping(value = "/question")
	public ModelAndView toQuestion(HttpServletRequest request,
			                       @RequestParam("gameId") Integer gameId,
			                       @RequestParam("userId") String userId,
			                       @RequestParam("serverId") Integer serverId,
			                       @RequestParam("roleName") String roleName,
			                       @RequestParam("roleId") Long roleId,
			                       @RequestParam("channelId") String channelId,
			                       @RequestParam("vipGrade") Integer vipGrade,
			                       @RequestParam("timeStamp") Long timeStamp,
			                       @RequestParam("sign") String sign,
			                       @RequestParam(value = "pageNumber", required = false) Integer pageNumber){
		ModelAndView mv = new ModelAndView();
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameId=").append(gameId).append(",");
		logstr.append("userId=").append(userId).append(",");
		logstr.append("serverId=").append(serverId).append(",");
		logstr.append("roleName=").append(roleName).append(",");
		logstr.append("roleId=").append(roleId).append(",");
		logstr.append("channelId=").append(channelId).append(",");
		logstr.append("vipGrade=").append(vipGrade).append(",");
		logstr.append("timeStamp=").append(timeStamp).append(",");
		logstr.append("sign=").append(sign).append(",");
		logstr.append("pageNumber=").append(pageNumber).append(",");
		logstr.append("ip=").append(ip);
		
		try {
			
			// pageNumber is optional. When present, it must lie between 0 and 100 inclusive: 100
			// passes, while 101 or -1 go to the 404 view. This runs before verifyParameter, so a
			// bad page is reported even when other fields are also bad.
			if(pageNumber != null){
				if(pageNumber < 0 || pageNumber > 100){
					mv.setViewName("/WEB-INF/html/404.jsp");
		    		logger.error("toQuestion pageNumber invalid:param " + logstr);
		    		return mv;
				}
			}
			
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                    serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);
			if(result.get("key").equals(false)){
	    		mv.setViewName("/WEB-INF/html/404.jsp");
	    		logger.error("toQuestion " + result.get("paramName") + ":param " + logstr);
	    		return mv;
			}
			
			// A missing pageNumber reaches the service as null.
			mv = questionService.toQuestion(request, gameId, userId, serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign, 
					pageNumber, logstr);
			
			return mv;
			
		} catch(Exception e) {
			mv.setViewName("/WEB-INF/html/404.jsp");
			logger.error("question exception:param " + logstr + ",e=", e);
			return mv;
		}
	}
	

	/**
	 * Returns a view name string rather than a ModelAndView, so every failure path returns the 404
	 * JSP path directly.
	 */
	@RequestMapping(value = "/detail")
	public String toDetail(HttpServletRequest request,
			               @RequestParam("gameId") Integer gameId,
                           @RequestParam("userId") String userId,
                           @RequestParam("serverId") Integer serverId,
                           @RequestParam("roleName") String roleName,
                           @RequestParam("roleId") Long roleId,
                           @RequestParam("channelId") String channelId,
                           @RequestParam("vipGrade") Integer vipGrade,
                           @RequestParam("timeStamp") Long timeStamp,
                           @RequestParam("sign") String sign,
                           @RequestParam("questionId") Long questionId){
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameId=").append(gameId).append(",");
		logstr.append("userId=").append(userId).append(",");
		logstr.append("serverId=").append(serverId).append(",");
		logstr.append("roleName=").append(roleName).append(",");
		logstr.append("roleId=").append(roleId).append(",");
		logstr.append("channelId=").append(channelId).append(",");
		logstr.append("vipGrade=").append(vipGrade).append(",");
		logstr.append("timeStamp=").append(timeStamp).append(",");
		logstr.append("sign=").append(sign).append(",");
		logstr.append("questionid=").append(questionId).append(",");
		logstr.append("ip=").append(ip);
		
		try {
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                    serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);
			if(result.get("key").equals(false)){
	    		logger.error("toDetail " + result.get("paramName") + ":param " + logstr);
	    		return "/WEB-INF/html/404.jsp";
			}
			
			// The question id is checked only after the common fields pass, so a bad identity is
			// reported before a bad id.
			if(!ParameterCheck.isValidId(questionId)){
	    		logger.error("toDetail questionId inValid:param " + logstr);
	    		return "/WEB-INF/html/404.jsp";
			}
			
			return questionService.toDetail(request, gameId, userId, serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign,
					questionId, logstr);
			
		} catch(Exception e) {
			logger.error("detail exception:param " + logstr + ",e=", e);
			return "/WEB-INF/html/404.jsp";
		}
	}
	
	/**
	 * 问题提交
	 */
	@RequestMapping("/addNewQuestion")
	@ResponseBody
	public Object billQuestion(HttpServletRequest request,
			@RequestParam("roleName") String roleName, 
			@RequestParam("roleId") Long roleId, 
			@RequestParam("questionTime") String questionTime, 
			@RequestParam(value = "chargeAmount", required = false, defaultValue = "0") float chargeAmount,
			@RequestParam("describe") String describe,
			@RequestParam("phoneNumber") String phoneNumber,
			@RequestParam("serverId") Integer serverId,
			@RequestParam("questionType") Integer questionType,
			@RequestParam("gameId") Integer gameId,
			@RequestParam("userId") String userId,
			@RequestParam("vipGrade") Integer vipGrade,
			@RequestParam("timeStamp") Long timeStamp,
			@RequestParam("channelId") String channelId,
			@RequestParam("sign") String sign,
			@RequestParam("platform") Integer platform,
			@RequestParam(value = "detailData", required = false) String detailData,
			@RequestParam("fileField") MultipartFile[] files){
		// On success QuestionService.addNewQuestion fills this map itself. Each rejection puts
		// success=false and an ERROR code under "reason".
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		String ip = CommonTools.getRemoteIp(request);
		// The charge is scaled by 100 in decimal, from the float's shortest decimal form, and
		// truncated toward zero, so digits past the second decimal are dropped: 12.345 gives 1234,
		// and 1.05 gives 105. If the parameter is absent, the default "0" gives 0. The log records
		// the raw float, not this value.
		Long amount = new BigDecimal(Float.toString(chargeAmount)).movePointRight(2).longValue();
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameId=").append(gameId).append(",");
		logstr.append("userId=").append(userId).append(",");
		logstr.append("serverId=").append(serverId).append(",");
		logstr.append("roleName=").append(roleName).append(",");
		logstr.append("roleId=").append(roleId).append(",");
		logstr.append("chargeAmount=").append(chargeAmount).append(",");
		logstr.append("channelId=").append(channelId).append(",");
		logstr.append("vipGrade=").append(vipGrade).append(",");
		logstr.append("timestamp=").append(timeStamp).append(",");
		logstr.append("sign=").append(sign).append(",");
		logstr.append("question_time=").append(questionTime).append(",");
		logstr.append("describe=").append(describe).append(",");
		logstr.append("question_type=").append(questionType).append(",");
		logstr.append("phone_number=").append(phoneNumber).append(",");
		logstr.append("detailData=").append(detailData).append(",");
		logstr.append("ip=").append(ip).append(",");
		logstr.append("files number=").append(files.length);
		
		// Unlike the other handlers, this check sits outside any try, so an exception thrown here
		// leaves the handler instead of becoming a JSON error.
		Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);

		// Line feeds in describe are escaped after the log string was built. The log therefore
		// keeps the raw text, while isValidDescribe and the service see the escaped form.
		describe = CommonTools.escapeJsonLinefeed(describe);
		
		if(result.get("key").equals(false)){
			logger.error("addNewQuestion "+result.get("paramName")+ ":param "  +logstr);
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
			return jsonMap;
		}
		
		// 无 detailData 时校验各字段
		if (StringUtils.isEmpty(detailData)) {

			// These checks run only when detailData is null or empty; when detailData is present,
			// none of type, platform, amount, describe or time is checked here. Their order
			// decides the reported code: type or platform first, then amount, describe, time.
			if (!ParameterCheck.isValidType(questionType) || !ParameterCheck.isValidPlatform(platform)) {
				logger.error("addNewQuestion parameter invalid:param "  + logstr);
				jsonMap.put("success", false);
				jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
				return jsonMap;
			}
			// Checks the hundredths value computed above, for example 1234 for an input of 12.345,
			// not the raw float.
			if (!ParameterCheck.isValidMount(amount)) {
				logger.error("addNewQuestion parameter describe invalid:param "  + logstr);
				jsonMap.put("success", false);
				jsonMap.put("reason", ERROR.QUESTION_AMOUNT_INVALID.getErrcode());
				return jsonMap;
			}
			if (!ParameterCheck.isValidDescribe(describe)) {
				logger.error("addNewQuestion parameter describe invalid:param "  + logstr);
				jsonMap.put("success", false);
				jsonMap.put("reason", ERROR.QUESTION_DESCRIBE_INVALID.getErrcode());
				return jsonMap;
			}
			if (!ParameterCheck.isValidTime(questionTime)) {
				logger.error("addNewQuestion parameter questionTime invalid:param "  + logstr);
				jsonMap.put("success", false);
				jsonMap.put("reason", ERROR.QUESTION_TIME_INVALID.getErrcode());
				return jsonMap;
			}

		}

		// 手机号验证：有 detailData 时手机号可为空
		boolean inValidPhone = true;
		// Without detailData, the phone must pass isValidCellphone. With detailData, an empty
		// phone is also accepted, but a non-empty one must still be valid. For example, phone ""
		// passes with detailData "{}", yet fails with QUESTION_CELLPHONE_INVALID when detailData
		// is absent.
		if (StringUtils.isEmpty(detailData)) {
			if (ParameterCheck.isValidCellphone(phoneNumber)) {
				inValidPhone = false;
			}
		} else {
			if ((StringUtils.isNotEmpty(phoneNumber) && ParameterCheck.isValidCellphone(phoneNumber) )|| StringUtils.isEmpty(phoneNumber)) {
				inValidPhone = false;
			}
		}
		if (inValidPhone) {
			logger.error("addNewQuestion parameter cellphone invalid:param "  + logstr);
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.QUESTION_CELLPHONE_INVALID.getErrcode());
			return jsonMap;
		}
		
		// When detailData is empty or exactly "{}", the freshly constructed object is what reaches
		// the service.
		QuestionTypeParam typeParam = new QuestionTypeParam();
		if (!StringUtils.isEmpty(detailData) && !"{}".equals(detailData)) {
			// 参数反序列化
			try {
				typeParam = JsonUtil.TransToObject(detailData, QuestionTypeParam.class);
			} catch (IOException e) {
				logger.error("addNewQuestion exception,param " + logstr, e);
				jsonMap.put("success", false);
				jsonMap.put("reason", ERROR.PROGRAM_ERROR.getErrcode());
				return jsonMap;
			}
		}
		
		// Expiry is computed first but reported second, so a request that is both mis-signed and
		// expired gets SIGN_INVALID. The sign input is gameId, userId, serverId, roleId, roleName,
		// channelId, vipGrade and timeStamp in that order, with roleId before roleName, unlike the
		// verifyParameter call. The comparison ignores letter case.
		boolean expired = ParameterCheck.isExpired(timeStamp);
		String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade,timeStamp);
		if (!mySign.equalsIgnoreCase(sign)) {
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.SIGN_INVALID.getErrcode());
			logger.error("addNewQuestion sign is error:mySign=" + mySign + ", param "  + logstr);
			return jsonMap;
		}
		if (expired) {
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.AUTH_INVALID.getErrcode());
			logger.error("addNewQuestion sign expired is time out:mySign=" + mySign + ", param "  + logstr);
			return jsonMap;
		}
		
		// 检查图片后缀
		if (!ParameterCheck.isValidImageSuffix(files)) {
			logger.error("addNewQuestion parameter image suffix invalid:param "  + logstr);
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.IMAGE_SUFFIX_ERROR.getErrcode());
			return jsonMap;
		}
		try {
			// Passes amount in hundredths, not the raw float, along with the parsed typeParam.
			questionService.addNewQuestion(request, roleName, roleId, 
					amount, questionTime, describe, phoneNumber, serverId,
					platform, questionType, gameId, userId, vipGrade, files, jsonMap,typeParam);
			logger.info("addNewQuestion add success.parameter " + logstr);
		} catch (Exception e) {
			logger.error("addNewQuestion exception,mySign=" + mySign + ", param " + logstr, e);
			// A failure inside the service overwrites success and reason, but any other entries
			// the service had already put into the map stay in the response.
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.PROGRAM_ERROR.getErrcode());
			return jsonMap;
		}

		return jsonMap;
	}
	
	/**
	 * JSON action that, after the same identity, id, sign and expiry checks as addNewQuestion,
	 * hands the game, user and question id to QuestionService.deleteQuestionImage. Unlike
	 * addNewQuestion, all of its steps sit inside one try.
	 */
	@RequestMapping("/deleteQuestionImage")
	@ResponseBody
	public Object deleteQuestionImage(HttpServletRequest request,
							          @RequestParam("gameId") Integer gameId,
                                      @RequestParam("userId") String userId,
                                      @RequestParam("serverId") Integer serverId,
                                      @RequestParam("roleName") String roleName,
                                      @RequestParam("roleId") Long roleId,
                                      @RequestParam("channelId") String channelId,
                                      @RequestParam("vipGrade") Integer vipGrade,
                                      @RequestParam("timeStamp") Long timeStamp,
                                      @RequestParam("sign") String sign,
                                      @RequestParam("questionId") Long questionId){
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		String ip = CommonTools.getRemoteIp(request);
		StringBuilder logstr = new StringBuilder();
		logstr.append("gameId=").append(gameId).append(",");
		logstr.append("userId=").append(userId).append(",");
		logstr.append("serverId=").append(serverId).append(",");
		logstr.append("roleName=").append(roleName).append(",");
		logstr.append("roleId=").append(roleId).append(",");
		logstr.append("channelId=").append(channelId).append(",");
		logstr.append("vipGrade=").append(vipGrade).append(",");
		logstr.append("timeStamp=").append(timeStamp).append(",");
		logstr.append("sign=").append(sign).append(",");
		logstr.append("questionid=").append(questionId).append(",");
		logstr.append("ip=").append(ip);
		
		try {
			
			Map<String, Object> result = ParameterCheck.verifyParameter(gameId, userId,
                    serverId, roleName, roleId, channelId, vipGrade, timeStamp, sign);
			if(result.get("key").equals(false)){
	    		logger.error("deleteQuestionImage " + result.get("paramName") + ":param " + logstr);
	    		jsonMap.put("success", false);
	    		jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
	    		return jsonMap;
			}
			
			// Checked after verifyParameter but before the sign, so an invalid id paired with a
			// wrong sign is reported as PARAMETER_INVALID.
			if(!ParameterCheck.isValidId(questionId)){
	    		logger.error("deleteQuestionImage questionId inValid:param " + logstr);
	    		jsonMap.put("success", false);
	    		jsonMap.put("reason", ERROR.PARAMETER_INVALID.getErrcode());
	    		return jsonMap;
			}
			
			// Same order as addNewQuestion: a mismatched sign is reported before expiry, and the
			// sign covers the same eight fields.
			boolean expired = ParameterCheck.isExpired(timeStamp);
        	String mySign = SignUtil.getSign(gameId, userId, serverId, roleId, roleName, channelId, vipGrade,timeStamp);
    		if (!mySign.equalsIgnoreCase(sign)) {
    			jsonMap.put("success", false);
    			jsonMap.put("reason", ERROR.SIGN_INVALID.getErrcode());
    			logger.error("deleteQuestionImage sign is error:mySign=" + mySign + ", param " + logstr);
    			return jsonMap;
    		}
    		if (expired) {
    			jsonMap.put("success", false);
    			jsonMap.put("reason", ERROR.AUTH_INVALID.getErrcode());
    			logger.error("deleteQuestionImage sign expired is time out:mySign=" + mySign + ", param " + logstr);
    			return jsonMap;
    		}
    		
    		// The service's returned map replaces the local one and becomes the whole response.
    		// Server, role name, role id and VIP grade serve only the checks and the sign; they
    		// are not passed on.
    		jsonMap = questionService.deleteQuestionImage(gameId, userId, questionId, logstr);
			
		} catch(Exception e) {
			// Any exception, including one from computing the sign, yields PROGRAM_ERROR rather
			// than a parameter or sign code.
			logger.error("deleteQuestionImage exception:param " + logstr + ",e=", e);
			jsonMap.put("success", false);
			jsonMap.put("reason", ERROR.PROGRAM_ERROR.getErrcode());
		}
		return jsonMap;
	}

}
