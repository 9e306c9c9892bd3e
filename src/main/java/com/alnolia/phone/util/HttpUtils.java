/*
 * Fetches an HTTP resource with a GET request and gives back either its declared size or its body
 * stream. Both public methods go through fetchEntity, which builds a new client on every call,
 * waits at most four seconds to connect, and keeps the entity only on a 200 status. Any other
 * status is logged and treated as no entity, so callers get 0 or null rather than an exception.
 */
package com.alnolia.phone.util;

import java.io.IOException;
import java.io.InputStream;

import com.alnolia.log.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {

    private static final Logger LOG = Logger.getLogger(HttpUtils.class);

    /**
     * 获取文件的长度<br>
     * 
     * 如果请求失败，将返回0<br>
     * 
     * @param path HTTP资源路径
     * @return HTTP资源大小
     */
    public static long getContentLength(final String path) throws IOException {
        HttpEntity entity = fetchEntity(path);
        // A null entity, from a null path or a non-200 status, yields 0; otherwise
        // getContentLength can still be negative when the server sends no length.
        return entity != null ? entity.getContentLength() : 0;
    }
    
    /**
     * 获取HTTP资源内容<br>
     * 
     * @param path HTTP资源路径
     * @return 资源内容
     */
    public static InputStream getContent(final String path) throws IOException {
        HttpEntity entity = fetchEntity(path);
        // Null means the path was null or the status was not 200.
        return entity != null ? entity.getContent() : null;
    }
    
    private static HttpEntity fetchEntity(final String path) throws IOException {
        HttpEntity entity = null;
        
        if (path != null) {
            HttpGet httpGet = new HttpGet(path);
            HttpParams params = new BasicHttpParams();
            // Only the connect timeout is set here; the read timeout stays at the client default.
            HttpConnectionParams.setConnectionTimeout(params, 4000); // timeout: 4s
            HttpClient httpclient = new DefaultHttpClient(params);
            // Network failures surface as IOException to both public callers.
            HttpResponse response = httpclient.execute(httpGet);
            
            int responseCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == responseCode) {
                entity = response.getEntity();
            } else {
                String error = "Request HTTP resource failed. Response Code = " + responseCode;
                LOG.warn(error);
            }
        }
        
        return entity;
    }
}
