/*
 * Provides file-level WebDAV operations for the sync tool on top of WebDavManager: existence
 * checks, property reads and writes, delete, mkcol, copy, move, upload, download, locking, folder
 * listing and server-side search. Most public methods whose names end in R take a
 * repository-relative path, turn it into an absolute one with repository.getAbsolutePath, and pass
 * it to the inherited request method. Listing and search share the static fileProperties table.
 * That table names the properties to request and also filters which returned properties are kept.
 * Both turn each server response into a map from property local name to string, with the modified
 * date reformatted. Folder-type lookups go through a per-path cache held by the repository.
 */
package jp.co.velvenia.proself.synctool.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import jp.co.velvenia.proself.synctool.filedownload.FileDownLoadProcessor;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.StringUtil;
import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.constants.CollectionConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropFileConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.CopyException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.MkcolException;
import jp.co.velvenia.proself.synctool.webdav.exception.MoveException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.exception.ProppatchException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutCanceledException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutException;
import jp.co.velvenia.proself.synctool.webdav.util.FolderNameSet;
import jp.co.velvenia.proself.synctool.webdav.util.SearchUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.apache.webdav.lib.search.CompareOperator;
import org.apache.webdav.lib.search.SearchLimit;
import org.apache.webdav.lib.search.SearchOrderBy;
import org.apache.webdav.lib.search.SearchRequest;
import org.apache.webdav.lib.search.SearchScope;
import org.apache.webdav.lib.search.result.SearchQueryResult;
import org.apache.webdav.lib.search.result.SearchResult;

public class FileManager extends WebDavManager implements PropFileConstants,CollectionConstants {
	private static Logger logger = Logger.getLogger( FileManager.class ) ;

	/**
	 * Property names requested by listBasic and searchBasic, keyed by local name only. The same
	 * keys decide which returned properties are copied into result maps. Two properties with the
	 * same local name in different namespaces would overwrite each other here.
	 */
	protected static Hashtable fileProperties ;
	static {
		fileProperties = new Hashtable() ;
		PropertyName pn ;
		pn = new PropertyName("DAV:", "displayname") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("DAV:", "getcontentlength") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("DAV:", "getcontenttype") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("DAV:", "resourcetype") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("DAV:", "getlastmodified") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("DAV:", "lockdiscovery") ;
		fileProperties.put(pn.getLocalName(), pn) ;

		// Vendor-namespace properties live under a separate namespace URI from the standard DAV:
		// ones. They are still keyed only by local name.
		pn = new PropertyName("http://www.vendor.example/ns/", "publicaddress") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "expire") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "readonly") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "foldertype") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "publictype") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "filecomment") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "publiccomment") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "publicmode") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "publicapproval_status") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "versioncontrol") ;
		fileProperties.put(pn.getLocalName(), pn) ;
		pn = new PropertyName("http://www.vendor.example/ns/", "report") ;
		fileProperties.put(pn.getLocalName(), pn) ;
	}

	protected static Constructor fileManagerConstructor = null;

	/**
	 * Returns null, after logging, when construction throws SecurityException or
	 * IllegalArgumentException, so callers must check for null before use.
	 */
	public static FileManager newIncetance( WebDavRepository repository ) {
		try {
			FileManager obj = new FileManager( repository );
			obj.repository = repository;
			return obj;
		} catch ( SecurityException e1 ) {
			logger.error( e1, e1 );
		} catch ( IllegalArgumentException e1 ) {
			logger.error( e1, e1 );
		}

		return null;
	}

	protected FileManager( WebDavRepository repository ) {
		super( repository );
	}

	public boolean existsPathR( String rpath ) 
			throws PropfindException, HttpClientException, MethodException {
		return super.existsPath( repository.getAbsolutePath(rpath) );
	}

	public String getPropfindValueR( String rpath, String propertyName ) 
			throws PropfindException, MethodException, HttpClientException {
		return super.getPropfindValue( repository.getAbsolutePath(rpath), propertyName );
	}

	public String getPropfindValueR( String rpath, String propertyName, String defaultValue ) 
			throws PropfindException, MethodException, HttpClientException {
		return super.getPropfindValue( repository.getAbsolutePath(rpath), propertyName, defaultValue );
	}

	public void deleteR( String rpath ) 
		throws MethodException, HttpClientException, SocketTimeoutException {
		delete(repository.getAbsolutePath(rpath));
	}

	/**
	 * Unlike deleteR, the path is sent exactly as given with no repository conversion. The extra
	 * header carries an empty value and only has to be present.
	 */
	public void deleteInSchedule( String path ) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		HashMap extendHeaders = new HashMap();
		extendHeaders.put("X-NG-SCHEDULE", "");

		super.delete(path, extendHeaders);
	}

	public void mkcolR( String rpath ) 
			throws MkcolException, MethodException, HttpClientException, SocketTimeoutException {
		super.mkcol(repository.getAbsolutePath(rpath));
	}

	public void copyR( String from, String to ) 
			throws CopyException, MethodException, HttpClientException, SocketTimeoutException {
		super.copy(repository.getAbsolutePath(from), repository.getAbsolutePath(to));
	}

	public void copyR( String from, String to, int depth ) 
			throws CopyException, MethodException, HttpClientException, SocketTimeoutException {
		super.copy(repository.getAbsolutePath(from), repository.getAbsolutePath(to), depth);
	}

	public void moveR( String from, String to ) 
			throws MoveException, MethodException, HttpClientException, SocketTimeoutException {
		super.move(repository.getAbsolutePath(from), repository.getAbsolutePath(to));
	}



	/**
	 * Only filePath is converted to an absolute path; dirPath is passed through to put unchanged.
	 */
	public void putR( String filePath, String dirPath, InputStream is, long length, boolean exec )
			throws PutException, PutCanceledException, MethodException, HttpClientException, IOException {
		super.put( repository.getAbsolutePath( filePath ), dirPath, is, length, exec );
	}

	/**
	 * Requests no MD5 check (null digest, reqMD5 false). It goes through the five-argument
	 * getFile, which sends a null modified date.
	 */
	public void getFileR( FileDownLoadProcessor processor, String from, String to ) throws MethodException, HttpClientException {
		getFile(processor, repository.getAbsolutePath(from), to, null, false );
	}

	public void getFileR( FileDownLoadProcessor processor, String from, String to, String md5, boolean reqMD5, String  modifiedDate ) 
			throws MethodException, HttpClientException {
		getFile(processor, repository.getAbsolutePath(from), to, md5, reqMD5, modifiedDate );
	}

	public void lockR( String path ) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		super.lock( repository.getAbsolutePath(path) );
	}

	public void unlockR( String path, String token ) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		super.unlock( repository.getAbsolutePath(path), token );
	}

	public LockDiscoveryProperty getLockR( String path ) throws HttpClientException, MethodException, SocketTimeoutException {
		return super.lockfindMethod( repository.getAbsolutePath(path) );
	}

	/**
	 * Takes an absolute path, unlike getFileR, and leaves the modified date null.
	 */
	public void getFile( FileDownLoadProcessor processor, String from, String to, String md5, boolean reqMD5 ) 
			throws MethodException, HttpClientException {
		super.getMethod( processor, from, to, md5, reqMD5, null );
	}

	public void getFile( FileDownLoadProcessor processor, String from, String to, String md5, boolean reqMD5, String  modifiedDate ) 
			throws MethodException, HttpClientException {
		super.getMethod( processor, from, to, md5, reqMD5, modifiedDate );
	}

	public Enumeration propfindR( String path, int depth, Vector props ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		return super.propfind(repository.getAbsolutePath(path), depth, props);
	}

	public Enumeration propfindR( String path, int depth, Vector props, HashMap extendHeaders ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		return super.propfind(repository.getAbsolutePath(path), depth, props, extendHeaders);
	}

	/**
	 * Sends a depth-0 PROPFIND asking only for displayname, with an X-NG-GET-QUOTA marker header.
	 * The answer is read back from the same map after the call, so the result is whatever
	 * propfindMethod stored under that key. If nothing was stored, or the path returned 404 and
	 * was skipped, the empty string put in below comes back instead.
	 */
	public String getQuotaString( String fullpath ) 
		throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {

		Vector nameList = new Vector();
		PropertyName pn;
		pn = new PropertyName("DAV:", "displayname") ;
		nameList.add(pn) ;

		HashMap extendHeaders = new HashMap();
		extendHeaders.put("X-NG-GET-QUOTA", "");

		try {
			// Depth 0 limits the request to the resource itself, not its children.
			propfindMethod( fullpath, 0, nameList, extendHeaders );

		} catch ( MethodException e ) {
			if ( e.getNumber() != 404 ) { // パスが存在しない場合は無視
				throw e;
			}
		}
		return (String) extendHeaders.get("X-NG-GET-QUOTA");
	}

	public Vector propfindallR( String path ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		return super.propfindall(repository.getAbsolutePath(path));
	}

	/**
	 * An empty listing is returned as null rather than an empty list. Because listBasic drops the
	 * folder's own entry and /system, a folder with no other children also gives null.
	 */
	public ArrayList propfindlist( String path ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		ArrayList result = listBasic( path, null );
		if ( result.size() == 0 ) {
			return null;
		}
		return result;
	}

	public ArrayList propfindlist( String path, HashMap extendHeaders ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		ArrayList result = listBasic( path, extendHeaders );
		if ( result.size() == 0 ) {
			return null;
		}
		return result;
	}

	/**
	 * Returns null when the server reports zero matches, even though searchBasic always builds a
	 * result object.
	 */
	public SearchQueryResult searchlist( String fullPath, ArrayList notNames, String name, int startIndex, int maxResults )
			throws PropfindException, MethodException, HttpClientException {
		SearchQueryResult result = searchBasic( fullPath, notNames, name, startIndex, maxResults );
		if ( result.getResultCount() == 0 ) {
			return null;
		}
		return result;
	}

	public ArrayList getFileList( String fullPath ) 
			throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		return super.listName(fullPath);
	}

	/**
	 * Sends a depth-1 PROPFIND for every name in fileProperties and returns one HashMap per child
	 * entry. Each map goes from property local name to string value. The response for the folder
	 * itself and the /system entry are skipped.
	 */
	protected ArrayList listBasic( String fullPath, HashMap extendHeaders ) 
			throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		Vector nameList = new Vector() ;
		for ( Enumeration ena = fileProperties.elements(); ena.hasMoreElements(); ) {
			nameList.addElement(ena.nextElement());
		}
		Enumeration props = super.propfindMethod( fullPath, 1, nameList, extendHeaders );

		ArrayList fileList = new ArrayList();
		String encodedHost = repository.getDomain();
		// The self entry is found by string comparison: one trailing slash is removed from
		// fullPath, the result is normalized and the repository domain is prefixed. Decoded hrefs
		// are compared against it. Removing the slash first lets "/a/b/" and "/a/b" give the same
		// key.
		String self = encodedHost + super.normalize(fullPath.endsWith("/")?fullPath.substring(0,(fullPath.length()-1)):fullPath);
		String sysname = encodedHost + super.normalize("/system");
		while ( props.hasMoreElements() ) {
			ResponseEntity re = (ResponseEntity)props.nextElement();
			String path = re.getHref();
			try {
				// If decoding fails the raw href is kept, so the self and /system comparisons
				// below run against the still-encoded form.
				path = EncodeUtil.decodePath(path);
			} catch (DecoderException e) {
				logger.error(e, e);
			}

			if ( path.equals(self) || path.equals(sysname) ) {
				continue;
			}

			Enumeration ep = re.getProperties() ;
			HashMap data = new HashMap();
			while ( ep.hasMoreElements() ) {
				Property property = (Property)ep.nextElement() ;
				// getlastmodified is parsed from the HTTP date layout with English day and month
				// names (hence Locale.US) and re-emitted in the JVM's default time zone. If
				// parsing fails, the key is left out of the map rather than holding the raw text.
				if ( property.getLocalName().equals("getlastmodified") ) {
					// 日付を yyyy/MM/dd HH:mm:ss 形式に変換
					try {
						// New SimpleDateFormat instances are made per property because
						// SimpleDateFormat is not thread-safe. This keeps the method usable from
						// several threads.
						Date paseDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US).parse(property.getPropertyAsString());
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						data.put(property.getLocalName(), formatter.format(paseDate));
					} catch (ParseException e) {
						logger.error(e, e);
					}
				} else if ( fileProperties.containsKey(property.getLocalName()) ) {
					data.put(property.getLocalName(), property.getPropertyAsString());
				}
			}
			fileList.add(data);
		}
		return fileList;
	}



	/**
	 * Builds a DASL search scoped to fullPath at depth 1 that selects every name in
	 * fileProperties. Results must have a displayname starting with name, and must not be
	 * "system", ".history" or any entry of notNames. They are sorted by displayname ascending,
	 * with maxResults rows starting at startIndex. Unlike listBasic, no href-based filtering is
	 * done. Exclusion happens in the query itself.
	 */
	protected SearchQueryResult searchBasic( String fullPath, ArrayList notNames, String name, int startIndex, int maxResults ) 
			throws PropfindException, MethodException, HttpClientException {

		SearchRequest req = new SearchRequest();
		for ( Enumeration ena = fileProperties.elements(); ena.hasMoreElements(); ) {
			req.addSelection((PropertyName)ena.nextElement());
		}

		String baseURI = "";
		String scopeURI = "";
		try {
			// The request is posted to the repository base URL, while the folder being searched
			// goes in the scope. If either normalizeUrl call throws, the error is logged and the
			// empty-string URIs are used as they are.
			baseURI = super.normalizeUrl( "" );
			scopeURI = super.normalizeUrl( fullPath );
		} catch (Exception e) {
			logger.error(e, e);
		}

		req.addScope(new SearchScope(scopeURI, 1));
		PropertyName displayname = new PropertyName("DAV:", "displayname") ;

		ArrayList values=new ArrayList();
		// The trailing "*" makes this a prefix match. SearchUtil.replaceLike turns it into the
		// server's LIKE syntax.
		values.add( req.compare(CompareOperator.LIKE, displayname, SearchUtil.replaceLike( name+"*" )) );
		// Removing the slashes gives the bare names "system" and ".history", which is what
		// displayname holds.
		values.add( req.not( req.compare(CompareOperator.EQ, displayname, "/system".replaceAll("/", "")) ) );
		values.add( req.not( req.compare(CompareOperator.EQ, displayname, "/.history".replaceAll("/", "")) ) );
		if ( notNames != null ) {
			for ( int i=0; i<notNames.size(); i++ ) {
				values.add( req.not( req.compare(CompareOperator.EQ, displayname, notNames.get(i)) ) );
			}
		}
		// All conditions are joined with AND, so an entry is returned only if it matches the
		// prefix and is none of the excluded names.
		req.setWhereExpression(req.and(values));

		SearchOrderBy oderby = new SearchOrderBy(SearchOrderBy.ASCENDING);
		oderby.addOrderBy("displayname", "DAV:", SearchOrderBy.ASCENDING) ;

		req.setOrderby( oderby );

		SearchLimit limit = new SearchLimit( maxResults );
		limit.setStart( startIndex );
		req.setLimit(limit);

		SearchQueryResult fileList = null;
		SearchResult result = super.searchMethod( baseURI, req );
		Enumeration props = result.getResponses();
		// The total is taken from the result rather than counted from the responses, so callers
		// can page through matches beyond the limit.
		long searchCount  = result.getResultCount();
		ArrayList fileIndex = new ArrayList();
		if ( fullPath.endsWith("/")) {
			fullPath.substring(0, (fullPath.length()-1));
		}

		while ( props.hasMoreElements() ) {
			ResponseEntity re = (ResponseEntity)props.nextElement();
			Enumeration ep = re.getProperties() ;
			HashMap data = new HashMap();
			while ( ep.hasMoreElements() ) {
				Property property = (Property)ep.nextElement() ;
				// Same date conversion and fileProperties filtering as in listBasic, so search and
				// listing rows have the same keys and formats.
				if ( property.getLocalName().equals("getlastmodified") ) {
					// 日付を yyyy/MM/dd HH:mm:ss 形式に変換
					try {
						Date paseDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US).parse(property.getPropertyAsString());
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						data.put(property.getLocalName(), formatter.format(paseDate));
					} catch (ParseException e) {
						logger.error(e, e);
					}
				} else if ( fileProperties.containsKey(property.getLocalName()) ) {
					data.put(property.getLocalName(), property.getPropertyAsString());
				}

			}
			fileIndex.add(data);
		}

		fileList  = new SearchQueryResult( fileIndex, searchCount );

		return fileList;

	}

	/**
	 * A null rpath is treated as "", which lists the repository root. The same null-or-empty-list
	 * result rules as propfindlist apply.
	 */
	public ArrayList propfindlistR( String rpath ) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		if ( rpath == null ) {
			rpath = "";
		}
		String path = repository.getAbsolutePath(rpath);
		return propfindlist( path );
	}

	public SearchQueryResult searchlistR( String rpath, ArrayList notNames, String name, int startIndex, int maxResults ) 
			throws PropfindException, MethodException, HttpClientException {
		if ( rpath == null ) {
			rpath = "";
		}

		return searchlist(repository.getAbsolutePath(rpath), notNames, name, startIndex, maxResults);
	}

	public void setPropertyR( String rpath, String ns, String name, String value )
			throws ProppatchException, MethodException, HttpClientException {
		setProperty( repository.getAbsolutePath(rpath), ns, name, value );
	}

	/**
	 * リードオンリー属性を変更します。
	 * @param rpath
	 * @param disable
	 * @throws ProppatchException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @deprecated このメソッドは使用しないようにしてください。
	 */
	@Deprecated
	public void changeReadonlyProperty( String rpath, boolean disable )
			throws ProppatchException, MethodException, HttpClientException {
		String path = repository.getAbsolutePath(rpath);
		// Setting the readonly property to "1" turns it on. Setting it to an empty string turns it
		// off rather than removing it.
		if ( disable ) {
			super.setProperty( path, "http://www.vendor.example/ns/", "readonly", "1" );
		} else {
			super.setProperty( path, "http://www.vendor.example/ns/", "readonly", "" );
		}
	}

	/**
	 * Returns null when the folder's property set cannot be obtained. Otherwise it returns the
	 * cached foldertype value, which may itself be null.
	 */
	public String getAbsoluteFolderType(String path) throws SocketTimeoutException{
		// プロパティの取得
		FolderNameSet set = this.getAbsoluteFolderNameSet(path);
		if ( set == null ) {
			return null;
		}
		return set.getType();
	}

	/**
	 * Checks the repository cache first. On a miss it sends a depth-0 PROPFIND for foldertype and
	 * versioncontrol, stores both in the cache, and returns the cached entry. A property the
	 * server does not return is stored as null. On a failed request nothing is cached, so the next
	 * call asks the server again.
	 */
	public FolderNameSet getAbsoluteFolderNameSet(String path) throws SocketTimeoutException{
		// プロパティの取得
		FolderNameSet type = repository.getAbsoluteFolderTypeCache(path);
		if ( type != null ) {
			return type;
		}

		try {
			Vector NameList = new Vector() ;
			PropertyName pn;
			pn = new PropertyName("http://www.vendor.example/ns/", "foldertype") ;
			NameList.add(pn) ;
			pn = new PropertyName("http://www.vendor.example/ns/", "versioncontrol") ;
			NameList.add(pn) ;

			String type_s = null;
			String ver_s = null;
			Enumeration props = super.propfind( path , 0, NameList );
			while ( props.hasMoreElements() ) {
				Property property = (Property)props.nextElement() ;
				if ( property.getLocalName().equals("foldertype") ) {
					type_s = property.getPropertyAsString();
				}
				if ( property.getLocalName().equals("versioncontrol") ) {
					ver_s = property.getPropertyAsString();
				}
			}

			repository.addAbsoluteFolderTypeCache( path, type_s, ver_s );
			return repository.getAbsoluteFolderTypeCache(path);

		} catch ( PropfindException e ) {
			return null;
		} catch ( MethodException e ) {
			logger.error( e, e);
			return null;
		} catch ( HttpClientException e ) {
			logger.error( e, e);
			return null;
		}
	}

	/**
	 * Counts path levels by splitting the normalized path on "/" and ignoring empty pieces. This
	 * way leading, trailing or doubled slashes do not add levels. For example, the pieces "", "a",
	 * "b", "c" give 3.
	 */
	public static int getFolderLevel( String path ) {
		String fnArr[] = normalize( path ).split("/");

		int ret = 0;
		for ( int i=0; i<fnArr.length; i++ ) {
			if ( fnArr[i].length() > 0 ) {
				ret++;
			}
		}
		return ret;
	}


	/**
	 * Walks the first limit non-empty levels of the path. It returns the last level reached as the
	 * name and the joined normalized levels as the path. For pieces "", "a", "b", "c" and limit 2,
	 * the name is "b" and the path is normalize("a") + normalize("b"). A limit of 0 or less
	 * returns an empty name and path. A limit larger than the depth uses the whole path.
	 */
	public static FolderNameSet getFolderLevelName( String path, int limit ) {
		String fnArr[] = normalize( path ).split("/");
		int i = 0 ;
		int level = 0;
		String folderName="";
		String folderPath="";
		for ( i=0; i<fnArr.length ; i++  ) {
			// 空でない階層のみ数える
			if ( limit <= level ) {
				break;
			}
			if ( fnArr[i].length() > 0 ) {
				folderName = fnArr[i];
				folderPath += normalize( fnArr[i] );
				level++;
			}
		}
		return new FolderNameSet( folderName, folderPath );
	}

	/**
	 * Looks up the folder type of the ancestor at the given depth. It returns null when that
	 * folder's properties cannot be read.
	 */
	public FolderNameSet getFolderLevelType( String path, int limit ) 
			throws PropfindException, MethodException, HttpClientException, SocketTimeoutException  {
		return getAbsoluteFolderNameSet( getFolderLevelName(path, limit).getPath() );
	}

	public void changeCommentR( String comment, String path ) throws ProppatchException, MethodException, HttpClientException, SocketTimeoutException {
		String rPath = repository.getAbsolutePath( path );
		changeComment(comment, rPath);
	}

	/**
	 * Sends one PROPPATCH through a BasicBatchWriter that uses this manager. A non-empty comment
	 * is set, and a null or empty comment removes the property. A PasswordExpiredUpdateException
	 * is only printed, so the method returns normally in that case.
	 */
	public void changeComment( String comment, String path ) throws ProppatchException, MethodException, HttpClientException, SocketTimeoutException {
		BasicBatchWriter w = new BasicBatchWriter( super.repository, this );

		w.initProperty(path);
		if ( comment != null && comment.length() > 0 ) {
			// Wrapped in CDATA, and "]]>" inside the text is replaced so it cannot end the section
			// early. For example, "a]]>b" becomes "<![CDATA[a]]&gt;b]]>".
			comment = "<![CDATA[" + StringUtil.replaceString(comment, "]]>", "]]&gt;") + "]]>";
			w.addSetProperty( "http://www.vendor.example/ns/", "filecomment", comment );
		} else {
			w.addDelProperty( "http://www.vendor.example/ns/", "filecomment" );
		}
		try {
			w.executeProperty();
		} catch (PasswordExpiredUpdateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first value listProperty extracts from the property, or null when it yields
	 * none.
	 */
	public String parseCheckedIn( Property property ) {
		ArrayList list = super.listProperty(property);
		if ( list.size() < 1 ) {
			return null;
		} else {
			return (String) list.get(0);
		}
	}

}
