/*
 * Parses server JSON into the app's entity classes, puts each entity into the app's object store,
 * and reads it back by id or by a query to check which values survive the round trip. Every test
 * gets its boxes through one helper, so it writes to the same store the app reads. The JSON
 * literals use the lenient unquoted-key form that org.json accepts.
 */
package com.garratro.billet.commonlib.data.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

/** Server JSON parsed by the entities and stored and read back through the app's store. */
@RunWith(HostRunner.class)
public class EntityStoreTest {
    /**
     * A box of one entity class, taken from the store that App holds.
     */
    private static <T> Box<T> box(Class<T> type) {
        return App.getBoxStore().boxFor(type);
    }

    @Test
    public void nfcTagKeepsServerIdAndFlags() throws Exception {
        // The string id '7001' becomes the stored numeric id, status -1 is expected to read back
        // as blocked by the user, and 'transport_card' as a transport card.
        NfcTag tag = NfcTag.fromJsonObject(new JSONObject("{id:'7001',name:'Work',key:'04A1',type:'transport_card',"
                + "alias:'1234 5678',code:'99',account:{id:'31'},status:-1,keyHash:'h'}"));
        box(NfcTag.class).put(tag);
        // The query goes through the nested account id, so account.id must end up in a queryable
        // property of the tag.
        NfcTag stored = box(NfcTag.class).query().equal(NfcTagEntityInfo.accountIdProperty, 31).build().findFirst();
        assertEquals(7001, stored.getId());
        assertEquals("1234 5678", stored.getAlias());
        assertTrue(stored.isUserBlocked() && stored.isTransportCard());
        // A tag of type 'loyalty' is expected to yield null rather than an entity.
        assertNull(NfcTag.fromJsonObject(new JSONObject("{id:'1',name:'x',type:'loyalty'}")));
    }

    @Test
    public void accountBalanceAndFlagsSurviveTheStore() throws Exception {
        Account account = Account.fromJsonObject(new JSONObject(
                "{id:'31',name:'Main',balance:12.5,balanceCurrency:'BGN',status:1,current:true}"));
        box(Account.class).put(account);
        Account stored = box(Account.class).get(31);
        assertEquals(12.5, stored.getBalance(), 0);
        assertTrue(stored.isValid() && stored.isCurrent());
        // 12.5 is shown with two decimals followed by the currency code: "12.50 BGN".
        assertEquals("12.50 BGN", stored.getFormattedBalance());
    }

    @Test
    public void eventEntryKeepsDatesAndPosition() throws Exception {
        EventEntry event = EventEntry.fromJson(new JSONObject("{id:'501',action:'DEBIT',status:'CLOSED',amount:1.6,"
                + "amountCurrency:'BGN',eventDate:'2025-03-01T08:30:00.000+02:00',idtagId:'7001',"
                + "latlon1:{x:42.69,y:23.32}}"), "Transit");
        box(EventEntry.class).put(event);
        EventEntry stored = box(EventEntry.class).query().equal(EventEntryEntityInfo.idTagIdProperty, 7001).build().findFirst();
        // The +02:00 offset is normalised, so 08:30 local time equals 06:30 UTC.
        assertEquals(DateFormatUtils.parse("2025-03-01T06:30:00Z"), stored.getEventDate());
        // The x of latlon1 is expected back as the latitude.
        assertEquals(42.69, stored.getPosition().latitude, 0);
        assertEquals("Transit", stored.getServiceName());
    }

    @Test
    public void ticketFareIsPricedInMajorUnitsAndStored() throws Exception {
        Fare fare = Fare.fromJson(RuntimeEnvironment.getApplication(), new JSONObject(
                "{feeRateCurrency:'bgn',sortFeeRate:1,feeRate:'5000',fare:{id:'11',name:'Month',shortName:'M',"
                + "description:'d',active:true},idtags:[{id:'7001'}],fareRules:{PREPAID:{value1:'true'},"
                + "PREPAID_EXPIRY:{id:112,ruleId:'PREPAID_EXPIRY',value1:'CURRENT',value2:'MONTH'},"
                + "PREPAID_FEE_RATE:{value1:'5000',value2:'BGN'}}}"));
        box(Fare.class).put(fare);
        Fare stored = box(Fare.class).get(11);
        // feeRate '5000' is expected as a price of 50.0, so the stored amount is divided by 100.
        assertEquals(50.0, stored.getPrice(), 0);
        assertTrue(stored.isTicketType() && stored.isCurrentPeriod());
        assertEquals("MONTH", stored.getPeriodType());
    }

    @Test
    public void ticketRetainsTheStoredPurchaseDate() throws Exception {
        String json = "{id:'900',status:'1',startDate:'2025-03-01',createDate:'%s',fare:{id:'11',shortName:'M'},"
                + "idtag:{id:'7001',name:'Work',type:'transport_card'}}";
        Ticket first = Ticket.fromJson(new JSONObject(String.format(json, "2025-02-27T10:00:00Z")));
        box(Ticket.class).put(first);
        // The second parse carries a later createDate but is expected to report the first ticket's
        // purchase date, so fromJson must take it from the ticket already stored under id 900. The
        // second ticket is never put, so only one ticket is stored.
        Ticket again = Ticket.fromJson(new JSONObject(String.format(json, "2025-02-28T10:00:00Z")));
        assertEquals(first.getPurchaseDate(), again.getPurchaseDate());
        List<Ticket> stored = box(Ticket.class).getAll();
        assertEquals(1, stored.size());
        assertEquals(7001, stored.get(0).getTagId());
        assertTrue(stored.get(0).isActive());
    }
}
