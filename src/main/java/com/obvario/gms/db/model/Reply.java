package com.obvario.gms.db.model;

import lombok.Data;

@Data
public class Reply {
    private Long replyId;               //回复id
    private Long questionId;            //问题id -- 关联 question
    private Integer handleType;         //处理类型
    private String handleUsername;      //回复人
    private String handleUserIp;        //回复请求的ip地址
    private String content;             //回复内容
    private String handleTime;             //回复时间
    private String appendPic1;          //附加图片1
    private String appendPic2;          //附加图片2
    private String appendPic3;          //附加图片3



    private Integer serverId;//玩家数据
    private Long roleId;
    private String roleName;
}
