/*
 * Reads and rewrites WebDAV ACLs on a repository through the manager's ACL lookup and ACL-write
 * calls. getAclMap splits a resource's own ACEs into granted and denied lists, and the read-only
 * and write-acl queries scan those lists. Changes are batched: init fixes the target path and
 * starts an empty queue, addGrant and addDeny queue entries with qualified principal names, and
 * execute merges them into the current ACEs and writes the whole list back once, then clears the
 * batch. Methods ending in R first turn a repository-relative path into an absolute one.
 */
package jp.co.velvenia.proself.synctool.webdav;

import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jp.co.velvenia.proself.constants.AclConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.value.AclValue;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.properties.AclProperty;
import org.apache.webdav.lib.properties.PrincipalCollectionSetProperty;
import org.apache.webdav.lib.util.QName;

public class AclProcessor implements AclConstants {
	

	/** リポジトリ */
	private WebDavRepository webDavRepository = null;
	
	private WebDavManager manager = null;
	
	/**
	 * コンストラクタ
	 * @param webDavRepository Proselfの操作対象となるWebDAVのリポジトリ
	 */
	public AclProcessor(WebDavRepository webDavRepository, WebDavManager manager) {
		this.webDavRepository = webDavRepository;
		this.manager = manager;
	}

	/**
	 * True only when a directly set (non-inherited) deny ACE holds a privilege whose namespace
	 * plus name is exactly "DAV:write". It returns false when there is no ACL, no ACEs, or only
	 * grant entries.
	 */
	public boolean isReadonly(String path) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		HashMap aclmap = this.getAclMap(WebDavManager.normalize(path), false);
		boolean pm_write = false;
		if( aclmap != null ){
			Vector denied = (Vector)aclmap.get("denied");
			if ( denied != null ){
				for(int i = 0; i < denied.size() ; i++){
					AclValue entry = (AclValue)denied.get(i);
					if ( entry != null ){
						Vector privileges = entry.getPrivileges();
						if ( privileges != null ){
							for(int j = 0; j < privileges.size(); j++){
								Privilege privilege = (Privilege)privileges.get(j);
								if ((privilege.getNamespace() + privilege.getName()).equals("DAV:write")){
									pm_write = true;
									break;
								}
							}
							if(pm_write){
								break;
							}
						}
					}
				}
			}
		}
		return pm_write;
	}
	
	/**
	 * Same check, but the path is resolved against the repository first.
	 */
	public boolean isReadonlyR(String path) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		return this.isReadonly(this.webDavRepository.getAbsolutePath(path));
	}
	
	/**
	 * Returns the principal of the first granted, non-inherited ACE holding DAV:write-acl,
	 * skipping the domain's system root role. It returns null when no other principal holds that
	 * privilege.
	 */
	public String getWriteACLUser(String path) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		HashMap aclmap = this.getAclMap(WebDavManager.normalize(path), false);
		if( aclmap == null ){
			return null;
		}
		Vector granted = (Vector)aclmap.get("granted");
		if ( granted == null ){
			return null;
		}
		String userid = null;
		boolean pm_write_acl = false;
		for(int i = 0; i < granted.size(); i++){
			AclValue entry = (AclValue)granted.get(i);
			if ( entry != null ){
				Vector privileges = entry.getPrivileges();
				if ( privileges != null ){
					for(int j = 0; j < privileges.size(); j++){
						Privilege privilege = (Privilege)privileges.get(j);
						if ((privilege.getNamespace() + privilege.getName()).equals("DAV:write-acl")){
							userid = entry.getUserid();
							// A match on the root role is recorded but does not stop the search,
							// so the method still returns null if root is the only holder.
							if ( !userid.equals(this.webDavRepository.getDomain() + "/system/roles/root") ){
								pm_write_acl = true;
								break;
							}
						}
					}
					if(pm_write_acl){
						break;
					}
				}
			}
		}
		if (pm_write_acl){
			return userid;
		} else {
			return null;
		}
	}
	
	public String getWriteACLUserR(String path) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		return this.getWriteACLUser(this.webDavRepository.getAbsolutePath(path));
	}
	
	/**
	 * Sends a read-only set or cancel request as a custom header on an ACL write. init starts an
	 * empty batch, so execute writes back the current ACEs unchanged, and only the header carries
	 * the request.
	 */
	public boolean setReadonly(String path, String username, String toUrl, boolean readonly) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		boolean pm_write = false;
		this.init(WebDavManager.normalize(path));
		HashMap headers = new HashMap();
		// The header value is toUrl followed by username, with null parts treated as empty; for
		// example toUrl null and username "u1" gives "u1".
		if ( toUrl == null ){
			toUrl = "";
		}
		if ( username != null ){
			toUrl += username;
		}
		if (readonly){
			headers.put("X-NG-SET-READONLY", toUrl);
		}else{
			headers.put("X-NG-CANCEL-READONLY", toUrl);
		}
		execute(headers);
		// Returns true whenever execute returns without throwing, whatever boolean execute itself
		// returns.
		pm_write = true;
		return pm_write;
	}
	
	public boolean setReadonlyR(String path, String username, String toUrl, boolean readonly) throws PropfindException, HttpClientException, MethodException, SocketTimeoutException{
		return this.setReadonly(this.webDavRepository.getAbsolutePath(path), username, toUrl, readonly);
	}
	

	/**
	 * ACLを取得し、許可("granted")と拒否("denied")に分けたマップを返します。
	 * 
	 * @param path ACLを取得するfileまたはcollectionのPATH
	 * @param keepinherit 継承されたACEも含める場合true
	 * @return ACLのマップ、ACLが無い場合null
	 * @throws PropfindException
	 * @throws HttpClientException
	 * @throws MethodException
	 * @throws SocketTimeoutException
	 */
	public HashMap getAclMap(String path, boolean keepinherit) 
			throws PropfindException, HttpClientException, MethodException, SocketTimeoutException {
		AclProperty acl = this.manager.aclfindMethod(path);
		if ( acl == null ) return null;
		Ace[] aces = acl.getAces();
		// An ACL with zero ACEs is reported as null, the same as a missing ACL.
		if ( aces == null || aces.length == 0 ) return null;
		Vector granted = new Vector();
		Vector denied = new Vector();
		Ace aces2[] = aces;
		for(int i = 0; i < aces2.length; i++){
			Ace ace = aces2[i];
			// Inherited ACEs are dropped unless keepinherit is set; when they are kept, their
			// inherited flag and source are copied too.
			if( !ace.isInherited() || keepinherit){
				AclValue copyAce = new AclValue();
				copyAce.setUserid(ace.getPrincipal());
				copyAce.setProtect(ace.isProtected());
				if ( ace.isInherited() ){
					copyAce.setInherited(ace.isInherited());
					copyAce.setInheritedFrom(ace.getInheritedFrom());
				}
				Vector privileges = new Vector();
				// Copies the privileges into a new Vector, so callers read the copied values
				// rather than the library's enumeration.
				for(Enumeration e = ace.enumeratePrivileges(); e.hasMoreElements(); privileges.add((Privilege)e.nextElement()));
				copyAce.setPrivileges(privileges);
				if ( !ace.isNegative() ){
					granted.add(copyAce);
				}else{
					denied.add(copyAce);
				}
			}
		}
		// Both keys are always present once any ACE exists, although either list may be empty.
		HashMap acemap = new HashMap();
		acemap.put("granted", granted);
		acemap.put("denied", denied);
		return acemap;
	}

	/**
	 * Removes one DAV: privilege from the principal's own unprotected ACEs. The user id is first
	 * qualified the same way as in addGrant.
	 */
	public boolean revoke(String permission, String path, String userid) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		
		path = WebDavManager.normalize(path);
		return this.removePermission(new QName("DAV:",permission), path, this.checkPrincipal(userid, path));
	}
	
	private boolean addPermission(QName permission, String path, String userid, boolean denied, boolean direct) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		
		AclProperty acl = this.manager.aclfindMethod(path);
		if ( acl == null ) return false;
		Ace[] aces = acl.getAces();
		if ( aces == null ) aces = new Ace[0];

		Ace ace = null;
		for( int i=0; i<aces.length && ace==null; i++ ){
			if ( aces[i].isNegative() == denied && !aces[i].isProtected() && !aces[i].isInherited() ){
				if ( aces[i].getPrincipal().equals(userid) ){
					ace = aces[i];
				}
			}
		}
		if ( ace == null ){
			Ace[] temp = new Ace[aces.length +1];
			System.arraycopy(aces, 0, temp, 0, aces.length);
			aces = temp;
			ace = new Ace(userid, denied, false, false, null);
			aces[aces.length-1] = ace;
		}
		ace.addPrivilege(new Privilege(permission.getNamespaceURI(), permission.getLocalName(), null));
		if( direct ){
			this.manager.acl(path, aces, null);
		}else{
			String comment = userid + ":" + permission.getLocalName();
			this.manager.acl(path, aces, comment);
		}
		return false;
	}


	private boolean removePermission(QName permission, String path, String userid) 
			throws MethodException, HttpClientException, SocketTimeoutException {
		
		AclProperty acl = this.manager.aclfindMethod(path);
		if ( acl == null ) return false;
		Ace[] aces = acl.getAces();
		if ( aces == null ) return false;

		Privilege searchp = new Privilege(permission.getNamespaceURI(), permission.getLocalName(), null);
		boolean result = false;
		for( int i=0; i<aces.length; i++ ){
			if ( !aces[i].isProtected() && !aces[i].isInherited() ){
				if ( aces[i].getPrincipal().equals(userid) ){
					boolean tmp = aces[i].removePrivilege(searchp);
					// Makes the result stay true once any ACE has lost the privilege; ACEs of both
					// polarities for the principal are stripped.
					result = !result ? tmp : true;
				}
			}
		}
		// When nothing was removed, no ACL write is sent.
		if ( !result ){
			return false;
		}
		this.manager.acl(path, aces, null);
		
		return true;
	}
	
	/**
	 * Batch state shared by init, addGrant/addDeny and execute. execute resets both fields to
	 * null, so each init serves exactly one execute.
	 */
	private String batchPath = null;
	private Vector batchACEs = null;
	/**
	 * addGrant/addDenyを一度に実行するための準備
	 * 
	 * @param path ACL設定対象のPATH
	 */
	public void init(String path){
		this.batchPath  = WebDavManager.normalize(path);
		this.batchACEs = new Vector();
	}
	
	/**
	 * One queued grant or deny entry, holding a DAV: privilege, a qualified principal and an
	 * inheritable flag.
	 */
	private class BatchACE{
		private QName permission = null;
		private String principal = null;
		boolean inheritable = true;
		boolean negative = false;
		BatchACE(QName permission, String principal, boolean inheritable, boolean negative){
			this.permission = permission;
			this.principal = principal;
			this.inheritable = inheritable;
			this.negative = negative;
		}
		public boolean isInheritable() {
			return inheritable;
		}
		public boolean isNegative() {
			return negative;
		}
		public QName getPermission() {
			return permission;
		}
		public String getPrincipal() {
			return principal;
		}
		
		
	}
	
	/**
	 * 許可権限を追加します。
	 * init()後に実行して下さい。
	 *
	 * @param permission WebDavのACL権限名
	 * @param userid 設定対象となるユーザID
	 * @throws HttpClientException
	 */
	public void addGrant(String permission, String userid) throws HttpClientException {
		this.addGrant(permission, userid, true);
	}
	public void addGrant(String permission, String userid, boolean inheritable) throws HttpClientException {
		QName qn_perm = new QName("DAV:", permission);
		// The principal is resolved against batchPath, so init must already have run; before init
		// batchACEs is null and add fails.
		userid = this.checkPrincipal(userid, this.batchPath);
		BatchACE bace = new BatchACE(qn_perm, userid, inheritable, false);
		this.batchACEs.add(bace);
	}

	/**
	 * 拒否権限を追加します。
	 * init()後に実行して下さい。
	 *
	 * @param permission WebDavのACL権限名
	 * @param userid 設定対象となるユーザID
	 * @throws HttpClientException
	 */
	public void addDeny(String permission, String userid) throws HttpClientException {
		this.addDeny(permission, userid, true);
	}

	public void addDeny(String permission, String userid, boolean inheritable) throws HttpClientException {
		QName qn_perm = new QName("DAV:", permission);
		userid = this.checkPrincipal(userid, this.batchPath);
		BatchACE bace = new BatchACE(qn_perm, userid, inheritable, true);
		this.batchACEs.add(bace);
	}
	
	/**
	 * init()後に追加したaddGrant/addDenyを一度に実行します。
	 * 
	 * @return 処理成功/失敗
	 * @throws MethodException
	 * @throws HttpClientException
	 */
	public boolean execute() 
			throws MethodException, HttpClientException, SocketTimeoutException {
		return this.execute(null);
	}
	public boolean execute(HashMap headers)
			throws MethodException, HttpClientException, SocketTimeoutException {
		
		try{
			// Without a preceding init there is nothing to write; the finally block still runs.
			if ( this.batchPath == null ) return false;
			AclProperty acl = this.manager.aclfindMethod(this.batchPath);
			if ( acl == null ) return false;
			Ace[] aces = acl.getAces();
			if ( aces == null ) aces = new Ace[0];
	
			Enumeration ace_e = this.batchACEs.elements();
			StringBuffer comment = null;
			for(;ace_e.hasMoreElements();){  
				BatchACE bace = (BatchACE)ace_e.nextElement();
				Ace ace = null;
				// Merges into the first existing ACE with the same polarity and principal that is
				// neither protected nor inherited. Protected and inherited ACEs are never changed
				// here.
				for( int i=0; i<aces.length && ace==null; i++ ){
					if ( aces[i].isNegative() == bace.isNegative() && !aces[i].isProtected() && !aces[i].isInherited() ){
						if ( aces[i].getPrincipal().equals(bace.getPrincipal()) ){
							ace = aces[i];
						}
					}
				}
				
				Privilege priv = new Privilege( bace.getPermission().getNamespaceURI(), bace.getPermission().getLocalName(), null );
				// When no such ACE exists, the array grows by one and a new ACE for the principal
				// is appended at the end.
				if ( ace == null ){
					Ace[] temp = new Ace[aces.length +1];
					System.arraycopy(aces, 0, temp, 0, aces.length);
					aces = temp;
					ace = new Ace(bace.getPrincipal(), bace.isNegative(), false, false, null);
					aces[aces.length-1] = ace;
				}else{
					// A privilege the ACE already holds is not added again, so a repeated grant
					// leaves the ACE unchanged.
					for(Enumeration e = ace.enumeratePrivileges(); e.hasMoreElements(); ){
						if ( ((Privilege)e.nextElement()).equals(priv) ){
							priv = null;
							break;
						}
					}
				}
				if ( priv != null ) ace.addPrivilege(priv);
	
				// Non-inheritable entries are listed in the comment passed to the ACL write, with
				// the domain prefix stripped. For example, with domain D, the entries D/users/u1
				// read and D/groups/g1 write give "/users/u1:read;/groups/g1:write".
				if ( !bace.isInheritable() ){
					if ( comment == null ){
						comment = new StringBuffer();
					}else{
						comment.append(";");
					}
					String principal = bace.getPrincipal();
					if ( principal.startsWith(this.webDavRepository.getDomain()) ){
						principal = principal.substring(this.webDavRepository.getDomain().length());
					}
					comment.append(principal);
					comment.append(":");
					comment.append(bace.getPermission().getLocalName());
				}
			}
			if ( comment == null ){
				this.manager.acl(this.batchPath, aces, null, headers);
			}else{
				this.manager.acl(this.batchPath, aces, comment.toString(), headers);
			}
		}finally{
			// Clears the batch even when a call above throws, so a failed execute needs a new
			// init.
			this.batchPath = null;
			this.batchACEs = null;
		}
		return true;
	}

	/**
	 * Turns a user id into a full principal name. The six predefined principal names pass through
	 * unchanged. A bare name is prefixed with the single principal-collection href when exactly
	 * one exists. The result is then normalized and prefixed with the repository domain.
	 */
	private String checkPrincipal(String userid, String targetpath) throws HttpClientException{
		final String[] PRESDEF_PRINCIPAL = new String[]{
				"all", "authenticated", "unauthenticated", "property", "self", "owner"
		};
		for( int i=0; i<PRESDEF_PRINCIPAL.length; i++ ){
			if ( PRESDEF_PRINCIPAL[i].equals(userid) ){
				return userid;
			}
		}
		try{
			// Example: "u1" with the single href "/users" becomes "/users/u1" and then domain +
			// "/users/u1". With zero or several hrefs, the bare name is used as it is.
			if ( !userid.startsWith("/") && !userid.startsWith("http") ){
				PrincipalCollectionSetProperty pcsp = this.manager.principalCollectionSetFindMethod(targetpath);
				if ( pcsp != null && pcsp.getHrefs() != null && pcsp.getHrefs().length == 1 ){
					userid = pcsp.getHrefs()[0] + "/" + userid;
				}
			}
			return this.webDavRepository.getDomain() + WebDavManager.normalize(userid);
		}catch(Exception e){
			// Any failure, including a null user id reaching startsWith, is rethrown as
			// HttpClientException in the repository's language.
			throw new HttpClientException(this.webDavRepository.getLang(), 3, e);
		}
	}
}
