/*
 * HTTP fetching service built on Apache HttpClient, with an optional disk cache keyed by cacheKey.
 * Every request goes through executeRequest, which lazily builds one pooled client, reads the
 * whole body as trimmed text or bytes, and maps non-200 statuses to exceptions. Cached variants
 * ask DiskCacheService first and store a fresh response afterwards. When a request fails on a
 * client that already existed, a probe page is fetched; the client is discarded if that also
 * fails, and the request is retried once. doClose closes and drops the client.
 */
package eye.transfer;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchService extends EyeService {

    /**
     * Namespace for this instance's disk-cache entries.
     */
    private String cacheKey = "fetch";
    /**
     * Created on first request by ensureClient, and cleared by releaseClient or doClose so the
     * next request builds a new one.
     */
    private CloseableHttpClient client = null;

    public FetchService() {
        // Only this constructor marks the service as global; the cacheKey constructor leaves that
        // flag alone.
        globalService = true;
    }

    public FetchService(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public static FetchService get() {
        return ServiceUtil.reqService(FetchService.class);
    }

    public static void setApacheLoggingDebug() {
    }

    public static void setApacheLoggingWarn() {
    }

    public String checkCache(String path, Date minDate, int minSize) {
        // Waits on the shared service gate, then passes minDate and minSize through to the disk
        // cache; null means a miss.
        ServiceUtil.checkWait();
        return DiskCacheService.get().get(cacheKey, path, minDate, minSize);
    }

    public String delete(String path) {
        return doConnect(new HttpDelete(path));
    }

    public String get(String path) {
        return doConnect(new HttpGet(path));
    }

    /**
     * Escaping params
     */
    public String get(String path, Object... params) {
        // Params are name/value pairs. Values are formatted and URL-encoded as UTF-8, names are
        // not. get("/q", "s", "a b") requests "/q?s=a+b"; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i+=2) {
            String sep;
            if (i == 0)
                sep = path + "?";
            else
                sep = path + "&";
            try {
                path = sep + params[i] + "=" + URLEncoder.encode(ObjectUtil.format(params[i+1]), "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return get(path);
    }

    public byte[] getBytes(String path) {
      return (byte[]) executeRequest(new HttpGet(path), false);
    }

    public String getCached(String path) {
        return getCached(path, null);
    }

    public String getCached(String path, Date minDate) {
        // Uses no date bound and no size minimum; a miss fetches the page and always stores it.
        String data = checkCache(path, minDate, 0);
        if (data == null) {
            data = get(path);
            putCache(path, data);
        }
        return data;
    }

    public String getCachedToday(String path) {
        return getCached(path, DateUtil.addDays(new Date(), -1));
    }

    public String getCachedToday(String path, int minSize) {
        // Responses shorter than minSize are rejected before putCache, so they never reach the
        // cache.
        Date minDate = DateUtil.addDays(-1);
        String data = checkCache(path, minDate, minSize);
        if (data == null) {
            data = get(path);
            if (data.length() < minSize)
                throw new IllegalStateException("Record failed to support min length of " + minSize + ":" + data);
            putCache(path, data);
        }
        return data;
    }

    public Document getDoc(String path) {
         String html = get(path);
         return Jsoup.parse(html);
    }

    public Document getDocCachedToday(String path) {
        // Pages under 40 characters are treated as failures.
        String html = getCachedToday(path, 40);
        return Jsoup.parse(html);
    }

    public Document getHtml(String path) {
        String html = get(path);
        return Jsoup.parse(html);

    }

    public EyeRecord getRecordCachedToday(String path, int minSize) {
        String json = getCachedToday(path, minSize);
        EyeRecord obj = EyeRecord.load(json);
        return obj;
    }

    public String post(String path) {
        return doConnect(new HttpPost(path));
    }

    /**
     * escaping params
     */
    public String post(String path, Map<String, String> params) {
        // The map goes into the query string, not the request body.
        HttpPost post = new HttpPost(computePath(path, params));
        return doConnect(post);
    }

    public String post(String path, String...nameValues) {
        HttpPost post = new HttpPost(path);
        ArrayList<BasicNameValuePair> values = new ArrayList<>();
        // Pairs become a UTF-8 form-encoded body; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i+=2) {
            values.add(new BasicNameValuePair(nameValues[i], nameValues[i+1]));
        }
        try {
            post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw ExceptionUtil.wrap(e);
        }
        return doConnect(post);
    }

    public void putCache(String path, String data) {
        DiskCacheService.get().put(cacheKey, path, data);
    }

    public void testCreatingClientError() {
        try {
            // Closes the client but keeps the reference, so the next request runs on a closed
            // client with existingClient true.
            client.close();
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override protected void doClose() {
        super.doClose();
        // Close errors are only logged, and the field is cleared either way so a later request
        // starts fresh.
        if (client != null) {
            try {
                client.close();
            } catch (Throwable e) {
                Log.info(e, "control.flow");
            }
            client = null;
        }
    }

    protected final Object executeRequest(HttpRequestBase method, boolean asString) {
        return executeRequest(method, asString, false);
    }

    protected Object executeRequest(HttpRequestBase method, boolean asString, boolean second) {
        ServiceUtil.checkWait();
        BufferedReader br = null;
        Object command = null;
        CloseableHttpResponse response = null;

        checkForClose();
        // Captured before ensureClient so only a reused client, not a freshly built one, qualifies
        // for the probe-and-retry path.
        boolean existingClient = client != null;

        try {
            ensureClient();

            response = client.execute(method);

            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            if (asString) {
                // The body is read before the status check so error messages can include it.
                command = InputStreamUtil.toString(response.getEntity().getContent()).trim();
            } else {
                command = InputStreamUtil.getBytesFromInputStream(response.getEntity().getContent());
            }

            int code = response.getStatusLine().getStatusCode();
            // Only 200 counts as success. 404 becomes NotFoundException, which the catch rethrows
            // without any retry.
            if (code != 200) {
                if (code == 404)
                    throw new FileUtil.NotFoundException(method.getURI() + " not found");
                throw new RuntimeException("Failed with HTTP error code : " + code + " using " +
                        method.getURI() + ": " + command);
            }
        } catch (Throwable e) {
            if (e instanceof FileUtil.NotFoundException)
                throw ExceptionUtil.wrap(e);
            // Retries only on a reused client, on the first attempt, and never for a POST that
            // already got a response, so that POST is not sent twice. If the probe succeeds the
            // client is kept; otherwise it is released and the retry builds a new one.
            if (existingClient && !second && !(method instanceof HttpPost && response != null)) {
                try {
                    // The probe is flagged as a second attempt, so it cannot recurse into its own
                    // retry.
                    String text = (String) executeRequest(new HttpGet("http://www.yahoo.com"), true, true);
                    if (text.length() < 40) throw new RuntimeException("Yahoo response not big enough");
                } catch (Throwable e2) {
                    // probe failed as well, so reset the client before retrying
                    info ("resetting client " + method.getURI() + " because of " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    releaseClient();
                }
                // The retry carries second = true, so a further failure propagates instead of
                // looping.
                return executeRequest(method, asString, true);
            }
            // UserException passes through unchanged, and other throwables are wrapped.
            if (e instanceof UserException)
                throw (UserException) e;
            throw ExceptionUtil.wrap(e);
        } finally {
            try {
                // Runs on success and failure alike, returning the connection to the pool and
                // closing the streams.
                method.releaseConnection();
                if (br != null)
                    br.close();
                if(response != null)
                    response.close();
            } catch (IOException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return command;
    }

    @Override protected void init() {}

    /**
     * escapes the params
     */
    private String computePath(String path, Map<String, String> params) {
        // The first pair gets "?" and the rest "&", in the map's iteration order. Values are
        // encoded and keys are not; a null map returns the path unchanged.
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (first) {
                    sb.append("?");
                    first = false;
                } else
                    sb.append("&");

                try {
                    sb.append(param.getKey() + "=" + URLEncoder.encode(param.getValue(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        return sb.toString();
    }

    private String doConnect(HttpRequestBase method) {
            return (String) executeRequest(method, true);
    }

    private void ensureClient() {
        if (client == null) {
            // Built with a pooling connection manager and a fixed browser user-agent string.
            HttpClientBuilder builder = HttpClientBuilder.create();

            builder.setConnectionManager(new PoolingHttpClientConnectionManager());

            builder.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");

            client = builder.build();
        }
    }

    private void releaseClient() {
        if (client != null) {
            try {
                client.close();
            } catch (Throwable e) {
                // Close failures go to ServiceEnv.adminReport, and the reference is cleared
                // regardless.
                ServiceEnv.adminReport(e);
            }
            client = null;
        }
    }
}
