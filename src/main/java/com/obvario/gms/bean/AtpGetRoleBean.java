/*
 * Lombok data holder pairing a retcode with AtpRoleBean values keyed by string.
 */
package com.obvario.gms.bean;

import java.util.Map;

import lombok.Data;

@Data
public class AtpGetRoleBean {

    private Integer retcode;
    private Map<String,AtpRoleBean> rewardUserInfoMap;

}
