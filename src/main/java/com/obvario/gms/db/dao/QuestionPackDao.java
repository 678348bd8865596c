/*
 * MyBatis mapper for question detail rows: one call inserts a whole list, and the other reads them
 * back by question id.
 */
package com.obvario.gms.db.dao;

import com.obvario.gms.db.model.QuestionDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface QuestionPackDao {
    int batchInsertQuestionDetail(List<QuestionDetail> list);
    List<QuestionDetail> selectDetailsByQuestionId(@Param("questionId") Long questionId);
}
