package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Map;

import app.feed.util.ErrorLogger;

/**
 * XML-RPC client of one forum. Every call sends the session token first ("" when signed out) and
 * answers a struct; "result" false or a fault makes a failed result with the server's text.
 */
public class ForumApi {
    public XmlRpcClient client = new XmlRpcClient();
    public String token = "";

    public static class ApiResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public ForumApi(String url) {
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            client.setConfig(config);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public ApiResult<Map<String, Object>> call(String method, Object... params) {
        ApiResult<Map<String, Object>> result = new ApiResult<>();
        Object[] args = new Object[params.length + 1];
        args[0] = token;
        System.arraycopy(params, 0, args, 1, params.length);
        try {
            result.data = (Map<String, Object>) client.execute("forum." + method, args);
            result.success = !Boolean.FALSE.equals(result.data.get("result"));
            result.message = (String) result.data.get("result_text");
        } catch (Exception e) {
            ErrorLogger.logException(e);
            result.message = e.getMessage();
        }
        return result;
    }
}
