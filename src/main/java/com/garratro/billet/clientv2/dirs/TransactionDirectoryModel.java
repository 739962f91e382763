/*
 * Serves DummyTransaction records from the app's ObjectBox store as an eight-column table with
 * fifty rows per page. The page count is taken once in the constructor. Each page runs a fresh
 * date-ordered query and shows the related route, bus, clippie and merchant by name or number.
 */
package com.garratro.billet.clientv2.dirs;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;
import com.garratro.billet.commonlib.data.dto.DummyTransactionEntityInfo;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;

public class TransactionDirectoryModel implements DirectoryModel {
    private String[] headers = {
            "#",
            "Date",
            "Sum",
            "Currency",
            "Route",
            "Bus",
            "Clippie",
            "Merchant"
    };

    private int pageSize = 50;
    private int pageCount;

    public TransactionDirectoryModel() {
        int transactions = (int) App.getBoxStore().boxFor(DummyTransaction.class).count();
        // Ceiling division: 120 transactions give 2 + 1 = 3 pages, 100 give 2, and 0 give 0.
        // Transactions inserted later do not change this count.
        pageCount = (transactions / pageSize) + (transactions % pageSize == 0 ? 0 : 1);
    }

    @Override
    public String getHeader(int column) {
        return headers[column];
    }

    @Override
    public int getColumnCount() {
        return headers.length;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public List<String[]> getPageRows(int page) {
        List<String[]> rows = new ArrayList<>();
        Query<DummyTransaction> query = App.getBoxStore().boxFor(DummyTransaction.class).query().order(DummyTransactionEntityInfo.dateProperty, 9).build();
        // Uses offset page * 50 with limit 50, so page 2 covers results 100 to 149.
        List<DummyTransaction> transactions = query.find(page * pageSize, pageSize);

        for (DummyTransaction t : transactions) {
            String[] row = new String[headers.length];
            row[0] = DateFormatUtils.formatNumber(t.id);
            row[1] = DateFormatUtils.formatDate(t.date);
            row[2] = DateFormatUtils.formatDecimal(t.amount, 2);
            row[3] = t.currency;
            // A missing relation or target shows placeholder text instead of a name. The columns
            // follow the order of headers.
            row[4] = t.route != null && t.route.getTarget() != null ? t.route.getTarget().name : "no route";
            row[5] = t.bus != null && t.bus.getTarget() != null ? t.bus.getTarget().number : "no bus";
            row[6] = t.clippie != null && t.clippie.getTarget() != null ? t.clippie.getTarget().name : "no clippie";
            row[7] = t.merchant != null && t.merchant.getTarget() != null ? t.merchant.getTarget().name : "no merchant";
            rows.add(row);
        }
        return rows;
    }
}
