/*
 * Maps the numeric question-type codes 1 to 12 to their display labels, and offers a static lookup
 * from code to label that scans the constants in declaration order.
 */
package com.obvario.gms.constant;

public enum TypeMapping {

    ONE("充值问题", 1),TWO("游戏内数据问题", 2),THREE("道具使用问题", 3),FOUR("被盗找回", 4),
     FIVE("BUG", 5),SIX("建议", 6),SEVEN("活动问题", 7),EIGHT("公会问题", 8),
     NINE("违规举报", 9),TEN("遗忘服务器", 10),ELEVEN("卡机掉线", 11),ACCOUNT_QUESTION("账号问题", 12);

    // 成员变量  
    private String typeName;  
    private int index;  
	    // 构造方法  
	    private TypeMapping(String typeName, int index) {  
	        this.typeName = typeName;  
	        this.index = index;  
	    }  
	    /**
	     * Scans values() and returns the label of the first constant whose index matches. For
	     * example, 12 gives the label of ACCOUNT_QUESTION, while 0 or 13 match nothing and return
	     * null, so callers must handle null.
	     */
	    public static String getTypeName(int index) {  
	        for (TypeMapping t:TypeMapping.values()) {  
	            if(t.getIndex()==index){  
	                return t.typeName;  
	            }  
	        }  
	        return null;  
	    }  
	    // get set 方法  
	    public String getTypeName() {  
	        return typeName;  
	    }  
	    public void setTypeName(String typeName) {  
	        this.typeName = typeName;  
	    }  
	    public int getIndex() {  
	        return index;  
	    }  
	    public void setIndex(int index) {  
	        this.index = index;  
	    }  
    
}
