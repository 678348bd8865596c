/*
 * Lombok data holder pairing a numeric serverid with a servername, with no-arg and all-field
 * constructors.
 */
package com.obvario.gms.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GameServerInfo {

    private int serverid;
    private String servername;

}
