/*
 * Builds HQL/SQL query text from JSON descriptions sent by a page. parseWhere2Wrapper turns a JSON
 * array of conditions into a where clause with ? placeholders and an ordered list of bound values.
 * It can merge in a fixed condition whose #[name] tokens replaceRequestParams fills from the
 * current request, taken from CurrentInfo.getRequest(). The group and statistics builders produce
 * select ... from ... statements and get their where part from rewriteWhereStr; other helpers
 * rewrite order-by text, reformat date strings and render request data as hidden inputs. The only
 * shared state is the operator whitelist and connector pattern, set up once when the class loads.
 */
package com.bellerex.core.ct;

import com.bellerex.util.core.AggregateFunType;
import com.bellerex.util.core.StatisticsInfo;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.CurrentInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.util.HtmlUtils;

public final class CTProcesser {




	@Autowired
	HttpServletRequest requests;
	
	/**
	 * Every member is static; the constructor throws, so no instance can be made, even through
	 * reflection.
	 */
	private CTProcesser(){
		throw new IllegalAccessError("Utility class");
	}
	
	
	
	/**
	 * Whitelist of comparison operators accepted as searchBy in parseWhere2Wrapper; any other
	 * value fails its assertion.
	 */
	private static Set<String> searchBys = new HashSet<String>();
	
	static{
		searchBys.addAll(Arrays.asList("like","not like","=","!=",">",">=","<","<="));
	}
	
	/**
	 * Matches text made only of parentheses, whitespace and the words and/or/not in any case,
	 * repeated. It guards cLink and searchLink, which are appended to the statement verbatim.
	 */
	private static Pattern links = Pattern.compile("(?i)([()\\s]|and|or|not)*");
	
	/**
	 * 将形如  #[id] 的统配到表达式中替换成对应的请求参数值
	 * values不为null时替换成? 并将请求参数值按?的位置加入values 防止sql注入
	 * @return
	 */
	private static String replaceRequestParams(String reqStr, List<Object> values){
		// A token is '#', '[', an optional second '#', word characters and ']', so #[id] gives key
		// "id" and #[#id] gives key "#id".
		Pattern pat = Pattern.compile("(#{1}\\[{1}#?\\w+\\]{1})");
		Matcher mat = pat.matcher(reqStr.trim());
		String res = reqStr;
		while(mat.find()){
			String tmp = mat.group();
			String key = tmp.substring(tmp.indexOf('[')+1,tmp.lastIndexOf(']'));
			// A missing parameter becomes an empty string rather than null.
			String val = CurrentInfo.getRequest().getParameter(key);
			if(values == null){
				res = res.replace(tmp, val==null?"":val);
			}else{
				// The value's slot is the number of ? characters before the token in the already
				// rewritten text. With newWhere "a = #[x] and b = #[y]" and values [v1], x goes to
				// index 0 and y to index 1, giving [x, y, v1]. This matches "where ( a = ? and b =
				// ? ) and ( c = ? )".
				int at = res.indexOf(tmp);
				values.add(res.substring(0, at).replaceAll("[^?]", "").length(), val==null?"":val);
				res = res.substring(0, at)+"?"+res.substring(at+tmp.length());
			}
		}
		return res.trim();
	}
	
	public static String generateRequestHtml(){
	    StringBuilder html  = new StringBuilder();
	    HttpServletRequest request = CurrentInfo.getRequest();

	    Map<String,Object> values = new HashMap<>();
	    //1. 收集请求参数
	    List<String> names= Collections.list(request.getParameterNames());
	    for (String name : names) {
            // Dotted parameter names are skipped; attributes are put afterwards, so an attribute
            // overwrites a parameter of the same name.
            if(name.contains(".")){continue;}
            values.put(name, request.getParameter(name));
        }

	    //2.收集请求属性
	    List<String> enames= Collections.list(request.getAttributeNames());
	    for (String name : enames) {
	        if(name.contains(".")||name.startsWith("_")||name.startsWith("#")){continue;}
            values.put(name, request.getAttribute(name));
        }

	    //3.  生成html代码
	    for(Map.Entry<String, Object> e:values.entrySet()){
	        // Key and value are HTML-escaped; a null value renders as "null". Input order follows
	        // HashMap iteration.
	        html.append("<input id=\"").append(HtmlUtils.htmlEscape(e.getKey())).append("\" name=\"").append(HtmlUtils.htmlEscape(e.getKey())).append("\" value=\"")
	        .append(HtmlUtils.htmlEscape(String.valueOf(e.getValue()))).append("\" type=\"hidden\"/>");
	    }

	    return html.toString();
	}




	
	/**
	 * 重命名查询条件 主要为了替换 #[...] 
	 * @param whereJson
	 * @param newWhere
	 * @return
	 */
	public static String rewriteWhereStr(String whereJson, String newWhere){
		// The bound values are not returned separately; the result is whatever the wrapper's
		// getStatementByJoinStr yields.
		return parseWhere2Wrapper(whereJson, newWhere).getStatementByJoinStr();
	}
	
	
	/**
	 * 将查询封装对象转换成查询语句块
	 * @return
	 */
	public static WhereStatementWrapper parseWhere2Wrapper(String whereJson,String newWhere,Object... params){
		// Unescaped first so that HTML-escaped JSON, for example quotes sent as &quot;, still
		// parses.
		whereJson = HtmlUtils.htmlUnescape(whereJson);
		StringBuilder sql = new StringBuilder("");
		List<Object> values = new ArrayList<>();

		// Extra params sit at the front of values, before the values of the JSON conditions.
		if(params != null && params.length > 0){
			values.addAll(Arrays.asList(params));
		}

		if(!StringUtil.isEmpty(whereJson) && !"[]".equals(whereJson.trim())){
			String proDType = null,searchPro=null,searchBy=null,searchLink=null,searchVal=null;
	        int ivScope  = 0;
	        boolean isCaseSensitive=true; //默认区分大小写
	        boolean isConectorEl = false;
			try{

				JSONArray jArr = new JSONArray(whereJson);
				int len = jArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject o= jArr.getJSONObject(i);
					// An element with a non-empty cLink is a pure connector such as "or (" or ")".
					// It is appended as-is and flagged so the next condition adds no searchLink of
					// its own.
					String cLink = o.has("cLink")?o.getString("cLink"):"";
					if(StringUtil.isNotEmpty(cLink)){
		            	Assert.isTrue(links.matcher(cLink).matches(), "查询条件连接元素设置不正确");
		            	sql.append(" ").append(cLink).append(" ");
		            	isConectorEl = true;
		            	continue;
		            }
		            searchPro = o.getString("searchPro");
		            
		            proDType  = o.has("proDType")?o.getString("proDType"):null;
		            boolean isStringType = StringUtil.isEmpty(proDType)||"String".equals(proDType);
		            
		            searchBy = o.has("searchBy")?o.getString("searchBy"):"=";
		            searchVal = o.getString("searchVal");
		            searchLink = o.has("searchLink")?o.getString("searchLink"):"and"; //默认and
		            isCaseSensitive = o.has("isCaseSensitive")?o.getBoolean("isCaseSensitive"):true;
		            // The first element never gets a link word. For example, [a, cLink "or (", b,
		            // cLink ")"] yields roughly " a = ? or ( b = ? ) ".
		            if(i>0 && !isConectorEl){
		            	Assert.isTrue(links.matcher(searchLink).matches(), "查询条件关联词设置不正确");
		            	sql.append(searchLink);
		            }
		            
		            isConectorEl = false;
		            sql.append(" ");
		            // For a case-insensitive string condition the column is wrapped in lower( )
		            // and the value is lowercased to match.
		            if(isStringType && !isCaseSensitive) { sql.append("lower("); };
		            
		            isDigit(searchVal);
		            
		            ivScope = 0;
		            if(StringUtil.isEmpty(proDType) && ivScope!=0){ sql.append("cast("); };
		            // Keeps only letters, digits, '.', '_' and '$', so "name;x" becomes "namex".
		            sql.append(searchPro.replaceAll("[^A-Za-z0-9._$]", "")); //去除非法字符 防止sql注入
		            if(StringUtil.isEmpty(proDType) && ivScope!=0 ){ sql.append(" as string)"); };
		            if(isStringType && !isCaseSensitive) { 
		            	sql.append(")");
		            	searchVal = searchVal.toLowerCase();
		            };
		            
		            Assert.isTrue(searchBys.contains(searchBy), "查询条件连接符设置不正确");
		            sql.append(" ").append(searchBy).append(" ");
		            
		            String sign="";
		            // Only like and not like wrap the value in %, and only for string types: "ab"
		            // with like binds "%ab%", with "=" binds "ab".
		            if("like".equals(searchBy)||"not like".equals(searchBy)){
		            	sign = "%";
		            }
		            
		            sql.append("? ");
		            if(isStringType){ //只有类型为String的时候才使用百分号形式的模糊查询
		            	values.add(sign+searchVal+sign);
		            }else{ //非文本类型不加%
		            	// Parse failures, such as "x" for an int, surface through the catch as
		            	// IllegalArgumentException.
		            	if("int".equals(proDType)){
			            	values.add(Integer.parseInt(searchVal));
		            	}else if("boolean".equals(proDType)){
		            		values.add(Boolean.parseBoolean(searchVal));
		            	}else if("enum".equals(proDType)){
		            		String enumClass = o.has("enumClass")?o.getString("enumClass"):null;
		            		if(StringUtil.isEmpty(enumClass)){
		            			throw new IllegalArgumentException("请给查询属性["+searchPro+"]设置enumClass参数的值(对应枚举类的全限定名)");
		            		}
		            		
		            		// Loads the enum by name, calls its static values() reflectively and
		            		// picks the constant whose ordinal is searchVal, so "1" selects the
		            		// second constant.
		            		Class<?> clzz = Class.forName(enumClass);
		            		Object[] eles = (Object[]) clzz.getMethod("values").invoke(clzz);
		            		values.add(eles[Integer.parseInt(searchVal)]);
		            	}else if("long".equals(proDType)){
		            		values.add(Long.parseLong(searchVal));
		            	}else{
		            		throw new IllegalArgumentException("proDType表示的数据类型不支持. 目前只支持int,boolean,String,enum,long");
		            	}
		            }
					
		        }
		     }catch (Exception e) {
				// Missing searchPro or searchVal, failed assertions, parse and reflection errors
				// all surface as IllegalArgumentException carrying the original cause.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		
		// With both parts the result is " where ( fixed) and ( conditions)"; with one part it is "
		// where " plus that part; with neither it is empty. "[]" counts as empty.
		if(!StringUtil.isEmpty(newWhere) && !"[]".equals(newWhere.trim())){
			//解析 #[id]
			if(sql.length()>0){ //有查询条件
				sql.insert(0," where ( "+replaceRequestParams(newWhere, values)+") and (" ).append(")");
			}else{ //无查询条件
				sql.append(" where ").append(replaceRequestParams(newWhere, values));
			}
		}else{
			if(sql.length()>0){ //有查询条件
				sql.insert(0," where ");
			}
		}
		
		return new WhereStatementWrapper(sql.toString(),values);
	}
	
	/**
	 * 重命名排序语句
	 * @param orderJson
	 * @param newOrder
	 * @return
	 */
	public static String rewriteOrderStr(String orderJson,String newOrder){
		// newOrder is only used when orderJson gives no columns. orderJson "order by a desc"
		// yields " order by  a desc" and ignores newOrder, while an empty orderJson with newOrder
		// "b" yields " order by b".
		if(StringUtil.isEmpty(orderJson) && StringUtil.isEmpty(newOrder)){
			return "";
		}
		
		String orders = "";
		if(StringUtil.isEmpty(orderJson)){
			orders = " order by ";
		}else{
			orders = " order by "+orderJson.replace("order by", "");
		}
		
		//拼接精细化排序
		if(!StringUtil.isEmpty(newOrder) && "order by".equals(orders.trim())){
			orders += newOrder;
		}
		return orders;
	}
	
	/**转化为去除分隔符的基本日期格式
	 * @param dateStr
	 * @param pattern
	 * @return
	 */
	public static String convertToBapDateStr(String dateStr,String pattern){
		if(StringUtil.isEmpty(dateStr)){
			return "";
		}
		// Once dateStr is non-empty, a null or blank pattern throws IllegalStateException.
		Assert.state(pattern!=null&&!"".equals(pattern.trim()), "dateStr_pattern 必须为有效值 【日期格式不能为null并且不能为空字符串】");
		SimpleDateFormat sdf = new SimpleDateFormat();
		try {
			sdf.applyPattern(pattern);
			// Parses with the given pattern, then formats with the separator-free pattern, e.g.
			// "yyyy-MM-dd HH:mm" becomes "yyyyMMddHHmm".
			Date date = sdf.parse(dateStr);
			sdf.applyPattern(convertToBapDatePattern(pattern));
			return sdf.format(date);
		} catch (ParseException e) {
			//忽略转换异常
		}
		// Text that does not parse is returned unchanged.
		return dateStr;
	}
	
	/**
	 * 将日期字符串重新展现
	 * @param dateStr  原串
	 * @param oldPattern 原格式
	 * @param newPattern 新格式
	 * @return 如果转换报错 则表示原本不是 日期格式对应的 字符串 所以返回原串信息
	 */
	public static String convertBapDateStr(String dateStr,String oldPattern,String newPattern){
		if(StringUtil.isEmpty(dateStr)){
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat();
		try {
			// The input is expected in the stripped form of oldPattern, or of newPattern when
			// oldPattern is empty. It is parsed that way and then formatted with newPattern.
			String tmp = oldPattern;
			if(StringUtil.isEmpty(oldPattern)){tmp = newPattern;}
			String newP = convertToBapDatePattern(tmp);
			sdf.applyPattern(newP);
			Date date = sdf.parse(dateStr);
			sdf.applyPattern(newPattern);
			return sdf.format(date);
		} catch (Exception e) {
			if(dateStr==null || "".equals(dateStr.trim())){ return "";}
		}
		return dateStr;
	}
	
	

	/**
	 * 只保留日期核心的年月日时分秒...
	 * @param oldPattern
	 * @return
	 */
	public static String convertToBapDatePattern(String oldPattern){
		if(StringUtil.isEmpty(oldPattern)){
			return "";
		}
		// Removes non-word characters, '|' and '_', so "yyyy-MM-dd HH:mm:ss" becomes
		// "yyyyMMddHHmmss".
		return oldPattern.replaceAll("[\\W|_]", "");
	}
	
	/**
	 * Maps each display expression to an encoded column alias. A group maps aliasName to alias,
	 * and a function maps "funcName(aliasName)" to func_l_alias_r. A count uses _s_ in place of
	 * the alias, e.g. "sum_l_price_r" or "count_l__s__r". A null or "[]" groups value, or any JSON
	 * error, gives null; insertion order puts groups before functions.
	 */
	public static Map<String,String> parseGroup2ListColumnNames(String groups,String funcs){
		if(groups==null || "[]".equals(groups)){return null;}
		Map<String,String> column2Name = new LinkedHashMap<String, String>();
		try {
			JSONArray grs = new JSONArray(groups);
			for (int i = 0; i < grs.length(); i++) {
				JSONObject o = grs.getJSONObject(i);
				String key = o.getString("alias");
				String val = o.getString("aliasName");
				column2Name.put(val, key);
			}
			
			if(funcs==null || "[]".equals(funcs)){return column2Name;}
			JSONArray fns = new JSONArray(funcs);
			for (int i = 0; i < fns.length(); i++) {
				JSONObject o = fns.getJSONObject(i);
				String key = o.getString("alias");
				String aname = o.getString("aliasName");
				String func = o.getString("func");
				String val = "count".equals(func)?"_s_":key;
				String key2= o.getString("funcName")+"("+aname+")";
				String val2 = func+"_l_"+val+"_r";
				column2Name.put(key2, val2);
			}
		} catch (Exception e) {
			return null;
		}
		return column2Name;
	}
	
	
	public static String generateGroupHqlStr(Class<?> clzz,String where,String groups,String funcs,String other){
		return generateGroupHqlStr(clzz.getSimpleName(), where, groups, funcs, other);
	}
	
	public static String generateGroupHqlStr(String entityName,String where,String groups,String funcs,String other){
		Map<String ,String> groupValues = parseGroup2ListColumnNames(groups,funcs);
		if(groupValues!=null){
			return generateGroupHqlStr(entityName, groupValues, where, other);
		}else {
			return null;
		}
	}
	
	/**
	 * Aliases are decoded: '$' becomes '.', and names of the form func_l_..._r become calls, so
	 * "sum_l_price_r" becomes "sum(price)" and _s_ becomes '*'. Every other alias also goes into
	 * group by, and each column is selected "as" its encoded name.
	 */
	public static String generateGroupHqlStr(String entityName,Map<String,String> groupValues,String where,String other){
		if(groupValues!=null){
			try {
				StringBuilder sql = new StringBuilder();
				StringBuilder head = new StringBuilder("select ");
				StringBuilder group = new StringBuilder(" group by ");
				for (String name : groupValues.values()) {
					String tmp = name.replaceAll("\\$", "."); //将名称中$替换成点号
					if(tmp.matches("^\\w+_l_\\S*_r$")){
						tmp = tmp.replace("_l_", "(").replace("_r", ")").replace("_s_", "*");
					}else {
						group.append(tmp).append(",");
					}
					head.append(tmp).append(" as ").append(name).append(",");
				}
				head.deleteCharAt(head.length()-1);
				group.deleteCharAt(group.length()-1);
				// The where part comes from rewriteWhereStr with no fixed condition, and other,
				// such as a having or order clause, is appended if not null. Any exception yields
				// null.
				sql.append(head).append(" from ").append(entityName).append(rewriteWhereStr(where, ""))
				.append(group).append(other!=null?other:"");
				return sql.toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * 生成统计的hql语句
	 * @param entityName 实体名
	 * @param infos 统计对象集
	 * @return
	 */
	public static String generateStatisticsHqlStr(String entityName,List<StatisticsInfo> infos){
		// Each info becomes "name(field) as alias", with count using '*'. A null or empty list
		// yields null.
		if(!CollectionUtils.isEmpty(infos)){
			try {
				StringBuilder sql=new StringBuilder("select ");
				for(StatisticsInfo info:infos){
					AggregateFunType fun = info.getFunType();
					//拼接聚合函数
					sql.append(fun.getName()).append("(");
					if(fun == AggregateFunType.COUNT){ //针对count特别处理  
						sql.append("*");
					}else {
						sql.append(info.getFieldName());
					}
					sql.append(") as ").append(info.getName()).append(",");
				}
				//裁剪 逗号
				sql.deleteCharAt(sql.lastIndexOf(",")).append(" from ").append(entityName);
				return sql.toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	


	/**
	 * 生成关闭逻辑删除的where语句
	 * @param where
	 * @return
	 */
	public static String generateInitWhere4LogicDel(String where){
		// An empty where gives " deleted = 0 ", while "where a = 1" gives "where a = 1 and deleted
		// = 0 ".
		return where+("".equals(where)?" ":" and ")+"deleted = 0 ";
	}


	/**
	 * 将string字符串表达式转换成对应的实际值
	 * 类似#[xx]  strTmpl转译
	 * @param expr
	 * @return
	 */
	public static String parseDefaultValue(String expr){
		// With no value list, each #[name] token is replaced by the raw parameter text and the
		// result is trimmed.
		return replaceRequestParams(expr, null);
	}

	/**判断是为数字 包含数字类型和数字字符串
	 * 是数字返回true,否则返回false
	 * @param cs
	 * @return
	 */
	public static boolean isDigit(String cs){
		if(StringUtil.isEmpty(cs)){return false;}
		// Allows an optional sign, digits and at most one point followed by digits: "-12.5"
		// matches, while "1.", ".5" and "1e3" do not.
		String regex = "^[-+]?\\d+(\\d*|([.]?\\d+))$";
		return Pattern.compile(regex).matcher(cs).matches();
	}
}
