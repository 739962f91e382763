/*
 * Dialog that shows a QR code with a title and bottom text, plus static helpers that build that
 * content from an event entry. showQrForEntry first tries the given entry's own parameters; if
 * they yield no QR it loads the stored entry by id and asks BilletApi for the receipt by order
 * number, then builds the content from the response. buildQrContent turns an entry into a pair of
 * title and QR string, or null. The dialog reads its three texts from its arguments and blocks
 * screen capture while visible.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import bg.dskmobile.citybydsk.R;

import com.google.zxing.WriterException;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventQrDialog
	extends AppCompatDialogFragment
{
	private String  qrData;
	private String  title;
	private String  bottomText;

	/**
	 * Returns null when the parameters hold no non-empty "qr" value or fail to parse; a null
	 * parameters field becomes an empty string, which the JSON parser rejects, so that case also
	 * returns null.
	 */
	private static Pair<String, String> buildQrContent(EventEntry eventEntry, Context ctx)
	{
		try
		{
			///grab qr data
			JSONObject jo = new JSONObject(eventEntry.parameters == null ? "" : eventEntry.parameters);
			String qr = jo.optString("qr");

			if (!TextUtils.isEmpty(qr))
			{
				String date = new SimpleDateFormat("dd MMM", Locale.getDefault()).
					format(eventEntry.getTerminalDate());

				String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).
					format(eventEntry.getTerminalDate());

				CurrencyUnit cu = CurrencyUnit.forCode(eventEntry.getAmountCurrency());
				String       totalStr;
				totalStr = DateFormatUtils.formatAmount(eventEntry.getAmount(),
					cu.getFractionDigits(),
					cu.getDisplayName());

				// Prefers the short fare name and falls back to the full name; a non-empty fare
				// goes on its own line under the amount.
				String fare = TextUtils.isEmpty(eventEntry.fareShortName) ?
					eventEntry.getFareName() : eventEntry.fareShortName;
				String          total = !TextUtils.isEmpty(fare) ? totalStr + "\n" + fare : totalStr;
				String          transport;

				// Picks a vehicle label from the settings' transport type checks; an unmatched
				// type gives an empty label.
				if (ClientSettings.getInstance().isBusType(eventEntry.transportType))
					transport = ctx.getString(R.string.name_template_bus);
				else if (ClientSettings.getInstance().isTrolleybusType(eventEntry.transportType))
					transport = ctx.getString(R.string.name_template_trolley);
				else if (ClientSettings.getInstance().isTramType(eventEntry.transportType))
					transport = ctx.getString(R.string.name_template_tram);
				else transport = "";

				String title = ctx.getString(R.string.d_event_qr_title,
					total,
					date,
					time,
					transport,
					eventEntry.getServiceName());
				if (!TextUtils.isEmpty(""))
					title += "\n" + ctx.getString(R.string.d_event_qr_title_bus, "");

				return Pair.of(title, qr);
			}
		}
		catch (JSONException e)
		{
			AuditEvent.logException(e);
			ViewUtils.logError(e);
		}

		return null;
	}

	private void onCloseClick(View view)
	{
		dismiss();
	}

	/**
	 * All three texts travel in the arguments bundle so they survive dialog recreation.
	 */
	public static EventQrDialog newInstance(String title, String qrContent, String bottomText)
	{
		EventQrDialog fragment = new EventQrDialog();
		Bundle        args     = new Bundle();
		args.putString("argTitle", title);
		args.putString("argQr", qrContent);
		args.putString("argBottom", bottomText);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Loads receipt data and displays QR or error
	 *
	 * @param silent don't show any errors, just do nothing
	 */
	public static void showQrForEntry(long entryId, EventEntry eventEntry,
		FragmentManager fragmentManager,
		BaseFragmentListener listener, Context ctx, boolean silent)
	{
		// Bottom text is the same for both the local and network paths.
		String bottom = ctx.getString(R.string.d_event_qr_show);

		if (eventEntry != null)
		{
			// Fast path: if the given entry already carries QR data, no lookup or request is made.
			Pair<String, String> content = EventQrDialog.buildQrContent(eventEntry, ctx);

			if (content != null)
			{
				EventQrDialog.newInstance(content.first, content.second, bottom)
					.show(fragmentManager, EventQrDialog.class.getSimpleName());

				return;
			}
		}

		final StringResultListener receiptListener = (response, error) ->
		{
			// Nothing happens if any of these is null when the response arrives.
			if (fragmentManager == null || listener == null || ctx == null)
				return;

			// Request errors show their message unless silent is set.
			if (error != null)
			{
				if (!silent)
					listener.showConfirmation(ctx.getString(error.getMessageRes()),
						null, null
					);
				return;
			}

			try
			{
				// A null response is parsed as an empty string, which throws and falls through to
				// the generic error below.
				EventEntry asone = EventEntry.fromJson(new JSONObject((response == null ? "" : response)), "");
				Pair<String, String>             content   = EventQrDialog.buildQrContent(asone, ctx);

				if (content != null)
				{
					EventQrDialog.newInstance(content.first, content.second, bottom)
						.show(fragmentManager, EventQrDialog.class.getSimpleName());

					return;
				}
			}
			catch (Exception e)
			{
				AuditEvent.logException(e);
				ViewUtils.logError(e);
			}

			if (!silent)
				listener.showConfirmation(ctx.getString(R.string.err_connection_tmp),
					null, null
				);
		};

		// The network path needs the stored entry's order number; a missing entry ends with the
		// generic error unless silent is set.
		EventEntry entry = App.getBoxStore().boxFor(EventEntry.class).get(entryId);

		if (entry == null)
		{
			if (!silent)
				listener.showConfirmation(ctx.getString(R.string.err_connection_tmp), null, null);
			return;
		}

		BilletApi.getQrReceipt(entry.getOrderNumber(), receiptListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Uses the wide dialog style without a title bar.
		setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);

		if (getArguments() != null)
		{
			this.title = getArguments().getString("argTitle");
			this.qrData = getArguments().getString("argQr");
			this.bottomText = getArguments().getString("argBottom");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_event_qr, container, false);
	}

	@Override public void onStart()
	{
		super.onStart();

		// FLAG_SECURE stops screenshots and screen recording while the dialog is visible; onStop
		// clears it again.
		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override public void onStop()
	{
		super.onStop();

		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		TextView title = view.findViewById(R.id.d_event_qr_title);

		// Missing title or bottom text hides its view instead of leaving it empty.
		if (this.title != null)
			title.setText(this.title);
		else title.setVisibility(View.GONE);

		view.findViewById(R.id.d_event_qr_btn_close)
			.setOnClickListener(this::onCloseClick);

		TextView txtBottom = view.findViewById(R.id.d_event_qr_txt_bottom);

		if (this.bottomText != null)
			txtBottom.setText(this.bottomText);
		else txtBottom.setVisibility(View.GONE);

		//generate qr-code
		ImageView imgQr = view.findViewById(R.id.d_event_qr_qr);

		try
		{
			// The QR is drawn at 768 pixels and scaled to fit. If it throws WriterException, a warning icon is
			// shown instead.
			imgQr.setImageBitmap(ViewUtils.createQrBitmap(this.qrData, 768));
			imgQr.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		catch (WriterException e)
		{
			imgQr.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_warning_red_32dp));
		}
	}
}
