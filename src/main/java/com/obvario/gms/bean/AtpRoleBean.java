package com.obvario.gms.bean;

import lombok.Data;

/**
 * One role of a player as the ATP role service answers it; the fields it sends beyond these are
 * ignored when the answer is read.
 */
@Data
public class AtpRoleBean {

    private Long serverId;
    private String serverName;

}
