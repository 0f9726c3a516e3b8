/*
 * Enumerates result states whose numeric code is each constant's declaration position, 0 to 5.
 */
package app.result;

public enum ResultCode {//1to1 to ResultMessages**状态码***********************************/	
	SUCCESS,
	NOTFIND,
	TIMEOUT,
	MATCH,
	EXCETPION,
	TIMEEXCEPTION;
	
	
	public Integer getCode() {
		return this.ordinal();
	}
}
