/*
 * Builds a WebDAV COPY request for a source URI. The constructors record the destination, the
 * overwrite flag and the depth, and build(repository) must run before sending to turn them into
 * the Destination, Overwrite and Depth headers. Destinations starting with a slash are made
 * absolute through HttpMove's helper.
 */
package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;

import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;

import org.apache.webdav.lib.methods.DepthSupport;

public class HttpCopy extends HttpEntityEnclosingRequestBase implements DepthSupport{

	public static final String METHOD_NAME = "COPY";

    /**
     * Defaults to 0; build treats Integer.MAX_VALUE as infinite depth.
     */
    protected int depth = 0;
    protected String requestBody = null;
    private boolean overwrite = true;
    private String destination;

	public HttpCopy(final String uri){
		super();
		
        // URI.create throws an unchecked IllegalArgumentException if the string cannot be parsed.
        URI requestUri = URI.create(uri);
        super.setURI( requestUri );
	}
	
    public HttpCopy(String uri, String destination, boolean overwrite, int depth)
    {
        this(uri, destination, overwrite);
        this.depth = depth;
    }
	
    public HttpCopy(String uri, String destination, boolean overwrite)
    {
        this(uri, destination);
        this.overwrite = overwrite;
    }

    public HttpCopy(String uri, String destination){
    	this(uri);
    	this.destination = destination;
    }

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	public String getRequestXML() {
		return requestBody;
	}


	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public void setDepth(int depth) {
		
	}
	
	public void build(WebDavRepository repository)throws UnsupportedEncodingException, MalformedURLException{
        // The destination must be non-null here, so a request made with only the one-argument
        // constructor cannot be built.
        super.setHeader("Destination", HttpMove.getAbsoluteDestination(repository, destination));
        // Overwrite is true by default, so the header is omitted unless a constructor passed
        // false.
        if(!isOverwrite())
            super.setHeader("Overwrite", "F");
        
        // only depth 0 and infinity are sent; other depths leave the header unset
        switch (depth) {
        case 0:
            super.setHeader("Depth", "0");
            break;
        case Integer.MAX_VALUE:
            super.setHeader("Depth", "Infinity");
            break;
        default:
            break;
        }
	}

    public boolean isOverwrite()
    {
        return overwrite;
    }
    
    public boolean getOverwrite(){
    	return overwrite;
    }
}
