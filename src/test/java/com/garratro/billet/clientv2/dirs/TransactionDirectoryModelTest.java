/*
 * Checks TransactionDirectoryModel's paging over stored transactions: 51 rows give one full page
 * of 50 and one of 1, newest first, with route and bus columns filled from linked entities or
 * placeholders.
 */
package com.garratro.billet.clientv2.dirs;

import static org.junit.Assert.assertEquals;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.DummyRoute;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class TransactionDirectoryModelTest {

    @Test
    public void pagesOfFiftyNewestFirstWithTheLinkedNames() {
        List<DummyTransaction> stored = new ArrayList<>();
        // Each transaction is a minute later than the one before, so index 50 is the newest and
        // index 0 the oldest.
        for (int i = 0; i < 51; i++) {
            DummyTransaction t = new DummyTransaction();
            t.date = new Date(1_700_000_000_000L + i * 60_000L);
            t.amount = i;
            stored.add(t);
        }
        // Only the newest transaction gets a linked route.
        stored.get(50).route.setTarget(new DummyRoute("Line 94"));
        App.getBoxStore().boxFor(DummyTransaction.class).put(stored);

        DirectoryModel model = new TransactionDirectoryModel();
        assertEquals(2, model.getPageCount());
        assertEquals(8, model.getColumnCount());

        List<String[]> first = model.getPageRows(0);
        assertEquals(50, first.size());
        // the newest transaction leads, with its route; the others show the placeholders
        assertEquals("Line 94", first.get(0)[4]);
        assertEquals("no route", first.get(1)[4]);
        // No transaction has a linked bus, so column 5 shows its placeholder even on the row with
        // a route.
        assertEquals("no bus", first.get(0)[5]);
        List<String[]> second = model.getPageRows(1);
        assertEquals(1, second.size());
        // The oldest transaction is left alone on the second page, and column 0 holds its stored
        // id.
        assertEquals(String.valueOf(stored.get(0).id), second.get(0)[0]);
    }
}
