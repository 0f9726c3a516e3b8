/*
 * At servlet startup, gathers every registered Spring MVC request mapping into a JSON array of
 * endpoint records and stores it in Redis. contextInitialized builds one record per mapping. Then,
 * if the application name is set, it adds that name to a shared serviceName list and saves the
 * records under the name as key. Finally it asks ResultDecoder for a status and exits the JVM
 * unless that status is 0.
 */
package listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import app.result.ResultDecoder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.mvc.condition.PathPatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component("ListenerServiceResource")
public class ListenerServiceResource implements ServletContextListener {

	
	/**
	 * The empty default lets a missing property yield an empty string; it fills each record's
	 * appllicationname field.
	 */
	@Value("${spring.application.description:}")
	private String description;
	
	
    /**
     * Serves as the Redis key for the endpoint list and as the entry in serviceName; when empty,
     * nothing is written to Redis.
     */
    @Value("${spring.application.name:}")
	private String applicationName;
	

	@Resource(name="redisTemplate")
	private RedisTemplate<String, Object> redisTemplate;
	
	
    /**
     * getRequiredWebApplicationContext throws IllegalStateException if no Spring context is
     * attached to the servlet context.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce){
        //获取RequestMappingHandlerMapping
        RequestMappingHandlerMapping mapping = WebApplicationContextUtils
                .getRequiredWebApplicationContext(sce.getServletContext())
                .getBean("requestMappingHandlerMapping",RequestMappingHandlerMapping.class);
        //取出所有注册的URL**************************************************************************************************************************************************************************************************/
        Set<RequestMappingInfo> rmis=mapping.getHandlerMethods().keySet();
        String httpType;
        PathPatternsRequestCondition pathRequest;
        String httpUrl;
        RequestMappingInfo mappingInfo;
        Iterator<RequestMethod> mnt;
        Iterator<String> it2;
        Set<RequestMethod>mh;
        JSONObject servicejb;
        JSONArray allServiceName=new JSONArray();
        for(Iterator<RequestMappingInfo> iter = rmis.iterator(); iter.hasNext();){
            mappingInfo = iter.next();
            pathRequest=mappingInfo.getPathPatternsCondition();//获取调用路径****************************************************************************/
            mh=mappingInfo.getMethodsCondition().getMethods();//获取请求方法****************************************************************************/
            // Stays GET when the mapping declares no HTTP method.
            httpType="GET";
            if(mh.size()>0) {
            	// The empty-bodied loop leaves httpType as the last method iterated, so a GET and
            	// POST mapping records only one of them.
            	for (mnt=mh.iterator(); mnt.hasNext(); httpType=mnt.next().name());
            }
            String name=mappingInfo.getName();//获取映射名称*******************************************************************************/
            if(StringUtils.isEmpty(name)) {
            	name="";
            }
            httpUrl="";
            // Like the method loop, this keeps only the last path pattern. With no patterns,
            // httpUrl stays empty.
            for(it2=pathRequest.getPatternValues().iterator(); it2.hasNext(); httpUrl=it2.next());
            servicejb=new JSONObject();
            // Stripping the hyphens from a random UUID gives a 32-character hex id that differs on
            // each startup.
            servicejb.put("id", UUID.randomUUID().toString().replace("-", ""));///服务id
            servicejb.put("type",httpType);///请求类型
            servicejb.put("url",httpUrl);///请求地址
            servicejb.put("name",name);///映射名称
            
            servicejb.put("appllicationname",description);///应用名称
            servicejb.put("servername",applicationName);///服务名称
            
            allServiceName.add(servicejb);
        }
        /** 服务名称 ***************************************************************************************************************************************************************************************/
        if(!StringUtils.isEmpty(applicationName)) {
        	// The value is null when the key is absent, so a new array is started.
        	JSONArray serviceName=(JSONArray)redisTemplate.opsForValue().get("serviceName");
            serviceName=serviceName==null?new JSONArray():serviceName;
            // The membership check keeps each name in the list once across repeated startups.
            if(!serviceName.contains(applicationName)) {//不包含则保存
                serviceName.add(applicationName);
                redisTemplate.opsForValue().set("serviceName", serviceName);
            }//保存service的所有方法***********************************************************************************************/
            // Replaces any earlier endpoint list for this application with the current one.
            redisTemplate.opsForValue().set(applicationName, allServiceName);
        }
        else {
        	System.err.println("没有获取到服务名称，资源信息无法保存");
        }
        // Runs whether or not Redis was written. A null or nonzero status ends the JVM with exit
        // code 0.
        Integer code=new ResultDecoder().getStatus();//状态码不为0时退出程序
        if(code==null||code!=0)System.exit(0); 
    }

    /**
     * Nothing is removed here, so the Redis entries outlive shutdown.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce){
    }  
}
