/*
 * Maps a file extension string to the drawable resource id of its type icon through one chain of
 * exact string comparisons, falling back to a generic file icon when nothing matches.
 */
package jp.co.velvenia.proself.client.android.data;

import jp.co.velvenia.proself.client.android.R;

/**
 * 拡張子から表示アイコンを割り当て
 *
 */
public class GetIconFromExtension {

	/**
	 * Expects the extension without a leading dot: "pdf" gives R.drawable.file_pdf, but ".pdf"
	 * matches nothing and gives R.drawable.file. A null extension throws NullPointerException at
	 * the first equals call.
	 */
	public static int getIconType(String extension) {

		// Returned for an empty string and for any extension the chain does not list.
		int ret = R.drawable.file;

		// Only all-lowercase or all-uppercase spellings match, so "Jpg" or "Pdf" fall through to
		// the default icon; jpg and jpeg share one icon, as do the tif, aif and htm pairs below.
		if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("JPG") || extension.equals("JPEG")) {
			ret = R.drawable.file_jpg;
		} else if ((extension.equals("gif")) || (extension.equals("GIF"))) {
			ret = R.drawable.file_gif;
		} else if ((extension.equals("png")) || (extension.equals("PNG"))) {
			ret = R.drawable.file_png;
		} else if ((extension.equals("bmp")) || (extension.equals("BMP"))) {
			ret = R.drawable.file_bmp;
		} else if ((extension.equals("tif")) || (extension.equals("tiff")) || (extension.equals("TIF")) || (extension.equals("TIFF"))) {
			ret = R.drawable.file_tif;
		} else if ((extension.equals("mp3")) || (extension.equals("MP3"))) {
			ret = R.drawable.file_mp3;
		} else if ((extension.equals("wav")) || (extension.equals("WAV"))) {
			ret = R.drawable.file_wav;
		} else if ((extension.equals("m4a")) || (extension.equals("M4A"))) {
			ret = R.drawable.file_m4a;
		} else if ((extension.equals("aac")) || (extension.equals("AAC"))) {
			ret = R.drawable.file_aac;
		} else if ((extension.equals("aif")) || (extension.equals("aiff")) || (extension.equals("AIF")) || (extension.equals("AIFF"))) {
			ret = R.drawable.file_aif;
		} else if ((extension.equals("mp4")) || (extension.equals("MP4"))) {
			ret = R.drawable.file_mp4;
		} else if ((extension.equals("m4v")) || (extension.equals("M4V"))) {
			ret = R.drawable.file_m4v;
		} else if ((extension.equals("mov")) || (extension.equals("MOV"))) {
			ret = R.drawable.file_mov;
		} else if ((extension.equals("ppt")) || (extension.equals("PPT"))) {
			ret = R.drawable.file_ppt;
		} else if ((extension.equals("pptx")) || (extension.equals("PPTX"))) {
			ret = R.drawable.file_pptx;
		} else if ((extension.equals("xls")) || (extension.equals("XLS"))) {
			ret = R.drawable.file_xls;
		} else if ((extension.equals("xlsx")) || (extension.equals("XLSX"))) {
			ret = R.drawable.file_xlsx;
		} else if ((extension.equals("doc")) || (extension.equals("DOC"))) {
			ret = R.drawable.file_doc;
		} else if ((extension.equals("docx")) || (extension.equals("DOCX"))) {
			ret = R.drawable.file_docx;
		} else if ((extension.equals("key")) || (extension.equals("KEY"))) {
			// Each spelling appears in just one branch, so branch order does not change the result
			// and a new type can be added as another else-if.
			ret = R.drawable.file_keynote;
		} else if ((extension.equals("numbers")) || (extension.equals("NUMBERS"))) {
			ret = R.drawable.file_numbers;
		} else if ((extension.equals("pages")) || (extension.equals("PAGES"))) {
			ret = R.drawable.file_pages;
		} else if ((extension.equals("pdf")) || (extension.equals("PDF"))) {
			ret = R.drawable.file_pdf;
		} else if ((extension.equals("txt")) || (extension.equals("TXT"))) {
			ret = R.drawable.file_txt;
		} else if ((extension.equals("rtf")) || (extension.equals("RTF"))) {
			ret = R.drawable.file_rtf;
		} else if ((extension.equals("html")) || (extension.equals("htm")) || (extension.equals("HTML")) || (extension.equals("HTM"))) {
			ret = R.drawable.file_html;
		}

		// Still the default unless some branch above overwrote it.
		return ret;
	}

}
