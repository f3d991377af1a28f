/*
 * Fetches the WebDAV properties of a single resource and builds a RepositoryResourceDetail from
 * them. process logs in and resolves the path from params[5], then getResourceDetail sends a
 * PROPFIND asking for every property in the shared fileProperties table, picks the response whose
 * href matches the resource itself, and adds the first active lock owner when one exists. Any
 * failure, or no matching response, yields null, the default result, with error statuses or a
 * timeout exception recorded before returning.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.client.ClientProtocolException;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;

/**
 * リソースの詳細情報を取得。
 *
 */
public class GetResourceDetailTask extends AbstProselfTask<String, Integer, RepositoryResourceDetail>{
	/**
	 * Property names requested for every resource, keyed by local name; built once in the static
	 * block and shared by all instances, mixing standard DAV: names with properties in the
	 * server's own namespace.
	 */
	protected static Hashtable fileProperties;

    static {
    	fileProperties = new Hashtable();
    	fileProperties.put("displayname", new PropertyName("DAV:", "displayname"));
    	fileProperties.put("getcontentlength", new PropertyName("DAV:", "getcontentlength"));
    	fileProperties.put("getcontenttype", new PropertyName("DAV:", "getcontenttype"));
    	fileProperties.put("resourcetype", new PropertyName("DAV:", "resourcetype"));
    	fileProperties.put("getlastmodified", new PropertyName("DAV:", "getlastmodified"));
    	fileProperties.put("lockdiscovery", new PropertyName("DAV:", "lockdiscovery"));
    	fileProperties.put("publicaddress", new PropertyName("http://www.velvenia.co.jp/proself/", "publicaddress"));
    	fileProperties.put("expire", new PropertyName("http://www.velvenia.co.jp/proself/", "expire"));
    	fileProperties.put("MD5", new PropertyName("http://www.velvenia.co.jp/proself/", "MD5"));
    	fileProperties.put("readonly", new PropertyName("http://www.velvenia.co.jp/proself/", "readonly"));
    	fileProperties.put("foldertype", new PropertyName("http://www.velvenia.co.jp/proself/", "foldertype"));
    	fileProperties.put("publictype", new PropertyName("http://www.velvenia.co.jp/proself/", "publictype"));
    	fileProperties.put("filecomment", new PropertyName("http://www.velvenia.co.jp/proself/", "filecomment"));
    	fileProperties.put("publiccomment", new PropertyName("http://www.velvenia.co.jp/proself/", "publiccomment"));
    	fileProperties.put("publicmode", new PropertyName("http://www.velvenia.co.jp/proself/", "publicmode"));
    	fileProperties.put("publicapproval_status", new PropertyName("http://www.velvenia.co.jp/proself/", "publicapproval_status"));
    	fileProperties.put("versioncontrol", new PropertyName("http://www.velvenia.co.jp/proself/", "versioncontrol"));
    	fileProperties.put("report", new PropertyName("http://www.velvenia.co.jp/proself/", "report"));
    	fileProperties.put("creationdate", new PropertyName("DAV:", "creationdate"));
    	fileProperties.put("creationuser", new PropertyName("DAV:", "creationuser"));
    	fileProperties.put("modificationuser", new PropertyName("DAV:", "modificationuser"));
    	fileProperties.put("readonlyowner", new PropertyName("http://www.velvenia.co.jp/proself/", "readonlyowner"));
    	fileProperties.put("lockowner", new PropertyName("http://www.velvenia.co.jp/proself/", "lockowner"));
    	fileProperties.put("uploadtime", new PropertyName("http://www.velvenia.co.jp/proself/", "uploadtime"));
    }
	
	@Override
	protected  RepositoryResourceDetail process(String... params) {
		RepositoryResourceDetail result = getDefaultResult();
		// Index 5 is read, so at least six parameters are needed; with fewer, or a failed login,
		// null is returned without a request.
		if(params.length > 5 && login(params)) {
			// path取得
			String path = PathUtils.getNormalizedPath(params[5]);
			path = PathUtils.removeDomain(getDomain(), path);

			try {
				// This can itself return null when no response matches, so a null result alone
				// does not tell a failure from a missing match.
				result = getResourceDetail(path);
        	} catch(SocketTimeoutException ste){
        		result = getDefaultResult();
        		setFailedProselfLoginException(new FailedProselfLoginException(ste));
        	} catch(PropfindException pe){
				this.setErrorStatuses(pe.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), pe.getClass().getSimpleName() + ":" + pe.getMessage());
			} catch(MethodException me) {
				this.setErrorStatuses(me.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), me.getClass().getSimpleName() + ":" + me.getMessage());
			} catch(HttpClientException hce){
				this.setErrorStatuses(new int[]{hce.getNumber()});
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), hce.getClass().getSimpleName() + ":" + hce.getMessage());
			} catch(Throwable t) {
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage());
			}
		}
		return result;
	}
	
    private RepositoryResourceDetail getResourceDetail(String path) throws DecoderException, PropfindException, MethodException, HttpClientException, ClientProtocolException, IOException {
    	// The public URL prefix is handed to the built detail together with the full path.
    	String publicresid = getPublicUrlPrefix();
    	// path has had the domain removed, so the domain is prefixed again to form the full path
    	// used both for matching responses and for the detail object.
    	String tmpPath = getDomain() + path;
        RepositoryResourceDetail resourceDetail = null;
    	Vector properties = new Vector(); 

		// Copies every table value into the request list; Hashtable enumeration order is
		// unspecified, so the property order in the request is not fixed.
		for(Enumeration e = fileProperties.elements(); e.hasMoreElements(); ) {
			Object property = e.nextElement();
			properties.addElement(property);
		}
    	// Returns an enumeration of responses, which is scanned below for the entry describing the
    	// resource itself.
    	Enumeration responses = fm.propfind(path, 1, properties, createHeaders());
	    while (responses.hasMoreElements()) {
	    	ResponseEntity response = (ResponseEntity) responses.nextElement();
	    	// The href is decoded before comparison so an encoded name can match the plain
	    	// tmpPath; the first match wins and later responses are ignored, and with no match
	    	// resourceDetail stays null.
	    	if(PathUtils.isSelfPath(EncodeUtil.decodePath(response.getHref()), tmpPath)){
	    		Enumeration temp = response.getProperties();
	    		resourceDetail = new RepositoryResourceDetail(tmpPath, publicresid, temp);
	    		break;
	    	}
	    }
        // ロックしているユーザをがある場合は設定
        if(resourceDetail != null
                && fm != null
                && fm.getLock(path) != null
                && fm.getLock(path).getActiveLocks() != null
                && fm.getLock(path).getActiveLocks().length > 0
                && fm.getLock(path).getActiveLocks()[0] != null) {
        	// Reached only when the lookups show at least one active lock with a non-null first
        	// entry; only that first lock's owner is used even when several exist, and without a
        	// lock the owner is left unset.
        	resourceDetail.setLockOwner(fm.getLock(path).getActiveLocks()[0].getOwner());
        }
        
        return resourceDetail;
    }

	@Override
	protected RepositoryResourceDetail getDefaultResult() {
		// Null marks failure for this task, and also the case where the resource was not among the
		// responses.
		return null;
	}
}
