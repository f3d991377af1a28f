/*
 * Abstract WebDAV client that turns path-based calls into HTTP requests (PROPFIND, PROPPATCH,
 * REPORT, SEARCH, MKCOL, DELETE, COPY, MOVE, PUT, GET, HEAD, OPTIONS, ACL, LOCK, UNLOCK) against
 * the server described by a WebDavRepository. A typical call normalizes the path into a
 * domain-prefixed, encoded URI, sets a Referer from the repository plus the default headers,
 * executes through the repository's client and then judges the status code. Success either returns
 * quietly or parses the multistatus body through XMLResponseParser; other statuses become
 * MethodException subclasses that carry the request and response XML. Several methods take a
 * headerKey map that adds request headers and, in some methods, receives response header values of
 * the same names. The repository, the default header map and autoLoginTime are the state shared
 * across calls.
 */
package jp.co.velvenia.proself.synctool.webdav;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HeaderIterator;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.ParseException;
import com.belladati.httpclientandroidlib.client.ClientProtocolException;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.client.methods.HttpHead;
import com.belladati.httpclientandroidlib.client.methods.HttpOptions;
import com.belladati.httpclientandroidlib.client.methods.HttpPut;
import com.belladati.httpclientandroidlib.entity.InputStreamEntity;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;
import com.belladati.httpclientandroidlib.impl.client.DefaultHttpClient;
import com.belladati.httpclientandroidlib.message.AbstractHttpMessage;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import jp.co.velvenia.proself.constants.XMLResponseParser;
import jp.co.velvenia.proself.synctool.filedownload.FileDownLoadProcessor;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.StringUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.constants.HeaderConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.NameSpaceConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropBaseConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropFileConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.CopyException;
import jp.co.velvenia.proself.synctool.webdav.exception.DeleteException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.MkcolException;
import jp.co.velvenia.proself.synctool.webdav.exception.MoveException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.exception.ProppatchException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutCanceledException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutException;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;
import jp.co.velvenia.proself.synctool.webdav.method.HttpAcl;
import jp.co.velvenia.proself.synctool.webdav.method.HttpCopy;
import jp.co.velvenia.proself.synctool.webdav.method.HttpDelete;
import jp.co.velvenia.proself.synctool.webdav.method.HttpLock;
import jp.co.velvenia.proself.synctool.webdav.method.HttpMkcol;
import jp.co.velvenia.proself.synctool.webdav.method.HttpMove;
import jp.co.velvenia.proself.synctool.webdav.method.HttpPropPatch;
import jp.co.velvenia.proself.synctool.webdav.method.HttpPropfind;
import jp.co.velvenia.proself.synctool.webdav.method.HttpReport;
import jp.co.velvenia.proself.synctool.webdav.method.HttpSearch;
import jp.co.velvenia.proself.synctool.webdav.method.HttpUnlock;
import jp.co.velvenia.proself.synctool.webdav.util.FirstBufferdInputStream;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;
import jp.co.velvenia.proself.synctool.webdav.value.ElementValue;
import jp.co.velvenia.proself.synctool.webdav.value.XMLValue;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.AclProperty;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.apache.webdav.lib.properties.PrincipalCollectionSetProperty;
import org.apache.webdav.lib.search.SearchException;
import org.apache.webdav.lib.search.SearchRequest;
import org.apache.webdav.lib.search.result.SearchResult;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;

public abstract class  WebDavManager  implements NameSpaceConstants, PropBaseConstants , PropFileConstants , HeaderConstants{


	private static Logger logger = Logger.getLogger(WebDavManager.class);



	/**
	 * Supplies the request methods with host, HTTP client, referer, domain prefix, context path
	 * and message language; set once by the protected constructor.
	 */
	protected WebDavRepository repository = null;

	/**
	 * Epoch milliseconds at which auto-login lapses. Only autoLoginOptionsMethod writes it: now
	 * plus the advertised seconds, or Long.MAX_VALUE when the device config gives no time. It
	 * stays 0 until that method has run.
	 */
	public long autoLoginTime;

	/**
	 * Header name to String value pairs that the private setDefaultHeader adds to a request, but
	 * only for names the request does not already carry. A null map turns the defaults off.
	 */
	HashMap defaultHeader = new HashMap();

	/**
	 * Replaces the whole map rather than merging into it. The map is kept by reference and read at
	 * each later request, so entries the caller changes afterwards still take effect.
	 */
	public void setDefaultHeader(HashMap defaultHeader) {
		this.defaultHeader = defaultHeader;
	}


	/**
	 * Not reachable from subclasses, so they must go through the repository constructor.
	 */
	private WebDavManager(){

	}

	protected WebDavManager(WebDavRepository repository){
		this.repository = repository;

	}



	/**
	 * Calls release() when the collector reclaims the manager; release() is empty in this class,
	 * so this has an effect only where release() is overridden.
	 */
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}


	/**
	 * Sends a depth-0 PROPFIND asking only for displayname and decides on the status alone: 207
	 * means the path exists, 404 means it does not, and any other status is turned into an
	 * exception. The body of a 207 or 404 is never parsed.
	 */
	public boolean existsPath(String path)
			throws PropfindException,HttpClientException,MethodException {
		boolean result = true;
		int statuscode = -1;
		// The referer is fetched from the repository on each call, so requests always carry the
		// repository's current value.
		String referer =repository.getRef();

		Vector propNames = new Vector();

		propNames.add(new PropertyName("DAV:", "displayname"));


		HttpResponse response = null;
		try {
			HttpPropfind propfindMethod = new HttpPropfind(normalizeUrl(path), 0, propNames.elements());
			propfindMethod.setHeader("Referer", referer);
			setDefaultHeader(propfindMethod);
			propfindMethod.build();
			// Executed on the repository's client directly, not through repository.clientExecute
			// with explicit values as the write methods further down do.
			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), propfindMethod);



			statuscode = response.getStatusLine().getStatusCode();




			if(statuscode == 207){ //OK
				// The body is not needed here, so its stream is closed at once; the finally block
				// then finds nothing left to consume.
				response.getEntity().getContent().close();

			}else if(statuscode == 404){
				response.getEntity().getContent().close();

				result = false;

			}else{
				// Reading both entities drains them; the text is stored on the exception so
				// logging() can record what was sent and received.
				String requestXML = getEntityXML(propfindMethod.getEntity());
				String responseXML = getEntityXML(response.getEntity());

				//exception処理
				String[] args = {path};
				// PropfindException is tried first; an empty message means it has no text for this
				// status, so a plain MethodException for the same status is used instead.
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}

			}


		} catch (ClientProtocolException e) {
			// Any exception raised inside the try, including the status exceptions built above,
			// ends in one of these catch blocks and leaves as HttpClientException: code 0 for
			// protocol errors, 2 for other I/O errors, or the received status otherwise, which is
			// still -1 when the failure came before a response arrived.
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			// Consumes whatever is left of the body on every exit path so the pooled connection
			// can be reused; a failure while doing so is only printed.
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return(result);

	}


	/**
	 * Depth-0 PROPFIND for resourcetype. True only when the first property of the parsed response
	 * is resourcetype and its string form is COLLECTION; any other 207 outcome gives false, and a
	 * non-207 status raises an exception that the catch blocks wrap.
	 */
	public boolean isCollection(String path)
			throws PropfindException,HttpClientException,MethodException {
		int statuscode = -1;
		String referer =repository.getRef();

		Vector propNames = new Vector();

		propNames.add(new PropertyName("DAV:", "resourcetype"));


		HttpResponse response = null;
		try {
			HttpPropfind propfindMethod = new HttpPropfind(normalizeUrl(path), 0, propNames.elements());
			propfindMethod.setHeader("Referer", referer);
			setDefaultHeader(propfindMethod);
			propfindMethod.build();
			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), propfindMethod);



			statuscode = response.getStatusLine().getStatusCode();




			if(statuscode == 207){ //OK

				// getResponse takes no response text of its own, so it reads what the parse call
				// just before it produced; keep the two calls together and in this order.
				XMLResponseParser.parse(getEntityXML(response.getEntity()), statuscode, true, false);
				Enumeration en = XMLResponseParser.getResponse(path);

				// 先頭のプロパティだけを判定する
				if (!en.hasMoreElements()) return(false);
				Property pt = (Property)en.nextElement();
				if(!pt.getLocalName().equals("resourcetype")) return(false);
				if(!"COLLECTION".equals(pt.getPropertyAsString())) return(false);


			}else{
				// Unlike existsPath, the XML for the exception comes from the method object's
				// getRequestXML and getResponseXML rather than from the entities.
				String requestXML = propfindMethod.getRequestXML();
				String responseXML = propfindMethod.getResponseXML();

				//exception処理
				String[] args = {path};
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}

			}


		} catch (ClientProtocolException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only on a 207 whose first property passed both checks above.
		return(true);

	}



	/**
	 * Writes the foldertype property through a single-property PROPPATCH in the namespace given
	 * here. A null type is sent as an empty string, so the property is set to empty rather than
	 * removed.
	 */
	public void changeFolderType(String path,String foldertype)
			throws ProppatchException,MethodException,HttpClientException {
		if (foldertype != null) setProperty(path, "http://www.velvenia.co.jp/proself/", "foldertype", foldertype);
		else setProperty(path, "http://www.velvenia.co.jp/proself/", "foldertype", "");
	}




	/**
	 * Shortcut for a property in the DAV: namespace with no extra headers.
	 */
	public String getPropfindValue(String path, String property)
			throws PropfindException,MethodException,HttpClientException {
		return getPropfindValue(path,property,"DAV:");
	}

	public String getPropfindValue(String path, String property,String namespace)
			throws PropfindException,MethodException,HttpClientException {
		return getPropfindValue(path,property,namespace, null);
	}

	/**
	 * Reads one property with a depth-0 PROPFIND. headerKey works both ways: its entries are sent
	 * as request headers, then each response header whose name is already a key overwrites that
	 * key's value. Returns the string value only when the first property of the first response has
	 * the requested local name; every other 207 result gives null.
	 */
	public String getPropfindValue(String path, String property, String namespace, HashMap headerKey)
			throws PropfindException,MethodException,HttpClientException {
		int statuscode = -1;
		String referer =repository.getRef();

		Vector propNames = new Vector();
		propNames.add(new PropertyName(namespace, property));

		HttpResponse response = null;
		try {

			HttpPropfind propfindMethod = new HttpPropfind(normalizeUrl(path), 0, propNames.elements());
			propfindMethod.setHeader("Referer", referer);


			// Caller headers go on before setDefaultHeader, so a default with the same name is
			// skipped and the caller's value wins.
			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					propfindMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}
			setDefaultHeader(propfindMethod);


			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), propfindMethod);



			statuscode = response.getStatusLine().getStatusCode();


			// Names are matched exactly as the server sends them; HashMap keys are case-sensitive,
			// so a key written in different case keeps its old value.
			if(headerKey != null){


				Header[] header =  response.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}


			if(statuscode == 207){ //OK


				// The responses are read from the method object itself here rather than through
				// XMLResponseParser.
				Enumeration en = propfindMethod.getResponses();

				// 先頭のレスポンスの先頭のプロパティだけを見る
				if (en.hasMoreElements()) {
					ResponseEntity resp = (ResponseEntity)en.nextElement();

					Enumeration propes = resp.getProperties();

					if (propes.hasMoreElements()) {
						Property pt = (Property)propes.nextElement();
						if(pt.getLocalName().equals(property)){
							return(pt.getPropertyAsString());
						}
					}

				}

			}else{
				String requestXML = propfindMethod.getRequestXML();
				String responseXML = propfindMethod.getResponseXML();

				//exception処理
				String[] args = {path};
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					// When MethodException has no message for this status either, status 0 is used
					// instead.
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}
			}


		} catch (ClientProtocolException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a 207 whose first response or first property is missing or has another name.
		return(null);
	}






	/**
	 * Turns a property's child elements into a list of path strings; the work is done by
	 * listProperty(XMLValue).
	 */
	public ArrayList getPropertyList(Property property){
		return(listProperty(property));
	}

	/**
	 * Converts the webdav property to a JDOM-based XMLValue first; a null property yields a null
	 * value.
	 */
	protected ArrayList listProperty(org.apache.webdav.lib.Property property){

		XMLValue value = getPropertyAsXMLValue(property);
		return listProperty(value);
	}

	/**
	 * Collects the trimmed text of each direct child of the root element. Each text is
	 * path-decoded when possible, and a decoding failure keeps the raw text. Everything up to and
	 * including the first occurrence of the repository domain is then cut off. Example: with
	 * domain /dav, the text /dav/users/a becomes /users/a, while text without the domain is kept
	 * whole.
	 */
	protected ArrayList listProperty(XMLValue value){
		String localDomain = this.repository.getDomain();
		List valueList = value.getRootElement().getChildren();

		ArrayList resultList = new ArrayList();
		for (Iterator i = valueList.iterator(); i.hasNext();) {
			Element element = (Element) i.next();
			String str = element.getTextTrim();
			try{
				str = EncodeUtil.decodePath(str);
			}catch(Exception e){}

			if(str.indexOf(localDomain) != -1) str = str.substring(str.indexOf(localDomain)+localDomain.length());

			resultList.add(str);

		}

		return(resultList);
	}


	/**
	 * 引数のパスの指定したプロパティをXMLValue形式で取得する。
	 *
	 * @throws HttpClientException
	 * @throws MethodException
	 * @throws PropfindException
	 *
	 */
	public XMLValue getPropertyAsXMLValue(String path,String propertyNameSpace,String propertyName)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		// getProperty yields the first property of a depth-0 PROPFIND or null, and the overload
		// below passes null through unchanged.
		Property property = getProperty(path,propertyNameSpace,propertyName);

		return getPropertyAsXMLValue(property);

	}

	/**
	 * 引数のpropertyをXMLValue形式にモデリングして返してくれる。
	 * propertyがnullの場合はnullを返す
	 *
	 */
	public XMLValue getPropertyAsXMLValue(org.apache.webdav.lib.Property property) {
		if(property == null) return(null);
		else{
			// DOMBuilder converts the W3C DOM element held by the property into a JDOM element,
			// which ElementValue then wraps.
			DOMBuilder JDOMBuilder = new DOMBuilder();

			Element root = JDOMBuilder.build(property.getElement());
			XMLValue val = new ElementValue(root);
			return val;
		}
	}

	/**
	 * Asks for a single property with depth 0. The loop returns on its first element, so only the
	 * first property counts, and null means the response held none.
	 */
	public Property getProperty(String path, String propertyNameSpace,String propertyName)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		Vector propNames = new Vector();
		propNames.add(new PropertyName(propertyNameSpace, propertyName));

		Enumeration propEnum = propfindMethod(path, 0, propNames);

		while (propEnum.hasMoreElements()) {
			Property property = (org.apache.webdav.lib.Property)propEnum.nextElement();
			return(property);
		}
		return(null);
	}



	/**
	 * PROPPATCH that sets one property to the given value. Only 207 counts as success; other
	 * statuses build ProppatchException or MethodException, which the catch blocks below wrap in
	 * HttpClientException.
	 */
	public void setProperty(String path, String propertyNameSpace, String propertyName, String value)
			throws ProppatchException,MethodException,HttpClientException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();


			HttpPropPatch proppatchMethod = new HttpPropPatch(normalizeUrl(path));
			proppatchMethod.setHeader("Referer", referer);



			proppatchMethod.addPropertyToSet(propertyName, value, "S", propertyNameSpace);

			setDefaultHeader(proppatchMethod);

			proppatchMethod.build();
			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), proppatchMethod);



			statuscode = response.getStatusLine().getStatusCode();


			// The empty branch is the success case: only 207 Multi-Status is accepted, so even a
			// 200 reply goes to the exception branch.
			if(statuscode == 207){
			}else{

				String requestXML = proppatchMethod.getRequestXML();
				String responseXML = proppatchMethod.getResponseXML();

				//exception処理
				String[] args = {path};
				MethodException metexcep = new ProppatchException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (ProppatchException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}

			}


		} catch (ClientProtocolException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}



	/**
	 * PROPPATCH that removes one property; as in setProperty, only 207 is treated as success.
	 */
	public void delProperty(String path, String propertyNameSpace, String propertyName)
			throws ProppatchException,MethodException,HttpClientException {
		String referer =repository.getRef();
		int statuscode = -1;
		HttpResponse response = null;
		try {
			HttpPropPatch proppatchMethod = new HttpPropPatch(normalizeUrl(path));
			proppatchMethod.setHeader("Referer", referer);
			setDefaultHeader(proppatchMethod);
			proppatchMethod.addPropertyToRemove(propertyName, "S", propertyNameSpace);

			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), proppatchMethod);



			statuscode = response.getStatusLine().getStatusCode();


			if(statuscode == 207){
			}else{

				String requestXML = proppatchMethod.getRequestXML();
				String responseXML = proppatchMethod.getResponseXML();

				//exception処理
				String[] args = {path};
				MethodException metexcep = new ProppatchException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (ProppatchException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}

			}


		} catch (ClientProtocolException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}




	/**
	 * Public entry to propfindMethod. type is the depth handed to HttpPropfind, and vector holds
	 * the property names to ask for, or null to send the request without a name list.
	 */
	public Enumeration propfind(String path, int type, Vector vector)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		return(propfindMethod(path, type, vector));
	}

	public Enumeration propfind(String path, int type, Vector vector, HashMap headerKey)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		return(propfindMethod(path, type, vector,headerKey));
	}

	protected Enumeration propfindMethod(String path, int type, Vector vector) throws
			PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		return propfindMethod(path,type,vector,null);
	}

	/**
	 * Sends PROPFIND at the given depth and returns the parsed multistatus. Depth 0 returns only
	 * the entries for the requested path; other depths return the whole parse result, whose
	 * elements listName reads as ResponseEntity objects. It executes through
	 * repository.clientExecute with 300000, 300000 and lets SocketTimeoutException through
	 * unwrapped.
	 */
	protected Enumeration<HttpResponse> propfindMethod(String path, int type, Vector vector, HashMap headerKey) throws
			PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		HttpResponse response = null;
		try {

			String referer =repository.getRef();
			HttpPropfind propfindMethod;
			if (vector != null) propfindMethod = new HttpPropfind(normalizeUrl(path), type, vector.elements());
			else propfindMethod = new HttpPropfind(normalizeUrl(path), type);

			propfindMethod.setHeader("Referer", referer);
			setDefaultHeader(propfindMethod);
			propfindMethod.build();

			// headerKey entries are set after build() and after the defaults, so setHeader
			// replaces any header of the same name already on the request.
			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					propfindMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}
			response =repository.clientExecute(this.repository.getHttpHost(), propfindMethod, 300000, 300000);

			int statuscode = response.getStatusLine().getStatusCode();

			if(headerKey != null){


				Header[] header =  response.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}



			// Both bodies are read into strings before the status check, so the XML is there for
			// parsing on success and for the exception on failure.
			String requestXML = getEntityXML(propfindMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());
			// Drops pooled connections whose keep-alive time has passed; this runs after every
			// PROPFIND reply that gets this far.
			repository.getHttpClient().getConnectionManager().closeExpiredConnections();

			//正常status
			if(statuscode == 207){
				XMLResponseParser.parse(responseXML, statuscode, true, false);

				// For depth 0 the parsed responses are looked up by domain plus path with one
				// trailing slash removed. Example: domain /dav and path /docs/ give /dav/docs.
				if (type == 0) {
					String nickPath = repository.getDomain() + path;

					return(XMLResponseParser.getResponse((nickPath.endsWith("/")) ? nickPath.substring(0, nickPath.length()-1) : nickPath));
				}

				return(XMLResponseParser.getResponse());
			}else{

				//exception処理
				String[] args = {path};
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}
			}

		} catch(ClientProtocolException e){
			logger.error("propfindMethod HttpClientException(0)");
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch(SocketTimeoutException e){
			// Timeouts are logged and rethrown unchanged, so callers can tell them apart from
			// HttpClientException.
			logger.error(e,e);
			throw e;
		} catch(IOException e){

			logger.error("propfindMethod HttpClientException(2)");
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);

		}finally{

			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Same flow as propfind but sends REPORT through HttpReport; status failures are still
	 * reported as PropfindException.
	 */
	public Enumeration report(String path, int type, Vector vector)
			throws PropfindException,MethodException,HttpClientException {
		return(reportMethod(path, type, vector));
	}

	protected Enumeration reportMethod(String path, int type, Vector vector) throws
			PropfindException,MethodException,HttpClientException {
		return reportMethod(path, type, vector, null);

	}

	/**
	 * Runs on the client's own execute, applies headerKey before the defaults so caller values
	 * win, and, like propfindMethod, looks up depth-0 results by domain plus path.
	 */
	protected Enumeration reportMethod(String path, int type, Vector vector, HashMap headerKey) throws
			PropfindException,MethodException,HttpClientException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();
			HttpReport reportMethod;
			if (vector != null) reportMethod = new HttpReport(normalizeUrl(path), type, vector.elements());
			else reportMethod = new HttpReport(normalizeUrl(path), type);

			reportMethod.setHeader("Referer", referer);

			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					reportMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}
			setDefaultHeader(reportMethod);
			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), reportMethod);

			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(reportMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());

			if(headerKey != null){


				Header[] header =  reportMethod.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}


			//正常status
			if(statuscode == 207){
				XMLResponseParser.parse(responseXML, statuscode, true, false);

				if (type == 0) {
					String nickPath = repository.getDomain() + path;
					return(XMLResponseParser.getResponse((nickPath.endsWith("/")) ? nickPath.substring(0, nickPath.length()-1) : nickPath));
				}

				return(XMLResponseParser.getResponse());
			}else{


				//exception処理
				String[] args = {path};
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}


			}
		} catch(ClientProtocolException e){
			logger.error("reportMethod HttpClientException(0)");
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch(IOException e){

			logger.error("reportMethod HttpClientException(2)");
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);


		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends a SEARCH built from request.asString() and returns the parsed results together with
	 * the total hit count. A null request returns null before any network call.
	 */
	protected SearchResult searchMethod(String path, SearchRequest request) throws
			PropfindException,MethodException,HttpClientException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();

			if (request == null)  return null;

			HttpSearch searchMethod = new HttpSearch(path, request.asString());
			searchMethod.setHeader("Referer", referer);
			setDefaultHeader(searchMethod);
			searchMethod.build();

			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), searchMethod);

			statuscode = response.getStatusLine().getStatusCode();
			String requestXML = getEntityXML(searchMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());

			//正常status
			if(statuscode == 207){
				// totalCount comes from the X-NG-RESULT-COUNT header: Header.toString gives name,
				// colon and value, then the prefix and all spaces are removed and the rest is
				// parsed. Example: X-NG-RESULT-COUNT: 42 gives 42. A value that fails to parse is
				// logged and the count stays 0; it is also 0 when the header is absent.
				long totalCount =0 ;
				try{
					Header[] hd = response.getAllHeaders();
					for(int i = 0 ; i < hd.length ; i++){
						String head = hd[i].toString();
						head = head.trim();
						if(head.indexOf("X-NG-RESULT-COUNT:") != -1){
							totalCount = Long.parseLong(head.replace("X-NG-RESULT-COUNT:", "").replaceAll(" ", ""));
							break;
						}
					}
				}catch(NumberFormatException e){
					logger.error(e,e);
				}
				// Here the enumeration returned by parse is used directly, with the third argument
				// false, instead of a following getResponse call.
				Enumeration en = XMLResponseParser.parse(responseXML, statuscode, false, false);


				return(new SearchResult(en,totalCount));
			}else{

				//exception処理
				String[] args = {path};
				MethodException metexcep = new PropfindException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (PropfindException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}
			}
		}catch (SearchException e) {
			// SearchException, raised while building the request text, maps to code 1.
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 1, e);
		} catch(IOException e){

			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}



	/**
	 * Creates a collection at path through mkcolMethod.
	 */
	public void mkcol(String path) throws
			MkcolException,MethodException,HttpClientException, SocketTimeoutException {
		mkcolMethod(path);
	}


	/**
	 * MKCOL through clientExecute with 100000, 100000; any 2xx is success, so unlike the
	 * PROPFIND-based calls a 207 is not required.
	 */
	protected void mkcolMethod(String path) throws
			MkcolException,MethodException,HttpClientException, SocketTimeoutException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();
			HttpMkcol mkcolMethod = new HttpMkcol(normalizeUrl(path));
			mkcolMethod.setHeader("Referer", referer);
			setDefaultHeader(mkcolMethod);
			response = repository.clientExecute(this.repository.getHttpHost(), mkcolMethod, 100000, 100000);

			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(mkcolMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());



			if(statuscode >= 200 && statuscode < 300 ){

			}else{

				//exception処理
				String[] args = {path};
				MethodException metexcep = new MkcolException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (MkcolException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}
			}
		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){

			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 *PATHを削除します。PATHがフォルダの場合は下位の配下のPATH全ても削除します。
	 *その際に削除権限のないものがある場合は例外が発生します。
	 *@param path 削除するPATH
	 *@throws {@link MethodException} ProselfがサポートしていないWebDAVMethodを発行した時などに発生します。
	 *@throws {@link HttpClientException}通信エラー発生時に発生します。
	 *@throws {@link SocketTimeoutException }ソケットタイムアウト時に発生します。
	 */
	public void delete(String path) throws MethodException,HttpClientException, SocketTimeoutException {
		deleteMethod(path);
	}

	/**
	 *PATHを削除します。PATHがフォルダの場合は下位の配下のPATH全ても削除します。
	 *その際に削除権限のないものがある場合は例外が発生します。
	 *@param path 削除するPATH
	 *@param headerKey 送信または受信したHTTPヘッダーの条件
	 *@throws {@link MethodException} ProselfがサポートしていないWebDAVMethodを発行した時などに発生します。
	 *@throws {@link HttpClientException}通信エラー発生時に発生します。
	 *@throws {@link SocketTimeoutException }ソケットタイムアウト時に発生します。
	 */
	public void delete(String path, HashMap headerKey) throws MethodException,HttpClientException, SocketTimeoutException {
		deleteMethod(path, headerKey);
	}

	protected void deleteMethod(String path) throws MethodException,HttpClientException, SocketTimeoutException {
		deleteMethod(path,null);
	}

	/**
	 * Sends DELETE and accepts any 2xx except 207. A 207 means some members could not be deleted:
	 * each href in the body is decoded, its domain prefix cut, and its own status and exception
	 * are added to one DeleteException, which is then thrown. Other failing statuses get a single
	 * exception from getDeleteMethodException.
	 */
	protected void deleteMethod(String path, HashMap headerKey) throws MethodException,HttpClientException, SocketTimeoutException {
		int statuscode = -1;
		try {
			String referer =repository.getRef();
			HttpDelete deleteMethod = new HttpDelete(normalizeUrl(path));
			deleteMethod.setHeader("Referer", referer);

			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					deleteMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}

			setDefaultHeader(deleteMethod);
			deleteMethod.build();

			HttpResponse response = repository.clientExecute(this.repository.getHttpHost(), deleteMethod, 100000, 100000);


			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(deleteMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());


			if(headerKey != null){


				Header[] header =  deleteMethod.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}


			// 207 is kept out of the success range because a Multi-Status reply to DELETE lists
			// the members that failed.
			if( (statuscode >= 200 && statuscode < 300) && statuscode != 207 ){

			}else{
				//exception処理
				String[] args = {path};
				if(statuscode == 207){ //マルチステイタス
					DeleteException metexcep = new DeleteException(this.repository.getLang(), statuscode, args);

					XMLResponseParser.parse(responseXML, statuscode, false, false);
					Enumeration en = XMLResponseParser.getResponse(path);

					while (en.hasMoreElements()) {
						ResponseEntity resp = (ResponseEntity)en.nextElement();

						String localeReslut = EncodeUtil.decodePath(resp.getHref());

						// The cut takes the domain's length from the start of the string. Example:
						// href /dav/a/b with domain /dav gives /a/b.
						if(localeReslut.indexOf(this.repository.getDomain()) != -1) localeReslut = localeReslut.substring(this.repository.getDomain().length());

						String[] args2 = {localeReslut};
						// Each failed member gets its own exception from getDeleteMethodException,
						// which is logged there, and is passed to addMultiStatus with the member's
						// status and path.
						metexcep.addMultiStatus(resp.getStatusCode(), localeReslut, getDeleteMethodException(this.repository.getLang(), resp.getStatusCode(), args2, requestXML, responseXML));

					}
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}else{
					throw getDeleteMethodException( this.repository.getLang(), statuscode, args, requestXML, responseXML);

				}

			}

		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){

			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch(DecoderException e){
			e.printStackTrace();
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}

	}

	/**
	 * Builds, without throwing, the exception for one status: DeleteException when it has a
	 * message for the status, else MethodException for the status, else MethodException with
	 * status 0. The chosen one is logged with the request and response XML before being returned.
	 */
	protected MethodException getDeleteMethodException(Locale lang, int statusCode, String[] args,String requestXML,String responseXML) {
		MethodException metexcep = new DeleteException(this.repository.getLang(), statusCode, args);
		if(!metexcep.getMessage().equals("")){
			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return (DeleteException)metexcep;
		}else{
			metexcep = new MethodException(this.repository.getLang(), statusCode, args);
			if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return metexcep;
		}
	}


	/**
	 * Copies with depth 0.
	 */
	public void copy(String path,String toPath)
			throws CopyException,MethodException,HttpClientException, SocketTimeoutException {
		copyMethod(path, toPath, 0);
	}

	/**
	 * depth is passed through unchanged to copyMethod.
	 */
	public void copy(String path,String toPath, int depth)
			throws CopyException,MethodException,HttpClientException, SocketTimeoutException {
		copyMethod(path, toPath, depth);
	}

	/**
	 * @param fromUrl
	 * @param toUrl
	 * @param depth
	 * @throws CopyException
	 * @throws MethodException
	 * @throws HttpClientException
	 */
	protected void copyMethod(String fromUrl,String toUrl,int depth)
			throws CopyException,MethodException,HttpClientException, SocketTimeoutException {
		int statuscode = -1;
		HttpResponse response = null;
		HttpEntity reqEnt = null;
		HttpEntity resEnt = null;
		try {
			String referer =repository.getRef();



			// Both ends go through normalizeUrl, so both are paths under the same domain. Any 2xx
			// except 207 is success; a 207 lists members that failed, which are collected into one
			// CopyException the same way deleteMethod does, with each path also run through
			// normalize.
			HttpCopy copyMethod = new HttpCopy(normalizeUrl(fromUrl),normalizeUrl(toUrl),true, depth);
			copyMethod.setHeader("Referer", referer);
			setDefaultHeader(copyMethod);
			copyMethod.build(this.repository);

			response =repository.clientExecute(this.repository.getHttpHost(), copyMethod, 100000, 100000);

			statuscode = response.getStatusLine().getStatusCode();
			reqEnt = copyMethod.getEntity();
			resEnt = response.getEntity();


			String requestXML = getEntityXML(reqEnt);
			String responseXML = getEntityXML(resEnt);

			if((statuscode >= 200 && statuscode < 300) && statuscode != 207 ){

			}else{

				//exception処理
				String[] args = {fromUrl,toUrl};
				if(statuscode == 207){ //マルチステイタス
					CopyException metexcep = new CopyException(this.repository.getLang(), statuscode, args);

					XMLResponseParser.parse(responseXML, statuscode, false, false);
					Enumeration en = XMLResponseParser.getResponse(fromUrl);

					while (en.hasMoreElements()) {
						ResponseEntity resp = (ResponseEntity)en.nextElement();

						String localeReslut = EncodeUtil.decodePath(resp.getHref());

						if(localeReslut.indexOf(this.repository.getDomain()) != -1) localeReslut = localeReslut.substring(this.repository.getDomain().length());

						// normalize drops a trailing slash, so href /dav/x/ with domain /dav ends
						// up as /x.
						localeReslut = normalize(localeReslut);

						String[] args2 = {localeReslut, toUrl};
						metexcep.addMultiStatus(resp.getStatusCode(), localeReslut, getCopyMethodException(this.repository.getLang(), resp.getStatusCode(), args2, requestXML, responseXML));

					}


					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}else{
					throw getCopyMethodException(this.repository.getLang(), statuscode, args, requestXML, responseXML);

				}

			}

		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){

			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch(DecoderException e){
			e.printStackTrace();
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same selection as getDeleteMethodException, with CopyException tried first.
	 */
	protected MethodException getCopyMethodException(Locale lang, int statusCode, String[] args,String requestXML,String responseXML) {
		MethodException metexcep = new CopyException(this.repository.getLang(), statusCode, args);
		if(!metexcep.getMessage().equals("")){
			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return (CopyException)metexcep;
		}else{
			metexcep = new MethodException(this.repository.getLang(), statusCode, args);
			if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return metexcep;
		}
	}

	/**
	 * Moves fromPath to toPath through moveMethod.
	 */
	public void move(String fromPath,String toPath)
			throws MoveException,MethodException,HttpClientException, SocketTimeoutException {
		moveMethod(fromPath, toPath);
	}
	/**
	 * MOVE with the same success rule and multistatus handling as copyMethod, collected into
	 * MoveException.
	 */
	protected void moveMethod(String fromUrl,String toUrl)
			throws MoveException,MethodException,HttpClientException, SocketTimeoutException {
		int statuscode = -1;
		HttpResponse response = null;
		HttpEntity reqEnt = null;
		HttpEntity resEnt = null;
		try {
			String referer =repository.getRef();

			HttpMove moveMethod = new HttpMove(normalizeUrl(fromUrl),normalizeUrl(toUrl));
			moveMethod.setHeader("Referer", referer);
			setDefaultHeader(moveMethod);
			moveMethod.build(this.repository);

			response =   repository.clientExecute(this.repository.getHttpHost(), moveMethod, 100000, 100000);


			statuscode = response.getStatusLine().getStatusCode();
			reqEnt = moveMethod.getEntity();
			resEnt = response.getEntity();

			String requestXML = getEntityXML(reqEnt);
			String responseXML = getEntityXML(resEnt);


			if((statuscode >= 200 && statuscode < 300) && statuscode != 207 ){

			}else{
				HeaderIterator refusal = moveMethod.headerIterator("X-NG-REFUSAL-EXTENSION");
				if(refusal != null && refusal.hasNext()){
					Header h = refusal.nextHeader();
					if(h != null){
						String[] refusalArgs = {h.getValue()};
						statuscode = 1;
						throw new MoveException( this.repository.getLang(), 1, refusalArgs);
					}
				}
				//exception処理
				String[] args = {fromUrl,toUrl};
				if(statuscode == 207){ //マルチステイタス
					MoveException metexcep = new MoveException(this.repository.getLang(), statuscode, args);

					XMLResponseParser.parse(responseXML, statuscode, false, false);
					Enumeration en = XMLResponseParser.getResponse(fromUrl);

					while (en.hasMoreElements()) {
						ResponseEntity resp = (ResponseEntity)en.nextElement();

						String localeReslut = EncodeUtil.decodePath(resp.getHref());

						if(localeReslut.indexOf(this.repository.getDomain()) != -1) localeReslut = localeReslut.substring(this.repository.getDomain().length());

						localeReslut = normalize(localeReslut);

						String[] args2 = {localeReslut, toUrl};
						metexcep.addMultiStatus(resp.getStatusCode(), localeReslut, getMoveMethodException(this.repository.getLang(), resp.getStatusCode(), args2,requestXML,responseXML));



					}


					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}else{
					throw getMoveMethodException(this.repository.getLang(), statuscode, args, requestXML, responseXML);

				}

			}

		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){

			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch(DecoderException e){
			e.printStackTrace();
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same selection as getDeleteMethodException, with MoveException tried first.
	 */
	protected MethodException getMoveMethodException(Locale lang, int statusCode, String[] args,String requestXML,String responseXML) {
		MethodException metexcep = new MoveException(this.repository.getLang(), statusCode, args);
		if(!metexcep.getMessage().equals("")){
			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return (MoveException)metexcep;
		}else{
			metexcep = new MethodException(this.repository.getLang(), statusCode, args);
			if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

			metexcep.setRequestXML(requestXML);
			metexcep.setResponseXML(responseXML);
			metexcep.logging();
			return metexcep;
		}
	}

	/**
	 * ファイルをアップロードする。<br>
	 *
	 * @param path		保存先フォルダのパス
	 * @param filename	ファイル名
	 * @param ins		アップロードするときにファイルから読み込んだ{@link InputStream}
	 * @param length	ファイルの容量
	 * @param overwrite	true:上書き　false:上書きしない
	 * @throws PutException
	 * @throws PutCanceledException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IOException ファイル読み込み時のエラー
	 */
	public void put(String path,String filename,InputStream ins,long length,boolean overwrite)
			throws PutException,PutCanceledException,MethodException,HttpClientException, IOException {
		put(path, filename, ins, length, overwrite, null);
	}

	/**
	 * ファイルをアップロードする。<br>
	 *
	 * @param path		保存先フォルダのパス
	 * @param filename	ファイル名
	 * @param ins		アップロードするときにファイルから読み込んだ{@link InputStream}
	 * @param length	ファイルの容量
	 * @param overwrite	true:上書き　false:上書きしない
	 * @param headerKey HTTPヘッダーのキーに対する値が格納されているHashMap
	 * @throws PutException
	 * @throws PutCanceledException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IOException ファイル読み込み時のエラー
	 */
	public void put(String path,String filename,InputStream ins,long length,boolean overwrite, HashMap headerKey)
			throws PutException,PutCanceledException,MethodException,HttpClientException, IOException {
		// Before uploading, a depth-0 PROPFIND on the target reads readonly, lockdiscovery and
		// resourcetype. The upload is refused with PutCanceledException code 1 when readonly is 1,
		// code 3 when locks exist and none is owned by the login id, code 4 when the target is a
		// collection, and code 0 when the lookup succeeded and overwrite is false. absolutePath is
		// normalize(path)+normalize(filename): docs and a.txt give /docs/a.txt.
		String absolutePath = normalize(path)+normalize(filename);
		String readonly = "";
		String ifToken = null;
		try{

			String spath;
			if(path.endsWith("/"))  spath = path+filename;
			else spath = path+"/"+filename;

			Vector requestProperties = new Vector();
			requestProperties.add(new PropertyName("http://www.velvenia.co.jp/proself/", "readonly"));
			requestProperties.add(new PropertyName("DAV:", "lockdiscovery"));
			requestProperties.add(new PropertyName("DAV:", "resourcetype"));

			Enumeration<Property> propFindDetail = propfind(spath , 0 ,requestProperties);

			String resourcetype = "";

			LockDiscoveryProperty lockdiscoveryProperty = null;
			while (propFindDetail.hasMoreElements()) {
				Property p = propFindDetail.nextElement();
				if(p.getLocalName().equals("readonly")){
					readonly = p.getPropertyAsString();
				}else if(p.getLocalName().equals("lockdiscovery")){
					lockdiscoveryProperty = (LockDiscoveryProperty)p;
				}else if(p.getLocalName().equals("resourcetype")){
					resourcetype = p.getPropertyAsString();
				}
			}



			if(readonly.equals("1") ){
				String[] args = {filename};
				throw new PutCanceledException(this.repository.getLang(),1, args);
			}


			if(lockdiscoveryProperty != null){
				Lock[] locks = lockdiscoveryProperty.getActiveLocks();

				if(locks != null){
					// When a lock owned by the login id exists, its token is kept and later sent
					// in the If header of the PUT.
					Lock lock = hasLock(locks, this.repository.getLoginid());
					if(lock != null){
						ifToken = lock.getLockToken();
					}else{
						String[] args = {filename};
						throw new PutCanceledException(this.repository.getLang(), 3, args);
					}
				}

			}
			if(resourcetype != null && resourcetype.equals("COLLECTION")){
				String[] args = {filename};
				throw new PutCanceledException(this.repository.getLang(), 4, args);
			}

			if(!overwrite){
				//上書禁止であればPROPFINDでの検索結果があった場合の処理を実施させる。
				String[] args = {filename};
				throw new PutCanceledException(this.repository.getLang(), 0, args);
			}else{
				//あった場合は削除処理
				try{
					delete(spath);
				}catch(Exception ce){

					//削除出来なくても存在は無視する。
				}
			}
		}catch(MethodException e){
			//PROPFINDに失敗した場合もアップロードを続行する
		}
		// Reached after the checks pass or when the PROPFIND raised MethodException; ifToken stays
		// null unless a matching lock was found.
		putMethod(absolutePath,ins,length,ifToken,headerKey);
	}


	protected void putMethod(String path,InputStream ins,long length,String ifToken)
			throws PutException,PutCanceledException,MethodException,HttpClientException, IOException {
		putMethod(path,ins,length,ifToken,null);
	}

	/**
	 * Uploads the stream in one PUT. The stream is wrapped in FirstBufferdInputStream and sent as
	 * an entity declared as exactly length bytes; the caller's stream is closed in finally
	 * whatever the outcome.
	 */
	protected void putMethod(String path,InputStream ins,long length,String ifToken, HashMap headerKey)
			throws PutException,PutCanceledException,MethodException,HttpClientException, IOException {
		int statuscode = -1;
		try {
			String referer =repository.getRef();



			HttpPut putMethod = new HttpPut(normalizeUrl(path));

			FirstBufferdInputStream buf = new FirstBufferdInputStream(ins);
			InputStreamEntity bios = new InputStreamEntity(buf, length);
			putMethod.setEntity(bios);

			// Marks the upload with an empty X-NG-ENABLE-RESUME header and a Content-Range
			// covering the whole body from byte 0; for length 1000 the range is bytes 0-999/1000.
			putMethod.setHeader("X-NG-ENABLE-RESUME","");
			putMethod.setHeader("Referer", referer);

			long startByte = 0;

			// Rangeヘッダで終了は「content-length - 1」になる。
			putMethod.setHeader("Content-Range", "bytes "+Long.toString(startByte)+"-"+Long.toString(length-1)+"/"+Long.toString(length));


			// The If header pairs the normalized target URL with the lock token in the WebDAV
			// tagged-list form.
			if(ifToken != null) putMethod.setHeader("If", "<"+normalizeUrl(path)+"> (<"+ifToken+">)");

			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					putMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}
			setDefaultHeader(putMethod);

			// Adds a Basic Proxy-Authorization header computed from the repository's proxy
			// credentials before the request is sent.
			if(this.repository.getProxy_credentials() != null){
				putMethod.addHeader("Proxy-Authorization",new BasicScheme().authenticate(this.repository.getProxy_credentials(), putMethod).getValue());
			}

			HttpResponse response = repository.clientExecute(this.repository.getHttpHost(), putMethod, 100000, 100000);

			statuscode = response.getStatusLine().getStatusCode();
			// The body is consumed right after the status is read; only the status and headers are
			// used afterwards.
			if(response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}



			if(headerKey != null){


				Header[] header =  putMethod.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}


			if(statuscode >= 200 && statuscode < 300 ){

			}else{
				//exception処理
				String[] args = {normalize(path)};

				// When the server sends X-NG-REFUSAL-EXTENSION, its value replaces the path as the
				// message argument of the exception.
				HeaderIterator refusal = response.headerIterator("X-NG-REFUSAL-EXTENSION");
				if(refusal != null && refusal.hasNext()){
					Header h = refusal.nextHeader();
					if(h != null){
						args[0] = h.getValue();
					}
				}
				MethodException metexcep = new PutException(this.repository.getLang(), statuscode, args);

				if(!metexcep.getMessage().equals("")){
					metexcep.logging();
					throw (PutException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), statuscode, args);

					metexcep.logging();
					throw metexcep;
				}
			}
		} catch(IOException e){
			// A SocketException whose message contains Connection reset becomes MethodException
			// with status 400. It is thrown from inside a catch block, so the Throwable catch
			// below does not wrap it.
			if(e instanceof SocketException){
				if(e.getMessage().indexOf("Connection reset") != -1){

					throw new MethodException(this.repository.getLang(), 400);
				}

			}
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{

			// ins is closed on every path, so callers must not reuse the stream after put returns
			// or throws.
			if(ins != null) ins.close();

		}


	}


	/**
	 * Depth-0 PROPFIND without a name list; the returned properties are copied into a Vector in
	 * the order received.
	 */
	public Vector propfindall(String path)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		Enumeration result = propfindMethod(path, 0, null);


		Vector result_vec = new Vector();
		while (result.hasMoreElements()) {
			result_vec.add((Property)result.nextElement());

		}
		return(result_vec);
	}

	/**
	 * リストをとる
	 * @param path PATH
	 * @return
	 * @throws {@link PropfindException} HTTPResponse が207以外が返ってきたりした場合に発生します。
	 * @throws {@link MethodException} ProselfがサポートしていないWebDAVMethodを発行した時などに発生します。
	 * @throws {@link HttpClientException}通信エラー発生時に発生します。
	 * @throws {@link SocketTimeoutException }ソケットタイムアウト時に発生します。
	 */
	protected ArrayList listName(String path)
			throws PropfindException,MethodException,HttpClientException, SocketTimeoutException {
		// Lists the display names of a collection's members with a depth-1 PROPFIND for
		// displayname. The collection's own entry is skipped by comparing each decoded href with
		// domain plus the normalized path. Example: domain /dav and path /docs/ give /dav/docs, so
		// that entry is dropped while /dav/docs/a adds its displayname.
		Vector propNames = new Vector();

		propNames.add(new PropertyName("DAV:", "displayname"));

		Enumeration result = propfindMethod(path, 1, propNames);

		ArrayList list = new ArrayList();

		String nickPath = normalize(path.endsWith("/") ? path.substring(0, path.length()-1) : path);

		String fulPath = this.repository.getDomain()+nickPath;

		while (result.hasMoreElements()) {

			ResponseEntity resp = (ResponseEntity)result.nextElement();
			String href = resp.getHref();
			try{
				href = EncodeUtil.decodePath(href);
			}catch(DecoderException e){
				logger.error(e,e);
			}


			if(href.equals(fulPath)) continue;

			Enumeration en = resp.getProperties();

			while (en.hasMoreElements()) {
				Property pt = (Property)en.nextElement();


				if(pt.getLocalName().equals("displayname")){

					list.add(pt.getPropertyAsString());
				}
			}
		}

		return(list);
	}

	/**
	 * Optionsメソッドで端末設定を取得し、リモートワイプと自動ログイン時間を判定する。
	 * @param option
	 * @return 常にfalse
	 * @throws HttpClientException
	 * @throws FailedProselfLoginException
	 */
	public boolean autoLoginOptionsMethod(HashMap option)
			throws SocketTimeoutException,HttpClientException, FailedProselfLoginException {


		HttpResponse response = null;
		int statuscode = -1;
		try {
			// Sends OPTIONS to the domain root with an empty X-NG-Device-Config request header;
			// option entries with non-null values become extra request headers.
			HttpOptions optionsMethod = new HttpOptions(this.repository.domain+"/");
			optionsMethod.addHeader("Referer", this.repository.getRef());
			optionsMethod.addHeader("X-NG-Device-Config","");
			setDefaultHeader(optionsMethod);
			if(option != null){
				for(Object o : option.keySet()){
					String optValue = (String)option.get(o);
					if(optValue != null) optionsMethod.setHeader(o.toString(), optValue);
				}
			}

			response = repository.clientExecute(this.repository.getHttpHost(), optionsMethod, 100000, 100000);
			statuscode = response.getStatusLine().getStatusCode();

			Header[] h = response.getAllHeaders();

			String time = "-1";
			boolean wipe = false;
			boolean auto = false;
			// Each X-NG-Device-Config response header is split on commas. A token equal to w sets
			// wipe; a token longer than two characters that contains a sets time to everything
			// after its first two characters. Example: the token a=600 gives time 600 and later an
			// autoLoginTime of now plus 600000 milliseconds.
			for(int i = 0 ; i < h.length ; i++){

				if(h[i].getName().equals("X-NG-Device-Config")){

					String[] parames = h[i].getValue().split(",");
					for(int j = 0 ; j < parames.length ; j++){

						if(parames[j].equals("w")) wipe = true;
						if(parames[j].indexOf("a") != -1 && parames[j].length() > 2){
							time = parames[j].substring(2,parames[j].length());
							auto = true;
						}
					}
				}
			}

			// Wipe takes precedence over any time: the login-failure exception wrapping
			// RemoteWipeException is thrown and autoLoginTime keeps its old value.
			if(wipe){

				throw new FailedProselfLoginException(new RemoteWipeException( new DefaultHttpClient(),""));

			}else{

				if(auto){ //時間指定あり

					// A time of -1, as from the token a=-1, leaves autoLoginTime unchanged; a
					// non-numeric time makes parseLong throw, which the Throwable catch turns into
					// HttpClientException.
					if(!time.equals("-1")){
						this.autoLoginTime = System.currentTimeMillis() + Long.parseLong(time)*1000;
					}

				}else{ //時間指定なし
					// With no time token, auto-login never lapses.
					this.autoLoginTime = Long.MAX_VALUE;
				}
			}

		}catch (FailedProselfLoginException e) {
			// Rethrown as is; the Throwable catch below would otherwise wrap it.
			throw e;
		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return(false);
	}

	/**
	 * Optionsメソッドを実行し、optionに含まれるキーのレスポンスヘッダー値を格納する
	 * @param option
	 * @return HttpResponse
	 * @throws HttpClientException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse optionsMethod(HashMap option)
			throws HttpClientException, MethodException, ClientProtocolException,IOException, SocketTimeoutException  {


		// OPTIONS on the domain root. option works both ways: non-null values are sent as headers,
		// and each key matching a response header name receives that header's value, so a key
		// mapped to null acts as a pure query. The returned response has had its body consumed in
		// finally, so only its status and headers are usable, and every failure comes back as
		// HttpClientException.
		HttpResponse response = null;

		int statuscode = -1;
		try {
			HttpOptions optionsMethod = new HttpOptions(this.repository.domain+"/");
			optionsMethod.addHeader("Referer", this.repository.getRef());
			setDefaultHeader(optionsMethod);
			if(option != null){
				for(Object o : option.keySet()){
					String optValue = (String)option.get(o);
					if(optValue != null) optionsMethod.setHeader(o.toString(), optValue);
				}
			}

			response = repository.clientExecute(this.repository.getHttpHost(), optionsMethod, 300000, 300000);
			statuscode = response.getStatusLine().getStatusCode();
			if(option != null){

				Header[] h =  response.getAllHeaders();
				for(int i = 0 ; i < h.length ; i++){

					if(option.containsKey(h[i].getName())){

						option.put(h[i].getName(), h[i].getValue());

					}

				}

			}

			return(response);

		}catch (Throwable  re) {
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * プロパティ値を変更する
	 */
	public void proppatch(String path,Vector vector)
			throws ProppatchException,MethodException,HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		proppatchMethod(path, vector, null, null);
	}


	/**
	 * lockToken is sent in an If header together with the normalized target URL.
	 */
	public void proppatch(String path, Vector vector, String lockToken)
			throws ProppatchException,MethodException,HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		proppatchMethod(path, vector, lockToken, null);
	}


	public void proppatch(String path, Vector vector, HashMap headerKey)
			throws ProppatchException, MethodException,HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		proppatchMethod(path, vector, null, headerKey);
	}
	/**
	 * プロパティ値を変更する
	 * @param path
	 * @param vector
	 * @param lockToken
	 * @param headerKey
	 * @throws ProppatchException 他のException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws SocketTimeoutException
	 * @throws PasswordExpiredUpdateException パスワード期限切れ時
	 */
	protected void proppatchMethod(String path, Vector vector, String lockToken, HashMap headerKey)
			throws ProppatchException,MethodException,HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();


			HttpPropPatch proppatchMethod;
			// These two system operation paths are resolved against the repository context path
			// through normalizeContextPathUrl instead of against the domain.
			if (path.equals("/system/operation/deviceremotewipe") || path.equals("/system/operation/passwordupdate")){
				proppatchMethod = new HttpPropPatch(normalizeContextPathUrl(path));
			} else {
				proppatchMethod = new HttpPropPatch(normalizeUrl(path));
			}
			proppatchMethod.setHeader("Referer", referer);

			if(lockToken != null) proppatchMethod.setHeader("If", "<"+normalizeUrl(path)+"> (<"+lockToken+">)");
			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					proppatchMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}

			setDefaultHeader(proppatchMethod);
			// Each PropertySet in vector becomes a set entry when isAdd() is true, otherwise a
			// remove entry, all in one request. A null vector sends no property changes.
			if(vector != null){
				Enumeration en = vector.elements();
				while (en.hasMoreElements()) {
					PropertySet pSet = (PropertySet)en.nextElement();
					if(pSet.isAdd()){
						proppatchMethod.addPropertyToSet(pSet.getName(), pSet.getValue(), "S", pSet.getNamespace());
					}else{
						proppatchMethod.addPropertyToRemove(pSet.getName(), "S", pSet.getNamespace());
					}

				}
			}

			proppatchMethod.build();
			response =   repository.clientExecute(this.repository.getHttpHost(), proppatchMethod, 100000, 100000);


			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(proppatchMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());


			if(headerKey != null){


				Header[] header =  response.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}

			// The password-update failure header is checked before the status: when present,
			// PasswordExpiredUpdateException with the header value is thrown whatever the status,
			// and the first catch below rethrows it unchanged.
			Header[] headerList = response.getAllHeaders();
			for (int i = 0;i < headerList.length; i++) {
				if (headerList[i].getName().equals("X-NG-PasswordUpdate-Failed-Reason-Code") ){
					throw new PasswordExpiredUpdateException(headerList[i].getValue()) ;
				}
			}

			// Only 207 counts as success, as in setProperty.
			if(statuscode == 207){
			}else{

				//exception処理
				String[] args = {path};
				MethodException metexcep = new ProppatchException(this.repository.getLang(), statuscode, args);
				if(!metexcep.getMessage().equals("")){
					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw (ProppatchException)metexcep;
				}else{
					metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

					metexcep.setRequestXML(requestXML);
					metexcep.setResponseXML(responseXML);
					metexcep.logging();
					throw metexcep;
				}

			}

		} catch (PasswordExpiredUpdateException e){
			throw e;
		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){
			logger.error("proppatch HttpClientException(3)");
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * head
	 */
	public void head(String path, HashMap headerKey)
			throws MethodException,HttpClientException {
		headMethod(path, headerKey);
	}

	/**
	 * HEAD with optional caller headers; any 2xx succeeds and nothing is returned. headerKey is
	 * only sent here, never filled from the response.
	 */
	protected void headMethod(String path, HashMap headerKey)
			throws MethodException,HttpClientException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =this.repository.getRef();
			HttpHead headMethod = new HttpHead(normalizeUrl(path));
			headMethod.setHeader("Referer", referer);
			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					headMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}

			setDefaultHeader(headMethod);
			response =  repository.getHttpClient().execute(this.repository.getHttpHost(), headMethod);

			statuscode = response.getStatusLine().getStatusCode();

			String responseXML = getEntityXML(response.getEntity());

			if(statuscode >= 200 && statuscode < 300 ){


			}else{
				//exception処理
				String[] args = {path};
				MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
				if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

				metexcep.logging();
				throw metexcep;
			}

		} catch(IOException e){
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * getMethod
	 */
	protected void getMethod(FileDownLoadProcessor processor,String path, String fullName, String etag, boolean packetCheck,String range)
			throws MethodException,HttpClientException {
		int statuscode = -1;
		int l = 0;
		String lastModified = null;
		String eTag= null;
		String responseContentRange = null;
		HttpResponse response = null;
		try {
			String referer =this.repository.getRef();


			// Downloads path/fullName and hands the body stream to processor.downLoad together
			// with the Content-Length value.
			HttpGet getMethod = new HttpGet(normalizeUrl(path + "/" + fullName));
			getMethod.setHeader("Referer", referer);
			setDefaultHeader(getMethod);
			// If-None-Match carries the caller's etag unchanged.
			if(etag != null) getMethod.setHeader("If-None-Match", etag);

			response = this.repository.getHttpClient().execute(this.repository.getHttpHost(), getMethod);

			statuscode = response.getStatusLine().getStatusCode();

			// Headers are matched on their lowercased name-and-value text. Content-Length is found
			// by containment and parsed after removing the name and spaces: content-length: 1234
			// gives 1234. A value beyond the int range fails to parse; the exception is logged,
			// the loop stops there, and later headers such as etag are not read.
			try{
				Header[] hd = response.getAllHeaders();
				String conLen = "Content-Length:".toLowerCase();
				String strHead = null;
				for(int i = 0 ; i < hd.length ; i++){
					Header head = hd[i];
					strHead = head.toString().toLowerCase().trim();
					if(strHead.indexOf(conLen) != -1){

						l = Integer.parseInt(strHead.replace(conLen, "").replaceAll(" ", ""));

					}
					else if(strHead.startsWith("etag:")){
						eTag = head.getValue();
					}else if(strHead.startsWith("last-modified:")){
						lastModified = head.getValue();
					}else if(strHead.startsWith("content-range:")){
						responseContentRange = head.getValue();
					}

				}

			}catch(Exception e){
				logger.error(e,e);
			}


			if(statuscode >= 200 && statuscode < 300 ){
				//パケットチェックが必要である　または　リジュームを行う場合は　ETAGとLASTMODIFIEDをセットする。
				if(this.repository.getDownloadredume().intValue() == 1 || packetCheck){
					processor.setETag(eTag);
					processor.setLastModified(lastModified);
				}


				// The status goes to processor before the download, and a 206 also passes the
				// Content-Range value.
				processor.setResponseCode(statuscode);
				//ResponseがRange処理をした結果のステータスコードの場合はContentRangeをセットする
				if(statuscode == 206){
					processor.setContentRange(responseContentRange);
				}
				// The content stream is handed over while the response is still open; the finally
				// block consumes whatever processor leaves unread.
				processor.downLoad(response.getEntity().getContent(), l);

			}else{
				//exception処理
				String[] args = {path+fullName};
				// For a non-2xx status, including 304 after a matching If-None-Match, a
				// MethodException is built; like any failure inside the try it reaches the catch
				// blocks and leaves as HttpClientException.
				MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
				if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

				metexcep.logging();
				throw metexcep;
			}

		} catch(IOException e){
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same as the four-argument form without extra headers.
	 */
	public HttpResponse getMethod(String path, String fullName, String etag)
			throws MethodException,HttpClientException, SocketTimeoutException {
		return getMethod(path, fullName, etag, null);
	}

	/**
	 * Returns the open response on any 2xx; the caller then owns its entity and has to consume or
	 * close it, since nothing here does. On other statuses the body is consumed before the
	 * exception is built.
	 */
	public HttpResponse getMethod(String path, String fullName, String etag, Map<String, String> headers)
			throws MethodException,HttpClientException, SocketTimeoutException {
			int statuscode = -1;
			HttpResponse response = null;
			try {
				String referer =this.repository.getRef();

				HttpGet getMethod = new HttpGet(normalizeUrl(path + "/" + fullName));
				getMethod.setHeader("Referer", referer);
				setDefaultHeader(getMethod);

				if(etag != null) getMethod.setHeader("If-None-Match", etag);
				// Caller headers are set after the defaults and the etag, so they replace
				// same-named headers, If-None-Match included.
				if(headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						getMethod.setHeader(entry.getKey(), entry.getValue());
					}
				}

				response =  repository.clientExecute(this.repository.getHttpHost(), getMethod, 100000, 100000);

				statuscode = response.getStatusLine().getStatusCode();

				if(statuscode >= 200 && statuscode < 300 ){

					return response;

				}else{
					//exception処理
					String[] args = {path+fullName};
					if(response.getEntity() != null) try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
					MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
					if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

					metexcep.logging();
					throw metexcep;
				}

			} catch(SocketTimeoutException e){
				logger.error(e,e);
				throw e;
			} catch(IOException e){
				logger.error(e,e);
				throw new HttpClientException(this.repository.getLang(), 2, e);
			} catch(java.lang.Throwable re){
				throw new HttpClientException(this.repository.getLang(), statuscode, re);
			}

	}
	/**
	 * AclProperty aclfindMethod(String)
	 */
	public AclProperty aclfindMethod(String path)
			throws HttpClientException,MethodException, SocketTimeoutException {
		try {
			AclProperty prop = null;
			Vector v = new Vector();
			v.addElement("acl");
			Enumeration result = propfindMethod(path, 0, v);

			while (result.hasMoreElements()) {
				Property pe = (Property)result.nextElement();
				if (pe instanceof AclProperty) {
					prop = ((AclProperty)pe);
				}
			}
			return prop;
		} catch (PropfindException e) {
			// Only the PropfindException's number is carried into the new MethodException; its
			// request and response XML are not.
			throw new MethodException(this.repository.getLang(),e.getNumber());
		}
	}



	public LockDiscoveryProperty getLock(String path)
			throws HttpClientException,MethodException, SocketTimeoutException {
		return(lockfindMethod(path));
	}

	/**
	 * LockDiscoveryProperty lockfindMethod(String)
	 */
	protected LockDiscoveryProperty lockfindMethod(String path)
			throws HttpClientException,MethodException, SocketTimeoutException {
		try {
			LockDiscoveryProperty  prop = null;
			Vector v = new Vector();
			v.addElement("lockdiscovery");
			Enumeration result = propfindMethod(path, 0, v);

			while (result.hasMoreElements()) {
				Property pe = (Property)result.nextElement();
				if (pe instanceof LockDiscoveryProperty) {
					prop = ((LockDiscoveryProperty)pe);


				}

			}
			return prop;
		} catch (PropfindException e) {
			throw new MethodException(this.repository.getLang(),e.getNumber());
		}
	}


	/**
	 * Same pattern for principal-collection-set, but a PropfindException propagates unchanged.
	 */
	public PrincipalCollectionSetProperty principalCollectionSetFindMethod(String path)
			throws PropfindException,HttpClientException,MethodException, SocketTimeoutException {
		Vector propNames = new Vector();
		propNames.addElement("principal-collection-set");

		Enumeration  results = propfindMethod(path, 0, propNames);

		PrincipalCollectionSetProperty prop = null;

		while (results.hasMoreElements()) {
			Property pe = (Property)results.nextElement();
			if (pe instanceof PrincipalCollectionSetProperty) {
				prop = (PrincipalCollectionSetProperty)pe;

			}
		}
		return(prop);
	}


	public void acl(String path, Ace[] add, String imcomingAcl)
			throws HttpClientException,MethodException {
		aclMethod(path, add, imcomingAcl);
	}

	public void acl(String path, Ace[] add, String imcomingAcl, HashMap headerKey)
			throws HttpClientException,MethodException {
		aclMethod(path, add, imcomingAcl, headerKey);
	}


	/**
	 * void aclMethod(String path,Ace[] add, String imcomingAcl)<br>
	 * imcomingAclを指定するとX-NG-ACL-INHERITABLE-FALSEヘッダーとして送信する
	 */
	protected void aclMethod(String path, Ace[] add, String imcomingAcl)
			throws HttpClientException,MethodException {
		aclMethod(path, add, imcomingAcl, null);
	}

	/**
	 * void aclMethod(String path, Ace[] add, String imcomingAcl, HashMap headerKey)
	 * @param path
	 * @param add
	 * @param imcomingAcl
	 * @param headerKey
	 * @throws HttpClientException
	 * @throws MethodException
	 */
	protected void aclMethod(String path, Ace[] add, String imcomingAcl, HashMap headerKey)
			throws HttpClientException,MethodException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();


			HttpAcl aclMethod = new HttpAcl(normalizeUrl(path));
			aclMethod.setHeader("Referer", referer);
			// imcomingAcl, when non-empty, is path-encoded and sent as the
			// X-NG-ACL-INHERITABLE-FALSE header.
			if(imcomingAcl != null && imcomingAcl.length() > 0) aclMethod.setHeader("X-NG-ACL-INHERITABLE-FALSE", EncodeUtil.encodePath(imcomingAcl));

			if(headerKey != null){

				for(Object key : headerKey.keySet()){

					aclMethod.setHeader(key.toString(), (String)headerKey.get(key));
				}

			}
			setDefaultHeader(aclMethod);
			// Each Ace in add is added before build(); an empty array sends no entries, and a null
			// array fails here and ends as HttpClientException.
			for (int i=0; i< add.length; i++) aclMethod.addAce(add[i]);
			aclMethod.build();


			response =  repository.getHttpClient().execute(this.repository.getHttpHost(), aclMethod);


			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(aclMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());

			if(headerKey != null){


				Header[] header =  aclMethod.getAllHeaders();

				for(int i = 0 ; i < header.length ; i++){

					if(headerKey.containsKey(header[i].getName())){

						headerKey.put(header[i].getName(), header[i].getValue());

					}

				}
			}

			// Any 2xx counts as success for ACL.
			if(statuscode >= 200 && statuscode < 300 ){

			}else{
				//exception処理
				String[] args = {path};
				MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
				if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

				metexcep.setRequestXML(requestXML);
				metexcep.setResponseXML(responseXML);
				metexcep.logging();
				throw metexcep;
			}

		} catch(IOException e){
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * ownerが一致するロックを返す
	 */
	public Lock hasLock(Lock[] locks,String url){
		// Returns the first lock whose owner string equals url exactly; null for a null array or
		// when none matches. put calls it with the login id.
		if(locks == null) return(null);

		for(int i = 0 ; i < locks.length ; i++){
			if(locks[i].getOwner().equals(url)) return(locks[i]);
		}

		return(null);

	}

	public void lock(String path) throws HttpClientException,MethodException, SocketTimeoutException {
		lockMethod(path, this.repository.getLoginid());
	}
	public void lock(String path,String owner) throws HttpClientException,MethodException, SocketTimeoutException {
		lockMethod(path, owner);
	}

	protected void lockMethod(String path,String ownerName) throws HttpClientException,MethodException, SocketTimeoutException {
		int statuscode = -1;
		HttpResponse response = null;
		try {

			// For a server version whose first dot-separated part is below 4, the custom readonly
			// property is set to 2 before locking. Example: 3.2.1 splits to 3, so the property is
			// set; 4.0, or a version that fails to parse, skips it.
			if(repository.getProselfServerVersion() != null){
				String proselfServerVersion = repository.getProselfServerVersion();
				boolean readonly = false;
				try {
					 String[] proselfServerVersionSplit = proselfServerVersion.split("\\.");
					 readonly = Integer.parseInt(proselfServerVersionSplit[0]) < 4;
				} catch (Exception e) {
					// nop
				}
				if(readonly){
					setProperty(path,"http://www.velvenia.co.jp/proself/","readonly","2");
				}
			}

			String referer =repository.getRef();
			HttpLock lockMethod = new HttpLock(normalizeUrl(path));
			lockMethod.setHeader("Referer", referer);
			setDefaultHeader(lockMethod);

			// ownerName is set on the request before build(); lock(String) uses the login id, the
			// same value put's hasLock check compares lock owners with.
			lockMethod.setOwner(ownerName);

			lockMethod.build();


			response = repository.clientExecute(this.repository.getHttpHost(), lockMethod, 100000, 100000);

			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(lockMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());


			//正常status

			if(statuscode >= 200 && statuscode < 300 ){

			}else{
				//exception処理
				String[] args = {path};
				MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
				if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

				metexcep.setRequestXML(requestXML);
				metexcep.setResponseXML(responseXML);
				metexcep.logging();
				throw metexcep;
			}
		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void unlock(String path,String lockToken)  throws HttpClientException,MethodException, SocketTimeoutException {
		unlockMethod(path, lockToken);
	}

	/**
	 * UNLOCK with the given token through clientExecute; any 2xx succeeds.
	 */
	protected void unlockMethod(String path,String lockToken)  throws HttpClientException,MethodException, SocketTimeoutException {
		int statuscode = -1;
		HttpResponse response = null;
		try {
			String referer =repository.getRef();
			HttpUnlock unlockMethod = new HttpUnlock(normalizeUrl(path));
			unlockMethod.setHeader("Referer", referer);
			unlockMethod.setLockToken(lockToken);
			setDefaultHeader(unlockMethod);

			response = repository.clientExecute(this.repository.getHttpHost(), unlockMethod, 100000, 100000);

			statuscode = response.getStatusLine().getStatusCode();

			String requestXML = getEntityXML(unlockMethod.getEntity());
			String responseXML = getEntityXML(response.getEntity());

			if(statuscode >= 200 && statuscode < 300 ){

			}else{
				String[] args = {path};
				MethodException metexcep = new MethodException(this.repository.getLang(), statuscode, args);
				if(metexcep.getMessage().equals("")) metexcep = new MethodException(this.repository.getLang(), 0, args);

				metexcep.setRequestXML(requestXML);
				metexcep.setResponseXML(responseXML);
				metexcep.logging();
				throw metexcep;
			}
		} catch(SocketTimeoutException e){
			logger.error(e,e);
			throw e;
		} catch(IOException e){
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * OPTIONS on the given path; true only for status 200 with the server version response header
	 * present, false for any other status. Protocol errors map to code 1 here rather than 0.
	 */
	public boolean isProselfServer(String path) throws HttpClientException{
		int statuscode = -1;
		String referer =repository.getRef();
		HttpResponse response = null;
		try{
			HttpOptions optionsMethod = new HttpOptions(normalizeUrl(path));
			optionsMethod.setHeader("Referer", referer);
			setDefaultHeader(optionsMethod);
			response =  repository.getHttpClient().execute(this.repository.getHttpHost(), optionsMethod);

			statuscode = response.getStatusLine().getStatusCode();

			if(statuscode == 200){ //OK
				Header h = response.getFirstHeader("X-NG-Proself-Version");
				if(h != null){
					return(true);
				}else{
					return(false);
				}
			}

			return(false);

		} catch (ClientProtocolException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 1, e);
		} catch (IOException e) {
			logger.error(e,e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		}  catch(Throwable re){
			throw new HttpClientException(this.repository.getLang(), statuscode, re);
		}finally{
			if(response != null && response.getEntity() != null) try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 *  パス文字列の区切りを"/"に揃え、
	 *  "/./" や "/../" があった場合に正規化する処理
	 * @param path
	 * @return
	 */
	public static String normalize(String path) {

		if (path == null)
			return null;

		// Create a place for the normalized path
		String normalized = path;

		if (normalized.indexOf('\\') >= 0)
			normalized = normalized.replace('\\', '/');

		if (!normalized.startsWith("/"))
			normalized = "/" + normalized;

		// Removes /./ segments first, then resolves /../ by cutting back to the previous slash,
		// then collapses //, then drops one trailing slash. Example: a\b/./c/../d// becomes
		// /a/b/./c/../d//, then /a/b/c/../d//, then /a/b/d//, then /a/b/d/, and finally /a/b/d.
		while (true) {

			int index = normalized.indexOf("/./");
			if (index<0) break;
			normalized = normalized.substring(0, index) +
				normalized.substring(index + 2);

		}


		while (true) {

			int index = normalized.indexOf("/../");
			if (index<0) break;
			// A /../ at the very start cannot climb higher, so the whole result becomes / and the
			// rest is discarded: /../x gives /.
			if (index == 0) return("/");

			int index2 = normalized.lastIndexOf('/', index - 1);
			normalized = normalized.substring(0, index2) +
				normalized.substring(index + 3);

		}


		while (true) {

			int index = normalized.indexOf("//");
			if (index<0) break;
			normalized = normalized.substring(0, index) +
				normalized.substring(index + 1);

		}


		// The root / keeps its only slash.
		if (normalized.endsWith("/") && normalized.length() > 1)
			normalized = normalized.substring(0, normalized.length() - 1);


		return normalized;

	}

	/**
	 * Builds the request URI: the normalized path appended to the domain, normalized again, then
	 * path-encoded. Only the root keeps a trailing slash: with domain /dav, path / gives /dav/
	 * while /docs/ gives /dav/docs.
	 */
	protected String normalizeUrl(String url) throws UnsupportedEncodingException{

		url = normalize(url);

		String str = normalize(this.repository.getDomain()+url);


		if(url.equals("/") && !str.equals("/")) str += "/";
		str = EncodeUtil.encodePath(str);


		return(str);
	}

	/**
	 * Same as normalizeUrl but prefixed with the repository context path; used for the two system
	 * operation paths in proppatchMethod.
	 */
	protected String normalizeContextPathUrl(String url) throws UnsupportedEncodingException{

		url = normalize(url);

		String str = normalize(this.repository.getContextPath()+url);


		if(url.equals("/") && !str.equals("/")) str += "/";
		str = EncodeUtil.encodePath(str);


		return(str);
	}


	/**
	 * Wraps value in a CDATA section. Any "]]>" inside is changed to "]]&gt;" so the section
	 * cannot end early; for example "a]]>b" gives "<![CDATA[a]]&gt;b]]>". value must not be null.
	 */
	public static String encloseCDATA(String value){
		StringBuffer sb = new StringBuffer();
		sb.append("<![CDATA[");
		sb.append(StringUtil.replaceString(value.toString(),"]]>","]]&gt;"));
		sb.append("]]>");
		return sb.toString();
	}

	/**
	 * Reads the whole entity as text, giving an empty string for a null entity or a read or parse
	 * failure. It drains a streaming entity, so it has to run after any other use of the content.
	 */
	private String getEntityXML(HttpEntity entity) {
		String xml;
		try {
			if (entity == null) {
				xml = "";
			} else {
				xml = EntityUtils.toString(entity);
			}
		} catch (ParseException | IOException ignored) {
			xml = "";
		}
		return xml;
	}

	/**
	 * 独自に設定するdefault HTTP Headerをセットする
	 *
	 * @param requestMethod リクエストオブジェクト
	 */
	private void setDefaultHeader(AbstractHttpMessage requestMethod) {
		// Adds each default only when the request has no header of that name yet, so headers a
		// method or caller set earlier win; headers set after this call replace defaults through
		// setHeader.
		if (defaultHeader != null) {
			for (Object t : defaultHeader.keySet()) {
				Header[] h = requestMethod.getHeaders(t
						.toString());
				if (h != null && h.length != 0) {
					continue;
				}
				requestMethod
						.setHeader(t.toString(), (String) defaultHeader.get(t));
			}
		}
	}

	/**
	 * Empty here; finalize calls it.
	 */
	public void release(){}

}
