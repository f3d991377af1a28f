/*
 * Helpers for local files: guessing a file's text encoding from its first 2048 bytes, looking up a
 * MIME type by extension, and deleting files or folder trees from disk, from a DocumentFile tree
 * or from the MediaStore index. The MediaStore deletes first match the DATA column with the
 * storage segment written as "legacy". If no row goes, they retry with it written as "0", using
 * the two private converters at the end.
 */
package jp.co.velvenia.proself.client.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * ファイルに関するユーティリティクラス
 *
 */
public class FileUtils {
	private static final String SDCARD_DIR = "file:///mnt/sdcard";
	private static final String LOCAL_FILE = "file://";
	private static final int BUFFER_SIZE = 2048;

	/**
	 * ファイルの文字コード判別確認処理
	 *
	 * @param path
	 *            判別対象ファイルパス
	 * @return 文字コード
	 */
	public static String detectCharset(String path) {
		// 引数チェック
		String retCode = null;
		if (path == null) {
			return retCode;
		}

		// ローカルキャッシュのパスへ置換する
		if (path.startsWith(SDCARD_DIR)) {
			// When storage is not mounted the root is null and the URL prefix is left in place.
			String filestoragePath = SDCardUtils.getSDRootPath();
			if (null != filestoragePath) {
				path = path.replace(SDCARD_DIR, filestoragePath);
			}
		} else if (path.startsWith(LOCAL_FILE)) {
			path = path.replace(LOCAL_FILE, "");
		}

		// Percent-decoding follows the prefix swap, so "a%20b.txt" opens "a b.txt"; any failure
		// here or while reading, runtime errors included, returns null.
		try {
			// 文字コードのデコード処理
			path = URLDecoder.decode(path, "UTF-8");
			File file = new File(path);
			retCode = detectCharset(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (Throwable e) {
			return null;
		}
		return retCode;
	}

	/**
	 * ファイルの文字コード判別処理
	 *
	 * @param inputstream
	 *            判別対象データストリーム
	 * @return 文字コード
	 */
	public static String detectCharset(FileInputStream inputstream) {
		String retCode = null;
		byte[] buffer = new byte[BUFFER_SIZE]; // 調査するデータサイズ
		int readBytes = 0;
		try {
			// One read call takes at most 2048 bytes, so only the head of the file is tested.
			readBytes = inputstream.read(buffer, 0, buffer.length);
			inputstream.close();
		} catch (FileNotFoundException e1) {
			return null;
		} catch (IOException e1) {
			// 読み込みエラー時にはnullを返す
			return null;
		}

		// 対象とする文字コード
		String[] charsets = { "UTF-8", "Shift_JIS", "EUC-JP", "ISO-2022-JP",
				"UTF-16" };
		CoderResult code = null;
		// All decoders share this buffer and each moves its position, so a failed try rewinds it
		// before the next charset.
		ByteBuffer bytebuf = ByteBuffer.wrap(buffer);
		for (int i = 0; i < charsets.length; i++) {
			if (Charset.isSupported(charsets[i])) {
				Charset charset = Charset.forName(charsets[i]);
				CharsetDecoder decoder = charset.newDecoder();
				CharBuffer charbuf = CharBuffer.allocate(readBytes);
				charbuf.position(0);
				try {
					// endOfInput is true only when fewer bytes than the buffer were read, meaning
					// the whole file was taken; otherwise a multibyte sequence cut at byte 2048 is
					// not treated as an error. Exceptions from decode are swallowed.
					code = decoder.decode(bytebuf, charbuf, readBytes < buffer.length);
				} catch (Exception e) {
				}
				// Only a malformed or unmappable result rejects a charset; overflow and underflow
				// pass, so the first charset in list order that decodes wins, e.g. plain ASCII is
				// reported as UTF-8. Unsupported charsets are skipped, and null means none fit.
				if (code == null || code.isError()) {
					// 文字コードの解釈に失敗した
					bytebuf.rewind();
					continue;
				} else {
					// 文字コードの解釈に成功した
					retCode = charset.name();
					break;
				}
			}
		}
		return retCode;
	}

	/**
	 * Mime Type取得処理
	 *
	 * @return 	Mimeタイプ(nullの場合は未定義)
	 */
	public static String getMimeType(String path) {
		// For example "/docs/Photo.JPG" gives "jpg", then "image/jpeg"; a name without a dot gives
		// "" and an unknown extension gives null.
		String fileExt = PathUtils.getFileExt(path);
	    MimeTypeMap typeMap = MimeTypeMap.getSingleton();
	    String mimeType = typeMap.getMimeTypeFromExtension(fileExt);
	    return mimeType;
	}

	/**
	 * ファイル再帰削除処理
	 *
	 * @param delFile 削除対象ファイル
	 * @return 実行結果
	 */
	public static boolean deleteRecursive(File delFile) {
		// Children are removed depth first and their results are ignored; only the final delete of
		// delFile decides the result, which fails while anything is left inside, and null gives
		// false.
		boolean successFlag = false;
		if (delFile != null){
			File[] listFiles = delFile.listFiles();
			if (listFiles != null) {
			    for (int i=0; i<listFiles.length; i++) {
			        File f = listFiles[i];
			        if (f.isDirectory()) {
			            deleteRecursive(f);
			        } else {
			            f.delete(); // 子要素（ファイル）を削除
			        }
			    }
			}
			// 自分自身を削除
			successFlag = delFile.delete();
		}
		return successFlag;
	}

	/**
	 * ファイル再帰削除処理(SDカード対応版）
	 *
	 * @param delFile 削除対象ファイル
	 * @return 実行結果
	 */
	public static boolean deleteRecursiveForSdcard(DocumentFile delFile) {
	    // Same walk as deleteRecursive but over a DocumentFile tree; only the delete of delFile
	    // itself decides the result.
	    DocumentFile[] listFiles = delFile.listFiles();
	    if (listFiles != null) {
	        for (int i=0; i<listFiles.length; i++) {
	        	DocumentFile f = listFiles[i];
	            if (f.isDirectory() == true) {
	            	deleteRecursiveForSdcard(f);
	            } else {
	                f.delete(); // 子要素（ファイル）を削除
	            }
	        }
	    }
	    // 自分自身を削除
	    return delFile.delete();
	}

	/**
	 * ContentProvideを利用してファイルの削除
	 *
	 */
	public static boolean deleteByContentProvider(File delFile, Context context) {
		// ファイル削除
		if(!delFile.exists() || delFile.isFile()) {
			// Only MediaStore rows are removed, never the file on disk, and a path that no longer
			// exists takes both this branch and the folder one. For
			// "/storage/emulated/0/DCIM/a.jpg" the first try matches
			// "/storage/emulated/legacy/DCIM/a.jpg" and the retry the path as given.
			if (context.getContentResolver()
					.delete(MediaStore.Files.getContentUri("external"),
							MediaStore.Files.FileColumns.DATA + "=?",
											new String[]{convertPathToCanonicalPathOfLegacy(delFile.getAbsolutePath())}) == 0) {

				// コンテンツプロバイダからのファイル削除が失敗した場合、ストレージ種別が"0/"="legacy/"になっている可能性があるので変換して再度試してみる
				context.getContentResolver()
						.delete(MediaStore.Files.getContentUri("external"),
								MediaStore.Files.FileColumns.DATA + "=?",
								new String[]{convertPathToCanonicalPathOf0(delFile.getAbsolutePath())});
			}
		}
		// フォルダ削除
		if(!delFile.exists() || delFile.isDirectory()) {
			// The pattern path + "/%" matches every indexed entry below the folder but not the
			// folder's own row.
			if (context.getContentResolver()
					.delete(MediaStore.Files.getContentUri("external"),
							MediaStore.Files.FileColumns.DATA + " LIKE ?",
							new String[]{convertPathToCanonicalPathOfLegacy(delFile.getAbsolutePath()) + "/%"}) == 0) {

				// コンテンツプロバイダからのフォルダ削除が失敗した場合、ストレージ種別が"0/"="legacy/"になっている可能性があるので変換して再度試してみる
				context.getContentResolver()
						.delete(MediaStore.Files.getContentUri("external"),
								MediaStore.Files.FileColumns.DATA + " LIKE ?",
								new String[]{convertPathToCanonicalPathOf0(delFile.getAbsolutePath()) + "/%"});

			}
		}
		return true;
	}

	/**
	 * ContentProvideを利用してファイル・フォルダの再帰的削除
	 * 	 (※ 子にフォルダがある場合は子孫要素が再帰的削除になる）
	 *
	 */
	public static boolean deleteRecursiveByContentProvider(File delFile, Context context) {
		// Unlike deleteByContentProvider, files are deleted on disk too, and each plain file's
		// MediaStore row is removed by its canonical path.
		boolean isSuccess = false; // 成功フラグ
		if(delFile == null) {
			return isSuccess;
		}
		try {
			File[] listFiles = delFile.listFiles();
			if (listFiles != null) {
				for (int i=0; i<listFiles.length; i++) {
					File f = listFiles[i];
					if (f.isDirectory()) {
						deleteRecursiveByContentProvider(f, context);
					} else {
						// ファイル削除
						isSuccess = f.delete(); // 子要素（ファイル）を削除
						// isSuccess is overwritten by each delete and subfolder results are
						// dropped, so it reports only the last delete.
						if (context.getContentResolver()
								.delete(MediaStore.Files.getContentUri("external"),
										MediaStore.Files.FileColumns.DATA + "=?",
										new String[]{convertPathToCanonicalPathOfLegacy(f.getCanonicalPath())}) == 0) {

							// コンテンツプロバイダからのファイル削除が失敗した場合、ストレージ種別が"0/"="legacy/"になっている可能性があるので変換して再度試してみる
							context.getContentResolver()
									.delete(MediaStore.Files.getContentUri("external"),
											MediaStore.Files.FileColumns.DATA + "=?",
											new String[]{convertPathToCanonicalPathOf0(f.getCanonicalPath())});
						}
					}
				}
			}
			// 自分自身を削除
			if(delFile.isDirectory()) {
				// ディレクトリを削除
				isSuccess = delFile.delete(); // 自分自身を削除
			} else {
				// ファイル削除
				isSuccess = delFile.delete(); // 自分自身を削除
				if (context.getContentResolver()
						.delete(MediaStore.Files.getContentUri("external"),
								MediaStore.Files.FileColumns.DATA + "=?",
								new String[]{convertPathToCanonicalPathOfLegacy(delFile.getCanonicalPath())}) == 0) {

					// コンテンツプロバイダからのファイル削除が失敗した場合、ストレージ種別が"0/"="legacy/"になっている可能性があるので変換して再度試してみる
					context.getContentResolver()
							.delete(MediaStore.Files.getContentUri("external"),
									MediaStore.Files.FileColumns.DATA + "=?",
									new String[]{convertPathToCanonicalPathOf0(delFile.getCanonicalPath())});

				}
			}
		} catch(IOException e) {
			// An IOException from getCanonicalPath stops the walk, and the flag as it stood is
			// returned.
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Turns a third segment "legacy" into "0", e.g. "/storage/emulated/legacy/a.txt" becomes
	 * "/storage/emulated/0/a.txt". The leading slash is cut before splitting so index 2 is the
	 * third segment; the rebuilt path always starts with "/" and loses any trailing slash, since
	 * split drops trailing empty parts. Other paths come back unchanged.
	 */
	private static String convertPathToCanonicalPathOf0(String filePath) {
		String readFilePath = filePath;
		if(filePath.startsWith("/")) {
			readFilePath = filePath.substring(1, filePath.length());
		}
		String[] contentArr = readFilePath.split("/"); // Filepath Separatorで分解
		if(contentArr.length >= 3 && contentArr[2].equals("legacy")) {
			contentArr[2] = "0"; // "legacy/" → "0/"
			StringBuilder strBuilder = new StringBuilder("");
			for(int i = 0; i < contentArr.length; i++) {
				strBuilder.append("/" + contentArr[i]);
			}

			return strBuilder.toString();
		} else {
			// 分解した要素の3番目が"legacy"でない場合は処理しない
			return filePath;
		}
	}
	/**
	 * Inverse of the converter above: "/storage/emulated/0/a.txt" becomes
	 * "/storage/emulated/legacy/a.txt", with the same slash handling.
	 */
	private static String convertPathToCanonicalPathOfLegacy(String filePath) {
		String readFilePath = filePath;
		if(filePath.startsWith("/")) {
			readFilePath = filePath.substring(1, filePath.length());
		}
		String[] contentArr = readFilePath.split("/"); // Filepath Separatorで分解
		if(contentArr.length >= 3 && contentArr[2].equals("0")) {
			contentArr[2] = "legacy"; // "0/" → "legacy/"
			StringBuilder strBuilder = new StringBuilder("");
			for(int i = 0; i < contentArr.length; i++) {
				strBuilder.append("/" + contentArr[i]);
			}

			return strBuilder.toString();
		} else {
			// 分解した要素の3番目が"0"でない場合は処理しない
			return filePath;
		}
	}

	public static String getContentUri(String content,Context context){
		return null;
	}
	/**
	 * Returns column 0 of the first row; an empty result, a null cursor or any exception leaves
	 * null, and the cursor is closed either way.
	 */
	public static String getPath( Context context, Uri uri ){
		String result = null;
		Cursor cursor = null;
		String[] columns = { MediaStore.Images.Media.DATA };
		try{
			cursor = context.getContentResolver().query( uri, columns, null, null, null );
			cursor.moveToFirst();
			result = cursor.getString( 0 );
		}catch( Exception e ){
		}finally{
			if( cursor != null ){
				cursor.close();
			}
		}
		return result;
	}
}
