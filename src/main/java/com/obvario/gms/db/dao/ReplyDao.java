/*
 * MyBatis mapper for replies. The SQL must use the @Param names as written, so selectReplyDetails
 * binds question_id while changeReplyRead binds questionId.
 */
package com.obvario.gms.db.dao;

import com.obvario.gms.db.model.Reply;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ReplyDao {
    List<Reply> selectReplyDetails(@Param("question_id") Long questionId);
    Reply selectByReplyId(@Param("replyId") Long replyId);
    int addNewReply(Reply reply);
    int appendImageUrl(Reply reply);
    int deleteReply(@Param("replyId") Long replyId);
    int selectHandleStateByReplyId(@Param("replyId") Long replyId);
    int updateReplyContent(@Param("replyId") Long replyId, @Param("content") String content);

    int changeReplyRead(@Param("questionId")Long questionId);
}
