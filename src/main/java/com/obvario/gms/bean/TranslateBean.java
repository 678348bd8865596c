/*
 * Lombok data holder pairing a Long questionId with its sourceText, with no-arg and all-field
 * constructors.
 */
package com.obvario.gms.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TranslateBean {

    private Long questionId;
    private String sourceText;

}
