/*
 * Concrete footer row adding nothing beyond RowFooter's FOOTER row type.
 */
package jp.co.velvenia.proself.client.android.data;

import jp.co.velvenia.proself.client.android.adapter.row.RowFooter;

public class RepositoryListItemFooter extends RowFooter {
}
