/*
 * Builds a WebDAV MOVE request. The constructors record the destination and the overwrite flag,
 * and build(repository) must run before sending to set the Destination header, plus Overwrite: F
 * when overwrite is false. The static helper turns a slash-rooted path into a full URL from the
 * repository's protocol, host and port, and HttpCopy shares it.
 */
package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;

public class HttpMove extends HttpEntityEnclosingRequestBase{

	public static final String METHOD_NAME = "MOVE";

	protected String requestBody = null;
    /**
     * True by default, so no Overwrite header is sent unless a constructor passes false.
     */
    private boolean overwrite = true;
    private String destination;
    
	public HttpMove(final String uri){
		super();
		
        URI requestUri = URI.create(uri);
        super.setURI( requestUri );
	}
	
    public HttpMove(String uri, String destination, boolean overwrite, int depth)
    {
        this(uri, destination, overwrite);
    }
	
    public HttpMove(String uri, String destination, boolean overwrite)
    {
        this(uri, destination);
        this.overwrite = overwrite;
    }
    
    public HttpMove(String uri, String destination){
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

	public void build(WebDavRepository repository)throws UnsupportedEncodingException, MalformedURLException{
        // A null destination fails in getAbsoluteDestination with a NullPointerException.
        super.setHeader("Destination", getAbsoluteDestination(repository, destination));
        if(!isOverwrite())
            super.setHeader("Overwrite", "F");
	}

    public boolean isOverwrite()
    {
        return overwrite;
    }
    
    public boolean getOverwrite(){
    	return overwrite;
    }
    
	static String getAbsoluteDestination(WebDavRepository repository, String destination) throws MalformedURLException{
		String absoluteDestination = destination;
		// A destination that does not start with a slash is returned unchanged.
		if(absoluteDestination.startsWith("/")){
			//まずパスからURLを組み立てる
			StringBuffer buffer = new StringBuffer(repository.getProtocol());
			buffer.append("://");
			buffer.append(repository.getHost());
			// This URL is only used to look up the protocol's default port; it throws
			// MalformedURLException for an unknown protocol.
			URL url= new URL(buffer.toString());
			
			int port = repository.getPort();
			int defaultPort = url.getDefaultPort();
			if(port != defaultPort){
				buffer.append(':');
				buffer.append(repository.getPort());
			}
			buffer.append(absoluteDestination);
			absoluteDestination = buffer.toString();
		}
		return absoluteDestination;
	}
}
