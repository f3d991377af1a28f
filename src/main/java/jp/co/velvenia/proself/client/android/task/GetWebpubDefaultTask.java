/*
 * Fetches a public link's default settings for a given type, plus the server's enabled features,
 * and returns them as one map of names to strings. process logs in and turns params[5] into a
 * domain-relative path. It then runs a depth-1 PROPFIND for the expire property, sending a header
 * that carries the type set through setPublicType, and keeps only the response entry for that
 * path. Values read back from the OPTIONS header map are merged in last. Any failure returns null
 * from getDefaultResult, after error statuses or a failed-login exception have been recorded on
 * the base task.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.client.ClientProtocolException;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;

/**
 * WebPub規定値取得Task
 *
 */
public class GetWebpubDefaultTask extends AbstProselfTask<String, Integer, HashMap> {
    /**
     * Property names requested by the PROPFIND. The table is static, so every instance shares it;
     * each key is a short name and each value is the WebDAV property name in the server namespace.
     */
    protected static Hashtable fileProperties = new Hashtable();
    static {
        fileProperties.put("expire", new PropertyName(VELVENIA_NAMESPACE, "expire"));
    }

    /**
     * Sent as the X-NG-QUERY-DEFAULT-PROP header value; call setPublicType before the task runs,
     * or the header carries null.
     */
    private String type;
    public String getType() {
        return type;
    }
    public void setPublicType(String type) {
        this.type = type;
    }

    @Override
    protected HashMap process(String... params) {
        HashMap result = getDefaultResult();
        // At least six params are needed because index 5 holds the target URL; login is attempted
        // only when the length check passes, since && short-circuits.
        if(params.length > 5 && login(params)) {
            // WebPub規定値取得
            String encodedUrl = PathUtils.getNormalizedPath(params[5]);
            String url = PathUtils.removeDomain(getDomain(), encodedUrl);

            try {
                result = getWebDefaults(url);
                // OPTIONS values are merged after the PROPFIND values, so a key present in both
                // keeps the OPTIONS value.
                result.putAll(getOptions());
            } catch (SocketTimeoutException e) {
                // A timeout is recorded as a failed login rather than as an error status, and the
                // result falls back to null.
                result = getDefaultResult();
                setFailedProselfLoginException(new FailedProselfLoginException(e));
            } catch (PropfindException e) {
                // PropfindException and MethodException each carry a status array that is passed
                // on unchanged.
                setErrorStatuses(e.getErrorStatuses());
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (MethodException e) {
                setErrorStatuses(e.getErrorStatuses());
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (HttpClientException e) {
                // HttpClientException carries a single number, which is wrapped in a one-element
                // array to fit setErrorStatuses.
                setErrorStatuses(new int[]{e.getNumber()});
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Throwable t) {
                // Any other throwable, including DecoderException from href decoding, is only
                // logged; the result is null and no status is set.
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage());
            }
        }
        return result;
    }
    private HashMap getWebDefaults(String path) throws DecoderException, PropfindException, MethodException, HttpClientException, ClientProtocolException, IOException {
        HashMap result = new HashMap();
        // Absolute URL of the target, used only to match each response href against the requested
        // path.
        String filePathUrl = getDomain() + path;

        Vector properties = new Vector();
        // Copies the requested property names into the Vector that propfind takes.
        for (Enumeration e = fileProperties.elements(); e.hasMoreElements(); ) {
            properties.addElement(e.nextElement());
        }

        HashMap propfindHeaders = createPropfindHeaders();
        // Depth 1 returns the target and its direct children; the loop below keeps only the target
        // itself.
        Enumeration dirEntities = fm.propfind(path, 1, properties, propfindHeaders);
        while(dirEntities.hasMoreElements()) {
            ResponseEntity resEntity = (ResponseEntity) dirEntities.nextElement();
            String decodedHref = EncodeUtil.decodePath(resEntity.getHref());
            // Hrefs are decoded first so they can be compared with the decoded target URL; child
            // entries fail the check and are skipped.
            if(PathUtils.isSelfPath(decodedHref, filePathUrl) == false) {
                continue;
            }
            Enumeration propEntities = resEntity.getProperties();
            while(propEntities.hasMoreElements()) {
                Property propEntity = (Property) propEntities.nextElement();
                // Each property is stored under its local name; for example, the expire property
                // lands as key expire with its text value.
                result.put(propEntity.getLocalName(), propEntity.getPropertyAsString());
            }
            // Stops after the first matching entry, so later entries cannot overwrite its values.
            break;
        }
        return result;
    }
    protected HashMap createPropfindHeaders() {
        HashMap headers = super.createHeaders();
        {
            headers.put("X-NG-QUERY-DEFAULT-PROP", getType());
        }
        return headers;
    }
    private HashMap getOptions() throws HttpClientException, MethodException, ClientProtocolException, IOException {
        HashMap result = new HashMap();
        HashMap headers = createOptionsHeaders();
        fm.optionsMethod(headers);
        {
            // The header map is read back after the OPTIONS call; a value such as a,b becomes keys
            // a and b, each mapped to 1.
            String header = (String) headers.get("X-NG-Proself-Enable");
            if(header != null) {
                String[] keys = header.split(",");
                for(String key : keys) {
                    result.put(key, "1");
                }
            }

            String sendmailenable = (String) headers.get("X-NG-Sendmail-Enable");
            // Stored even when null, so this key is always present in the merged result.
            result.put("X-NG-Sendmail-Enable", sendmailenable);
        }
        return result;
    }
    @Override
    public HashMap createOptionsHeaders() {
        HashMap oHeaders = super.createHeaders();
        {
            // Seeds the two header names that getOptions reads back after the OPTIONS call.
            oHeaders.put("X-NG-Sendmail-Enable", null);
            oHeaders.put("X-NG-Proself-Enable", null);
        }
        return oHeaders;
    }
    @Override
    protected HashMap getDefaultResult() {
        // Callers get null whenever params are short, login fails or any step throws.
        return null;
    }

}
