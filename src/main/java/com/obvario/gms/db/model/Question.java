/*
 * Holds one question record: the asker's game, server, role and charge details, a description with
 * up to three picture fields, and its handling state. Lombok's @Data supplies accessors, equals,
 * hashCode and toString, while the class adds a full constructor and hand-written qDescribe
 * accessors.
 */
package com.obvario.gms.db.model;

import java.util.Date;

import lombok.Data;

@Data
public class Question {

    private Long questionId;

    private Integer questionType;

    private Integer gameId;

    private Integer serverId;

    private String openId;

    private String channel;

    private Long roleId;

    private String roleName;

    private Integer vipGrade;

    private Long chargeAmount;

    private String chargeTime;

    private String customerIp;

    private Integer handleState;

    private Integer isCompleted;

    private String createTime;

    private String qDescribe;

    private String picture1;

    private String picture2;

    private String picture3;

    private String phoneNumber;

    /**
     * The only Date here; createTime and chargeTime are kept as strings.
     */
    private Date handleTime;

    private String handleUsername;

    private String handleUserIp;

    private String reserveVarchar;

    private Integer platform;

    /**
     * Primitive, so it defaults to 0 and is never null, unlike the boxed chargeAmount.
     */
    private long amount;

    private String remark;

    // 是否隐藏图片
    private Integer hideImage;

    public Question() {

    }

    /**
     * Sets every field except handleTime, handleUsername, handleUserIp, reserveVarchar, amount,
     * remark and hideImage, which keep null or 0; the last argument goes to platform.
     */
    public Question(Long questionId, Integer questionType, Integer gameId,
                    Integer serverId, String openId, String channel, Long roleId,
                    String roleName, Integer vipGrade, Long chargeAmount, String chargeTime,
                    String customerIp, Integer handleState, Integer isCompleted, String createTime,
                    String qDescribe, String picture1, String picture2, String picture3, String phoneNumber,
                    Integer paltform) {
        this.questionId = questionId;
        this.questionType = questionType;
        this.gameId = gameId;
        this.serverId = serverId;
        this.openId = openId;
        this.channel = channel;
        this.roleId = roleId;
        this.roleName = roleName;
        this.vipGrade = vipGrade;
        this.chargeAmount = chargeAmount;
        this.chargeTime = chargeTime;
        this.customerIp = customerIp;
        this.handleState = handleState;
        this.isCompleted = isCompleted;
        this.createTime = createTime;
        this.qDescribe = qDescribe;
        this.picture1 = picture1;
        this.picture2 = picture2;
        this.picture3 = picture3;
        this.phoneNumber = phoneNumber;
        this.platform = paltform;
    }

    /**
     * The lowercase q after get makes JavaBeans introspection name the property qDescribe.
     */
    public String getqDescribe() {
        return qDescribe;
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public Question setqDescribe(String qDescribe) {
        this.qDescribe = qDescribe;
        return this;
    }
}
