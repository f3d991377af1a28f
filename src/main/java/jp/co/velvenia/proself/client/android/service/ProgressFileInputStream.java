package jp.co.velvenia.proself.client.android.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ファイル読み込み中断対応FileInputStream
 */
public class ProgressFileInputStream extends FileInputStream {
	/** 読み込みサイズ */
	long readSize;
	/** 中断フラグ */
	boolean abort;

	/**
	 * コンストラクタ
	 * @param file ファイル
	 * @throws FileNotFoundException ファイル未存在例外
	 */
	public ProgressFileInputStream(File file) throws FileNotFoundException {
		// readSize counts only the bytes this stream has returned, starting from zero.
		super(file);
		readSize = 0;
	}
	
	/**
	 * 読み込みサイズ取得
	 * @return 読み込みサイズ
	 */
	public long getReadSize(){
		return readSize;
	}
	
	/**
	 * 中断フラグ設定
	 * @param abort 中断フラグ
	 */
	public void setAbort(boolean abort){
		this.abort = abort;
	}
	
	/**
	 * 読み込み処理(キャンセル判定付き)
	 * @see java.io.FileInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer,int offset, int byteCount) throws IOException{
		int retSize;
		// Once abort is set, every call reports end of stream without reading the file.
		if(this.abort){
			return -1;
		}

		try {
			retSize = super.read(buffer, offset,  byteCount);

			// The -1 end-of-stream result is never added, so readSize stays a byte total.
			if(retSize != -1){
				readSize += retSize;
			}
			return retSize;
		} catch (IOException e) {
			throw e;
		} 
	}

}
