/*
 * Supplies paged table data: column headers by index, the column and page counts, and one page's
 * rows as string arrays.
 */
package com.garratro.billet.clientv2.dirs;

import java.util.List;

public interface DirectoryModel {
    String getHeader(int column);

    int getColumnCount();

    int getPageCount();

    List<String[]> getPageRows(int page);
}
