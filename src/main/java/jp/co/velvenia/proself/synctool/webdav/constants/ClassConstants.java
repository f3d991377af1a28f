/*
 * Holds fully qualified class names: two are read from class literals and so follow renames, while
 * the third is plain text the compiler never checks.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;

public class ClassConstants {
	public static String CLASS_FILEMANAGER = FileManager.class.getName();
	public static String CLASS_WEBDAVREPOSITORY = WebDavRepository.class.getName();
	public static String CLASS_PUBLICPROCESSOR_PATCHER = "jp.co.velvenia.hiqzen.webdav.PublicProccessorPatcher";
}
