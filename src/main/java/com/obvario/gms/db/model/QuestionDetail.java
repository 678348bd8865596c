package com.obvario.gms.db.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of a question type's own data, stored as a key and value beside the question.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionDetail {
    private Long id;
    private Long questionId;
    private String detailKey;
    private String detailValue;
}
