/*
 * Shows the stored chart definitions (Dash entities) as a list and lets the user open, add, edit
 * and delete them. On view creation it also fills the object store with random sample transit data
 * on a background thread. That thread wipes and rebuilds the sample boxes, then posts a toast,
 * showDashes and reloadDashes onto the header's view. showDashes seeds three default dashes when
 * the box is empty and hands the list to a new DashAdapter. Adapter and edit-dialog callbacks
 * return through the listener methods, which update both the store and the adapter.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.DashAdapter;
import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.clientv2.chart.model.PeriodPreset;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.data.dto.DummyBus;
import com.garratro.billet.commonlib.data.dto.DummyClippie;
import com.garratro.billet.commonlib.data.dto.DummyMerchant;
import com.garratro.billet.commonlib.data.dto.DummyRoute;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class DashboardFragment
    extends BaseFragment
    implements DashAdapter.DashListener, DashEditDialog.DashEditListener
{
	/**
	 * Header wrapper built in onCreateView; the generator thread posts its UI work through it, so
	 * that work is skipped while it is null.
	 */
	private ExpandableContainer    header;
	/**
	 * Host resolved in onAttach and cleared in onDetach; the header's back action calls it.
	 */
	private DashboardHost          listener;
	/**
	 * True once this instance has generated sample data; kept across recreation by the saved state
	 * bundle so a restored fragment reuses the data instead of wiping it.
	 */
	private boolean                dataGenerated;
	/**
	 * Replaced on every showDashes call; delete and edit callbacks only touch the adapter once it
	 * exists.
	 */
	private DashAdapter            adapter;
	private ListView               dashList;

	public static DashboardFragment newInstance()
	{
		ViewUtils.log("NEW INSTANCE " + DashboardFragment.class.getSimpleName());

		DashboardFragment fragment = new DashboardFragment();
		Bundle            args     = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Posted to run right after showDashes.
	 */
	private void reloadDashes()
	{
		showStatus(false, null);
	}

	/**
	 * Runs on the UI thread via the header post; does nothing if the fragment is detached or the
	 * view is not built yet.
	 */
	private void showDashes()
	{
		ViewUtils.log("SHOW DASHES " + this.getClass().getSimpleName());

		if (getContext() != null)
			if (dashList != null)
			{
				List<Dash> dashes = App.getBoxStore().boxFor(Dash.class).getAll();

				// On an empty box, seeds three defaults whose order values are 2, 1 and 3.
				if (dashes.size() < 1)
				{
					Dash dash = new Dash();
					dash.aggregation = AggregateMode.SUM.name() ;
					dash.description = getString(R.string.f_dash_chart_name_1);
					dash.diagramType = ChartStyle.COLUMN.name();
					dash.grouping = GroupingMode.DAY.name();
					dash.lastPeriod = PeriodPreset.LAST_30_DAYS.name();
					dash.axisX = "дни";
					dash.axisY = "выручка в " + ClientSettings.getInstance().getCurrency();
					dash.order = 2;
					App.getBoxStore().boxFor(Dash.class).put(dash);

					dash = new Dash();
					dash.aggregation = AggregateMode.SUM.name() ;
					dash.description = getString(R.string.f_dash_chart_name_2);
					dash.diagramType = ChartStyle.PIE.name();
					dash.grouping = GroupingMode.ROUTE.name();
					dash.lastPeriod = PeriodPreset.LAST_7_DAYS.name();
					dash.order = 1;
					App.getBoxStore().boxFor(Dash.class).put(dash);

					dash = new Dash();
					dash.aggregation = AggregateMode.COUNT.name() ;
					dash.description = getString(R.string.f_dash_chart_name_3);
					dash.diagramType = ChartStyle.PIE.name();
					dash.grouping = GroupingMode.ROUTE.name();
					dash.lastPeriod = PeriodPreset.LAST_7_DAYS.name();
					dash.order = 3;
					App.getBoxStore().boxFor(Dash.class).put(dash);

					// Re-read after the puts so the list holds the stored entities.
					dashes = App.getBoxStore().boxFor(Dash.class).getAll();
				}

				// A new adapter is created on each call, replacing any earlier one on the list.
				adapter = new DashAdapter(getContext(), this);
				dashList.setAdapter(adapter);

				adapter.setDashes(dashes);
			}
	}

	/**
	 * Runs on a worker thread under the class lock; when dataGenerated is false it replaces all
	 * sample data, otherwise it only posts a notice, and in both cases it then schedules the dash
	 * list on the UI thread.
	 */
	private void generateDummyData()
	{
		ViewUtils.log("GENERATE DATA " + this.getClass().getSimpleName());

		if (!dataGenerated)
		{
			// Clears every sample box first so repeated runs replace the data rather than add to
			// it.
			App.getBoxStore().boxFor(DummyTransaction.class).removeAll();
			App.getBoxStore().boxFor(DummyRoute.class).removeAll();
			App.getBoxStore().boxFor(DummyMerchant.class).removeAll();
			App.getBoxStore().boxFor(DummyBus.class).removeAll();
			App.getBoxStore().boxFor(DummyClippie.class).removeAll();

			// Only the routes are put explicitly; buses, merchants and clippies reach the store
			// through the relations set below, and the clippie box is then read back.
			List<DummyRoute> routes = new ArrayList<>();

			DummyMerchant merchant = new DummyMerchant("ПАТП №1 им. Ленинского шалаша");

			DummyRoute route = new DummyRoute("Маршрут #17 Зимний - Смольный");
			routes.add(route);

			DummyBus bus = new DummyBus("Авт. 007 большой");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Крупская Н.К."));
			bus.clippies.add(new DummyClippie("Ленин В.И."));
			bus.clippies.add(new DummyClippie("Дзержинский Ф.Э."));

			bus = new DummyBus("Авт. 002 средний");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Горький М.А."));
			bus.clippies.add(new DummyClippie("Троцкий Л.Д."));

			bus = new DummyBus("Авт. 099 маршрутка");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Каменев Х.З."));

			route = new DummyRoute("Маршрут №6.К Петроград - Финский залив");
			routes.add(route);

			bus = new DummyBus("Авт. небольшой 717");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Калинин М.З."));
			bus.clippies.add(new DummyClippie("Фрунзе Х.З."));

			//second merchant

			merchant = new DummyMerchant("АТП №60 \"Солнышко\"");

			bus = new DummyBus("Авт. с гармошкой синий");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Коллонтай А.М."));
			bus.clippies.add(new DummyClippie("Колчак А.В."));
			bus.clippies.add(new DummyClippie("Луначарский А.В."));

			bus = new DummyBus("Авт. с гармошкой красный");
			bus.merchant.setTarget(merchant);
			bus.route.setTarget(route);
			route.buses.add(bus);

			bus.clippies.add(new DummyClippie("Бонч-Бруевич В.Д."));
			bus.clippies.add(new DummyClippie("Кржижановский А.В."));
			bus.clippies.add(new DummyClippie("Пржевальский Х.З."));

			App.getBoxStore().boxFor(DummyRoute.class).put(routes);

			// Clippies are read back from the store so each one carries the bus link used to
			// derive transaction fields.
			List<DummyClippie> clippies = App.getBoxStore().boxFor(DummyClippie.class).getAll();

			List<DummyTransaction> transactions = new ArrayList<>();

			Random   random = new Random();
			Calendar date   = Calendar.getInstance();

			// Covers 30 days starting today; each day gets 200 to 499 transactions, so the total
			// falls between 6000 and 14970.
			for (int days = 0; days < 30; days++)
			{
				int tsCount = random.nextInt(300) + 200;

				for (int t = 0; t < tsCount; t++)
				{
					// Hours 6 to 21, minutes and seconds 0 to 59, on the current day of the loop.
					date.set(Calendar.HOUR_OF_DAY, random.nextInt(16) + 6);
					date.set(Calendar.MINUTE, random.nextInt(60));
					date.set(Calendar.SECOND, random.nextInt(60));

					DummyTransaction trans  = new DummyTransaction();
					// Bus, merchant and route are all taken from the chosen clippie's bus so each
					// transaction's links agree with one another.
					DummyClippie            clippie = clippies.get(random.nextInt(clippies.size()));
					trans.clippie.setTarget(clippie);
					trans.bus.setTarget(clippie.bus.getTarget());
					trans.merchant.setTarget(clippie.bus.getTarget().merchant.getTarget());
					trans.route.setTarget(clippie.bus.getTarget().route.getTarget());
					trans.date = date.getTime();
					trans.cash = random.nextBoolean();
					// Amount is 50 to 140 in steps of 10, e.g. nextInt giving 3 yields 80.
					trans.amount = random.nextInt(10) * 10 + 50;
					transactions.add(trans);
				}

				// Moves the calendar back one day for the next loop pass.
				date.add(Calendar.DAY_OF_MONTH, -1);
			}

			App.getBoxStore().boxFor(DummyTransaction.class).put(transactions);

			dataGenerated = true;

			// Toasts must run on the UI thread, so they are posted through the header view.
			if (header != null)
				header.postToTitle(() -> showCreatedToast(transactions));
		}
		else if (header != null)
			header.postToTitle(this::showReusedToast);

		if (getContext() != null)
			if (header != null)
			{
				header.postToTitle(this::showDashes);
				header.postToTitle(this::reloadDashes);
			}
	}

	/**
	 * Looks the dash up by id, removes it from the store, then from the adapter if one exists.
	 */
	private void deleteDash(long dashId)
	{
		Dash dash = App.getBoxStore().boxFor(Dash.class).get(dashId);
		App.getBoxStore().boxFor(Dash.class).remove(dash);

		if (adapter != null)
			adapter.removeDash(dash);
	}

	private void showCreatedToast(List<DummyTransaction> transactions)
	{
		Toast.makeText(
			getContext(), "CREATED DUMMY TRANSACTIONS: " +
				DateFormatUtils.formatNumber(transactions.size()),
			Toast.LENGTH_LONG
		).show();
	}

	private void showReusedToast()
	{
		Toast.makeText(
			getContext(), "USING PREVIOUSLY CREATED TRANSACTIONS",
			Toast.LENGTH_LONG
		).show();
	}

	/* ---------------- DashAdapter.DashListener implementation ---------------- */

	@Override public void onDashSelect(long dashId)
	{
		// Opens the zoomed chart for the stored dash with the given id.
		ZoomDialogFragment
			.newInstance(App.getBoxStore().boxFor(Dash.class).get(dashId), false)
			.show(getChildFragmentManager(), "zoom");
	}

	@Override public void onDashEdit(long dashId)
	{
		// An id of 0, as sent by the add button, opens the editor on a new empty Dash.
		DashEditDialog
			.newInstance(dashId == 0 ? new Dash() :
				App.getBoxStore().boxFor(Dash.class).get(dashId))
			.show(getChildFragmentManager(), DashEditDialog.class.getSimpleName());
	}

	@Override public void onDashDelete(long dashId)
	{
		if (getContext() == null)
			return;

		// Deletion happens only when the user confirms the dialog.
		ViewUtils.showConfirmDialog(
			requireActivity(),
			getString(R.string.f_dash_delete_dash_title),
			getString(R.string.f_dash_delete_dash_msg),
			getString(R.string.btn_delete),
			R.drawable.ic_warning_yellow_48dp,
			() -> deleteDash(dashId),
			null
		);
	}

	/* ---------------- DashEditDialog.DashEditListener implementation ---------------- */

	@Override public void onEditConfirmed(Dash dash)
	{
		// Stores the edited or new dash, then passes it to the adapter if the view is still alive.
		App.getBoxStore().boxFor(Dash.class).put(dash);

		if (getContext() != null && adapter != null)
			adapter.addDash(dash);
	}

	/* --------------- BaseFragment is a Fragment --------------- */
	@Override
	public void onAttach(Context context)
	{
		ViewUtils.log("ON ATTACH " + this.getClass().getSimpleName());

		super.onAttach(context);

		// The host is taken from the activity first, then the parent fragment; any other host
		// makes attachment fail.
		if (context instanceof DashboardHost)
			listener = (DashboardHost) context;
		else if (getParentFragment() instanceof DashboardHost)
			listener = (DashboardHost) getParentFragment();
		else
			throw new RuntimeException(
				this.getClass().getSimpleName() + " can be attached only to " +
					DashboardHost.class.getSimpleName() + " implementation."
			);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ViewUtils.log("ON CREATE " + this.getClass().getSimpleName());

		super.onCreate(savedInstanceState);

		// Defaults to false, so a fresh instance regenerates the sample data.
		dataGenerated = false;

		if (savedInstanceState != null)
			dataGenerated = savedInstanceState.getBoolean("key_dataGenerated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewUtils.log("ON CREATE VIEW " + this.getClass().getSimpleName());

		View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

		// The header's back action forwards to the host.
		header = new ExpandableContainer(
			root.findViewById(R.id.header_inner),
			getString(R.string.action_drawer_reports),
			() -> listener.onBackRequested()
		);

		dashList = root.findViewById(R.id.f_dash_list);

		CommonButtonLight btnAdd = root.findViewById(R.id.f_dash_btn_add);

		if (btnAdd != null)
			btnAdd.setOnClickListener(v -> onDashEdit(0));

		// Generation runs off the UI thread; locking on the class stops two instances from wiping
		// and filling the store at once.
		new Thread(() -> { synchronized (DashboardFragment.class) { generateDummyData(); } }).start();

		return root;
	}

	@Override
	public void onPause()
	{
		ViewUtils.log("ON PAUSE " + this.getClass().getSimpleName());
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		ViewUtils.log("ON DESTROY " + this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		ViewUtils.log("ON DETACH " + this.getClass().getSimpleName());
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key onCreate reads back.
		outState.putBoolean("key_dataGenerated", dataGenerated);
	}


	@Override
	public String toString()
	{
		return this.getClass().getSimpleName();
	}

//hosting stuff

	public interface DashboardHost
		extends BaseFragmentListener
	{
		void onBackRequested();
	}
}
