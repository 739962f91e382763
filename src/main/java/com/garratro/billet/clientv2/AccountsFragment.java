/*
 * Shows the user's accounts in a swipe-to-refresh list backed by the local ObjectBox store and
 * kept in step with the server through BilletApi. When the view is created, the adapter is first
 * filled from the local box, then refreshed from the server; each server reply replaces both the
 * adapter contents and the stored accounts. Item actions from the adapter arrive through the
 * listener interfaces and open the add/edit dialog, the top-up dialog, a guarded delete or a
 * transfer. Save, delete and payment results update the box before the adapter, and callbacks that
 * can outlive the view check getContext() first.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.AccountAdapter;
import com.garratro.billet.clientv2.control.PlaqueDebtDialog;
import com.garratro.billet.clientv2.di.AccountBalanceListener;
import com.garratro.billet.clientv2.di.AccountListener;
import com.garratro.billet.clientv2.di.AccountTimeCallbacks;
import com.garratro.billet.clientv2.di.RefreshListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AccountLimitInfo;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.hint.HintItem;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsFragment extends BaseFragment implements AccountListener, AccountTimeCallbacks, AccountBalanceListener, TransferDialog.TransferListener {

    /**
     * Host that receives back requests from the header; it comes from the activity or the parent
     * fragment in onAttach and is set to null in onDetach.
     */
    private RefreshListener listener;
    private SwipeRefreshLayout swipeRefresh;
    private ExpandableTextView errorView;
    private ExpandableTextView messageView;
    private FabAccent fab;
    private ListView listView;
    private AccountAdapter adapter;

    /**
     * Kept in a field so onRefresh can reattach the same listener after onAddClick removes it.
     */
    private final View.OnClickListener fabClickListener = v -> onAddClick(v);

    /**
     * Handles the server reply to a save started in onAccountSelected. The account parsed from the
     * reply JSON, not the submitted object, is stored and shown, so its id comes from the server.
     * The submitted object only decides add versus update (id 0 means it was new) and supplies the
     * limit. A parse failure shows the generic save error instead of the API message.
     */
    private void onAccountSaved(Account account, String body, ApiError error) {
        if (getContext() == null) return;
        showStatus(false, null);
        if (error != null) {
            ViewUtils.logError(error);
            AuditEvent.logException(error);
            showError(getString(error.getMessageRes()));
            return;
        }
        try {
            Account bookle = Account.fromJsonObject(new JSONObject(body != null ? body : ""));
            App.getBoxStore().boxFor(Account.class).put(bookle);
            if (adapter != null) {
                if (account.getId() == 0) {
                    adapter.addAccountAsync(bookle);
                } else {
                    adapter.updateAccountAsync(bookle);
                }
            }
            // Existing limit rows for this account are removed first, so a save leaves at most one
            // limit: limit 50 leaves a single row of 50, and limit 0 or below leaves none.
            App.getBoxStore().boxFor(AccountLimit.class).query().equal(AccountLimitInfo.accountIdProperty, bookle.getId()).build().remove();
            if (account.limit > 0) {
                App.getBoxStore().boxFor(AccountLimit.class).put(new AccountLimit(0, bookle.getId(), account.limit, false));
                // The notification text is stored only when a limit row is written.
                SecurePreferences.putString2("accLimitNotifyText", getString(R.string.notification_account_limit_text));
            }
        } catch (JSONException e) {
            ViewUtils.logError(e);
            AuditEvent.logException(e);
            showError(getString(R.string.err_saving_account));
        }

    }

    /**
     * Runs on the worker thread started in onBalanceChanged, so the sleep does not block the UI.
     * The amount is added to the locally stored balance, so 10.00 plus 5.00 stores 15.00; no
     * server call is made here.
     */
    private void applyPayment(Account account, double amount) {
        ViewUtils.sleep(1500);
        if (getContext() == null) {
            return;
        }
        account.setBalance(account.getBalance() + amount);
        App.getBoxStore().boxFor(Account.class).put(account);
        if (adapter != null) {
            adapter.updateAccountAsync(account);
        }
        showStatus(false, null);
    }

    private void onAddClick(View v) {
        // The listener is removed so repeated taps cannot open a second dialog; onRefresh puts it
        // back.
        fab.setOnClickListener(null);
        AddAccountDialog dialog = AddAccountDialog.newInstance(null);
        dialog.show(getChildFragmentManager(), "dlgAccount");
    }

    /**
     * Fills the list from the local box, ordered by name, before any server reply arrives; it
     * needs the adapter, which onCreateView creates before posting this.
     */
    private void loadLocalAccounts() {
        List<Account> accounts = App.getBoxStore().boxFor(Account.class).query().order(AccountInfo.nameProperty).build().find();
        adapter.replaceAllAsync(accounts);
    }

    /**
     * Swipe callback: it passes silent=true because the SwipeRefreshLayout already shows its own
     * indicator for a user swipe.
     */
    private void reloadAccounts() {
        fetchAccounts(true);
    }

    private void hideProgress() {
        showStatus(false, null);
    }

    /**
     * Non-silent fetch, so the refresh indicator is turned on by fetchAccounts.
     */
    private void reloadFromServer() {
        fetchAccounts(false);
    }

    /**
     * Touches the layout only while it is refreshing, and does nothing if the view was never
     * created.
     */
    private void stopRefresh() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Server reply for fetchAccounts. On success the parsed list is sorted, shown and written to
     * the box. Whether parsing succeeds or fails, the finally block stops the indicator, shows the
     * add button and schedules the hints. An API error returns before the try, so button
     * visibility and hints are left alone in that case.
     */
    private void onAccountsLoaded(String body, ApiError error) {
        if (getContext() == null) {
            return;
        }
        if (error != null) {
            showError(getString(error.getMessageRes()));
            ViewUtils.runOnUiThread(this::stopRefresh);
            return;
        }
        try {
            List<Account> accounts = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(body != null ? body : "");
            for (int index = 0; index < jsonArray.length(); index++) {
                accounts.add(Account.fromJsonObject(jsonArray.getJSONObject(index)));
            }
            Collections.sort(accounts);
            adapter.replaceAllAsync(accounts);
            // Clearing and refilling the box inside one transaction means readers see either the
            // old set or the new set, never an empty box; accounts missing from the reply
            // disappear locally this way.
            App.getBoxStore().runInTx(() -> {
                App.getBoxStore().boxFor(Account.class).removeAll();
                App.getBoxStore().boxFor(Account.class).put(accounts);
            });
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        } finally {
            ViewUtils.runOnUiThread(this::stopRefresh);
            // 0 is View.VISIBLE.
            ViewUtils.setVisibility(fab, 0);
            // Delayed so the list has laid out its rows before the hints look up their target
            // views.
            ViewUtils.postDelayed(this::showHints, 500);
        }
    }

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static AccountsFragment newInstance() {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * silent controls only whether this call turns the refresh indicator on; the reply always goes
     * to onAccountsLoaded.
     */
    private void fetchAccounts(final boolean silent) {
        final StringResultListener l = (body, error) -> onAccountsLoaded(body, error);
        if (!silent) {
            swipeRefresh.setRefreshing(true);
        }
        BilletApi.loadAccounts(l);
    }

    /**
     * Builds a three-step hint sequence that points at a list row, that row's menu icon and the
     * add button, with the last step marked final.
     */
    private void showHints() {
        if (getContext() == null) {
            return;
        }
        View firstItem = null;
        View firstMenu = null;
        if (listView != null && listView.getChildCount() > 0) {
            // Uses the second row when at least two are present, otherwise the first; with an
            // empty list both targets stay null.
            firstItem = listView.getChildAt(listView.getChildCount() > 1 ? 1 : 0);
            firstMenu = firstItem.findViewById(R.id.item_account_icon_menu);
        }
        getScreen()
                .add(HintItem.builder().target(firstItem).circle(false).offset(-16).text(R.string.hint_account_item_text).last(false).key("hsAccountItem").build())
                .add(HintItem.builder().target(firstMenu).circle(true).offset(0).text(R.string.hint_account_action_text).last(false).key("hsAccountAction").build())
                .add(HintItem.builder().target(fab).circle(true).offset(10).text(R.string.hint_account_add_text).last(true).key("hsAccountAdd").build())
                .show();
    }

    private void showMessage(String message) {
        if (messageView != null) {
            messageView.setString(message);
        }
    }

    /**
     * Merges the given accounts into the stored set. Duplicates in the input are dropped by
     * equals, keeping the first. Stored entries equal to an incoming one are replaced by it, the
     * rest are kept, and the sorted union is written back. For example, stored A and B with
     * incoming B2 (equal to B) and C gives A, B2, C.
     */
    public static void saveAccounts(List<Account> accounts) {
        List<Account> list = new ArrayList<>();
        for (Account acc : accounts) {
            if (!list.contains(acc)) {
                list.add(acc);
            }
        }
        List<Account> list2 = new LinkedList<>(App.getBoxStore().boxFor(Account.class).getAll());
        list2.removeAll(list);
        list2.addAll(list);
        Collections.sort(list2);
        App.getBoxStore().boxFor(Account.class).put(list2);
    }

    /**
     * Ids of 0 or below return null without touching the box.
     */
    public static Account findAccount(long accountId) {
       if (accountId > 0) {
           return App.getBoxStore().boxFor(Account.class).get(accountId);
       }
       return null;
    }

    private void showError(String message) {
        if (errorView != null) {
            errorView.setString(message);
        }
    }

    /**
     * Same name-ordered query as loadLocalAccounts, for callers outside this fragment.
     */
    public static List<Account> loadAllAccounts() {
        return App.getBoxStore().boxFor(Account.class).query().order(AccountInfo.nameProperty).build().find();
    }

    /**
     * Shows the deleting banner; the local row is removed only later, in onAccountDeleted, after
     * the server succeeds.
     */
    private void deleteAccountOnServer(Account account, StringResultListener listener) {
        showStatus(true, getString(R.string.banner_deleting_account));
        BilletApi.deleteAccount(account.getId(), listener);
    }

    private void removeFromAdapter(Account account) {
        if (adapter != null) {
            adapter.removeAccountAsync(account);
        }
    }

    /**
     * On error the local row is kept. When detached it returns silently. Otherwise error code 5
     * shows the fixed current-account message and any other code shows the API message. On success
     * the box row is removed before the context check, so the store is updated even after the
     * fragment is gone.
     */
    private void onAccountDeleted(Account account, String body, ApiError error) {
        if (error != null) {
            int resId = R.string.err_delete_current_account;
            if (error.getCode() != 5 || getContext() == null) {
                if (getContext() == null) {
                    return;
                }
                resId = error.getMessageRes();
            }
            showStatus(false, null);
            showError(getString(resId));
            return;
        }
        App.getBoxStore().boxFor(Account.class).remove(account);
        if (getContext() == null) {
            return;
        }
        showStatus(false, null);
        ViewUtils.runOnUiThread(() -> removeFromAdapter(account));

    }

    @Override
    public void onAttach(Context context) {
        // The activity is preferred, then the parent fragment; if neither implements
        // RefreshListener, attaching fails with a RuntimeException.
        Object target = context;
        super.onAttach(context);
        if (!(context instanceof RefreshListener)) {
            if (!(getParentFragment() instanceof RefreshListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + RefreshListener.class.getSimpleName() + " implementation.");
            } else {
                target = getParentFragment();
            }
        }

        this.listener = (RefreshListener) target;
    }

    @Override
    public void onAccountSelected(Account account) {
        if (account != null) {
            if (getContext() == null) return;
            final StringResultListener listener = (body, error) -> onAccountSaved(account, body, error);
            showStatus(true, getString(R.string.banner_saving_account));
            BilletApi.saveAccount(account, listener);
        }
    }

    @Override
    public boolean onAccountNamed(String name, long accountId) {
        Account account = App.getBoxStore().boxFor(Account.class).query().equal(AccountInfo.nameProperty, name, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();
        return account != null && account.getId() != accountId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_accounts, container, false);
        // The lambda forwards to the host listener, so onAttach must have set listener before the
        // view is created.
        new PlaqueDebtDialog(main.findViewById(R.id.header_inner), getString(R.string.drawer_menu_accounts_title), () -> listener.onBackRequested());
        errorView = main.findViewById(R.id.f_common_msg_error);
        messageView = main.findViewById(R.id.f_common_msg_message);
        swipeRefresh = main.findViewById(R.id.f_accounts_list_swipe);
        swipeRefresh.setOnRefreshListener(this::reloadAccounts);
        swipeRefresh.setColorSchemeColors(ClientSettings.getInstance().getPrimaryDarkColor(), ClientSettings.getInstance().getAccentColor());
        adapter = new AccountAdapter(getContext(), this, new ArrayList<>());
        listView = main.findViewById(R.id.f_accounts_list);
        listView.setAdapter(adapter);
        fab = main.findViewById(R.id.f_accounts_fab);
        fab.setOnClickListener(fabClickListener);
        // Local data is shown after 250 ms and the server fetch starts 50 ms later; the server
        // reply then replaces the local list.
        listView.postDelayed(this::loadLocalAccounts, 250);
        listView.postDelayed(this::reloadFromServer, 300);
        ViewUtils.postDelayed(this::hideProgress, 250);
        return main;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // restore the listener cleared in onAddClick
        if (fab != null) {
            fab.setOnClickListener(fabClickListener);
        }

    }

    @Override
    public void onStartTime(long id) {
        if (id < 1) return;
        if (getContext() == null) return;
        // handle deletion (warning, etc)
        if (App.getBoxStore().boxFor(Account.class).count() == 1) {
            showError(getContext().getString(R.string.f_account_cannot_delete_last));
            return;
        }
        if (App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.accountIdProperty, id).build().count() > 0) {
            showError(getContext().getString(R.string.f_account_cannot_delete_used));
            return;
        }
        Account account = App.getBoxStore().boxFor(Account.class).get(id);
        if (account == null) return;
        // Only a balance above zero blocks deletion; zero or negative balances pass.
        if (account.getBalance() > 0) {
            showError(getContext().getString(R.string.f_account_cannot_delete_with_money));
            return;
        }
        final StringResultListener deleteListener = (body, error) -> onAccountDeleted(account, body, error);
        ViewUtils.showConfirmDialog(requireActivity(), getString(R.string.dlg_title_warning), getString(R.string.warning_delete_account, account.getName()), getString(R.string.btn_delete), R.drawable.ic_warning_red_48dp, () -> {
            deleteAccountOnServer(account, deleteListener);
        }, null);

    }

    @Override
    public void onEndTime(long id) {
        if (id < 1) return;
        Account account = App.getBoxStore().boxFor(Account.class).get(id);
        if (account == null) return;
        DialogAccountTopup dialog = DialogAccountTopup.newInstance(account);
        dialog.show(getChildFragmentManager(), "DialogAccountTopup");

    }

    @Override
    public void onDuration(long id) {
        if (id < 1) return;
        Account account = App.getBoxStore().boxFor(Account.class).get(id);
        if (account == null) return;
        AddAccountDialog dialog = AddAccountDialog.newInstance(account);
        dialog.show(getChildFragmentManager(), "dlgAccount");

    }

    @Override
    public void onTransferRequested(double amount, Account to) {
        CurrencyUnit unit = CurrencyUnit.forCode(to.getCurrency());
        String money = DateFormatUtils.formatAmount(amount, unit.getFractionDigits(), to.getCurrency());
        showMessage(getString(R.string.f_accounts_transfer_success, money, to.getName()));
        swipeRefresh.setRefreshing(true);
        fetchAccounts(false);
    }

    @Override
    public void onBalanceChanged(Account account, double amount) {
        Runnable command = () -> applyPayment(account, amount);
        showStatus(true, getString(R.string.banner_processing_payment));
        new Thread(command).start();
    }

    @Override
    public void onSelected(long id) {
        TransferDialog transferDialog = TransferDialog.newInstance(AccountsFragment.findAccount(id), null);
        transferDialog.show(getChildFragmentManager(), TransferDialog.class.getSimpleName());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
