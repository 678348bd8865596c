/*
 * MyBatis mapper for questions. Each @Param name is the placeholder the mapped SQL refers to, so
 * renaming one also means changing that SQL. The list queries filter by openid and channel,
 * optionally by gameid, and take an offset.
 */
package com.obvario.gms.db.dao;

import com.obvario.gms.db.model.Question;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface QuestionDao {
    List<Question> selectByOpenIdChannel(@Param("openid") String openid, @Param("channel") String channel, @Param("offset") Integer offset);
    List<Question> selectByOpenIdChannelGameId(@Param("openid") String openid, @Param("channel") String channel, @Param("gameid") Integer gameid, @Param("offset") Integer offset);
    /**
     * Takes the same filters as selectByOpenIdChannelGameId but no offset, so it counts across all
     * pages.
     */
    int selectQuestionTotalNumber(@Param("openid") String openid, @Param("channel") String channel, @Param("gameid") Integer gameid);
    List<Question> selectAllByOpenIdChannel(@Param("openid") String openid, @Param("channel") String channel);
    /**
     * Receives the whole Question, so the SQL refers to its properties by name.
     */
    int addNewQuestion(Question question);
    int updateQuestionAppendStatus(@Param("questionId") Long questionId);
    int modifyImageurl(@Param("questionId") Long questionId, @Param("picture1") String picture1, @Param("picture2") String picture2, @Param("picture3") String picture3);
    int judgeQuestionOverdue(@Param("handleTime") Date handleTime);
    Question selectQuestionDetails(@Param("questionId") Long questionId);
    int hideImageByQuestionId(@Param("questionId") Long questionId);

}
