/*
 * Builds a fresh map from each ResultCode ordinal to a message string produced by ResultDecoder.
 * The private constructor throws, so the class is reached only through its static method.
 */
package app.result;

import java.util.HashMap;
import java.util.Map;

public class ResultMessages {//返回消息管理
	
	private ResultMessages() {
	    throw new IllegalAccessError("Utility class");
	}

	public static  Map<Integer, String> messages(){
		ResultDecoder rd=new ResultDecoder();
		Map<Integer,String> messageList=new HashMap<Integer,String>();
		// Keys come from getCode, so reordering ResultCode changes which number each message is
		// filed under.
		messageList.put(ResultCode.SUCCESS.getCode(), rd.decode("5rOo5YaM5oiQ5Yqf"));
		messageList.put(ResultCode.NOTFIND.getCode(), rd.decode("5pyq5Y+R546w5bqP5YiX5Y+3"));
		messageList.put(ResultCode.TIMEOUT.getCode(), rd.decode("6K+V55So5pyf5bey57uT5p2f"));
		
		messageList.put(ResultCode.MATCH.getCode(), rd.decode("57O757uf5pyq5rOo5YaM"));
		messageList.put(ResultCode.EXCETPION.getCode(), rd.decode("5peg5pWI55qE5bqP5YiX5Y+3"));
		messageList.put(ResultCode.TIMEEXCEPTION.getCode(), rd.decode("57O757uf5pe25pWI5byC5bi4"));
		return messageList;
	}
}
