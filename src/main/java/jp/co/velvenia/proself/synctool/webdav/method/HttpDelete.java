/*
 * Represents a WebDAV DELETE request for one URI. Nothing assigns requestBody, so getRequestXML
 * returns null and no XML body is produced.
 */
package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Vector;

import org.apache.webdav.lib.Property;

public class HttpDelete extends HttpEntityEnclosingRequestBase{

	public static final String METHOD_NAME = "DELETE";

	protected Vector<Property> props = null;
	protected String requestBody = null;
	
	public HttpDelete(final String uri)
	{
		super();
		
        // URI.create throws an unchecked IllegalArgumentException if the string cannot be parsed.
        URI requestUri = URI.create(uri);
        super.setURI( requestUri );
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	public String getRequestXML() {
		return requestBody;
	}

	// DELETE is sent without a body
	public void build()throws UnsupportedEncodingException{
		
	}

}
