/*
 * Renders one transport-card row through NfcTagAdapter inside a real RecyclerView and checks both
 * what the row shows and which listener call its QR action makes. The account is stored first so
 * that the row can turn the tag's account id into a name and balance. A dynamic proxy stands in
 * for the host screen and records every listener call, so no listener class has to be written.
 */
package com.garratro.billet.clientv2.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class NfcTagAdapterTest {

    /**
     * Reads a TextView's text by id from a bound row; a ClassCastException follows if the id
     * belongs to another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aTransportCardRowShowsItsAccountAndItsQrActionAsksForTheToken() throws Exception {
        // The tag below carries only the account id '31', so this stored account is where the
        // row's "Main" and "12.50 BGN" come from.
        App.getBoxStore().boxFor(Account.class).put(Account.fromJsonObject(new JSONObject(
                "{id:'31',name:'Main',balance:12.5,balanceCurrency:'BGN',status:1,current:true}")));
        NfcTag tag = NfcTag.fromJsonObject(new JSONObject("{id:'7001',name:'Work',key:'04A1',"
                + "type:'transport_card',alias:'12345678',code:'99',account:{id:'31'},status:1}"));
        App.getBoxStore().boxFor(NfcTag.class).put(tag);

        // the host screen's callbacks, recorded by name and tag id
        List<String> calls = new ArrayList<>();
        // Proxy implements every listener method at once; each call is recorded as "method:tagId",
        // or "method:-" when the first argument is not an NfcTag or there are none.
        NfcTagAdapter.NfcTagListener host = (NfcTagAdapter.NfcTagListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NfcTagAdapter.NfcTagListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + ":" + (args != null && args[0] instanceof NfcTag ? ((NfcTag) args[0]).getId() : "-"));
                    // Returning null suits void listener methods.
                    return null;
                });
        ArrayList<NfcTag> tags = new ArrayList<>();
        tags.add(tag);
        NfcTagAdapter adapter = new NfcTagAdapter(host, tags);

        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // Measuring and laying out with exact sizes makes RecyclerView bind its visible rows at
        // once, so row 0 can be read without a looper pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Work", text(row, R.id.item_tag_card_name));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.menu_item_add_transport),
                text(row, R.id.item_tag_card_type));
        // The alias "12345678" is shown as two groups of four separated by two spaces.
        assertEquals("1234  5678", text(row, R.id.item_tag_card_number));
        assertEquals("Main", text(row, R.id.item_tag_account));
        // A balance of 12.5 is shown with two decimals and the currency code.
        assertEquals("12.50 BGN", text(row, R.id.item_tag_balance));
        // no NFC on this device: the NFC action stays hidden
        assertEquals(View.GONE, row.findViewById(R.id.item_tag_btn_nfc).getVisibility());

        View qr = row.findViewById(R.id.item_tag_btn_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        qr.performClick();
        // The QR tap reports to onTagEdited with the tag's id 7001, the last call recorded.
        assertEquals("onTagEdited:7001", calls.get(calls.size() - 1));
    }
}
