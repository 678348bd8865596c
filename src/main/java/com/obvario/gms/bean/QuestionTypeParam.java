package com.obvario.gms.bean;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.obvario.gms.db.model.QuestionDetail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The detailData of a question: one flat JSON object of the question type's own fields, kept in
 * the order they were sent.
 */
public class QuestionTypeParam {

    private final Map<String, String> details = new LinkedHashMap<>();

    @JsonAnySetter
    public void setDetail(String key, String value) {
        details.put(key, value);
    }

    /**
     * Every field becomes one QuestionDetail of the given question.
     */
    public List<QuestionDetail> getDetailList(long questionId, Logger logger) {
        List<QuestionDetail> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : details.entrySet()) {
            list.add(new QuestionDetail(null, questionId, entry.getKey(), entry.getValue()));
        }
        logger.info("getDetailList:questionId=" + questionId + ",details=" + details);
        return list;
    }
}
