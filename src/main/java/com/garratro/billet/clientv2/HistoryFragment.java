/*
 * Lists the user's train tickets fetched from ApiClient and handles the per-ticket actions that
 * TicketAdapter raises: share, open, show QR and return. Opening and sharing both need the ticket
 * PDF. It is downloaded on demand, kept only for the most recent ticket in cachedPdf, written
 * under the app's files/pdf folder and handed to other apps through a FileProvider content URI.
 * Share and open each track their own in-flight download, so a new request cancels only the
 * previous one of the same kind. Network failures appear in errorView and success notes in
 * messageView, and every async result checks that the fragment still has a context before touching
 * views.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.TicketAdapter;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPage;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;

public class HistoryFragment extends BaseFragment implements TicketAdapter.TicketListener
{
    public interface HistoryListener {
        void onBackRequested();
    }
    private HistoryListener listener;
    private ListView ticketList;

    private ExpandableTextView errorView;
    private ExpandableTextView messageView;
    private Call<ResponseBody> pendingRequest;
    /**
     * Holds a ticket id paired with its PDF bytes. There is only one entry, so opening ticket A
     * and then ticket B replaces A's bytes.
     */
    private Pair<String, byte []> cachedPdf;
    private Call<ResponseBody> pendingDownloadRequest;

    public static HistoryFragment newInstance() {
        Bundle args = new Bundle();
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_history, container, false);
        setupTopbar(fragmentView);

        errorView = fragmentView.findViewById(R.id.f_common_msg_error);
        messageView = fragmentView.findViewById(R.id.f_common_msg_message);

        ticketList = fragmentView.findViewById(R.id.f_history_list);
        ticketList.setDivider(null);
        ticketList.setBackgroundResource(R.drawable.bg_list_history);

        // The first load waits 200 ms and goes through reloadHistoryIfReady, which skips it if the
        // fragment has lost its context or list by then.
        fragmentView.postDelayed(() -> reloadHistoryIfReady(), 200);

        return fragmentView;
    }

    private void setupTopbar(View fragmentView) {
        new ExpandableContainer(fragmentView.findViewById(R.id.header_inner),
                getString(R.string.drawer_menu_history),
                () -> listener.onBackRequested());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if( context instanceof HistoryListener) {
            listener = (HistoryListener) context;
        }
        else if( getParentFragment() instanceof HistoryListener) {
            listener = (HistoryListener) getParentFragment();
        }
        else {
            throw new RuntimeException( getClass().getSimpleName() + " can be attached only to " + HistoryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void reloadHistoryIfReady() {
        if( getContext() == null || ticketList == null ) {
            return;
        }

        loadHistory();
    }

    private void loadHistory() {
        // The callback arrives later, and onTicketPageLoaded checks that the fragment is still
        // attached before it uses any views.
        ApiClient.ResultListener<TrainTicketPage> tcallback = (ticketPage, exception) -> onTicketPageLoaded(ticketPage, exception);
        ApiClient.getInstance().getTickets(tcallback);
    }

    private void onTicketPageLoaded(TrainTicketPage ticketPage, ApiException exception) {
        // A missing page or a null content list counts as a failure just like an exception, so a
        // page without content shows the network error instead of an empty list.
        if( exception != null || ticketPage == null || ticketPage.content == null ) {
            if( getContext() != null ) {
                showErrorResource(R.string.err_network);
            }
        }
        else {
            if (getContext() == null) {
                return;
            }
            ticketList.setAdapter(new TicketAdapter(getContext(), this, ticketPage.content));
        }
    }

    public void showErrorResource(@StringRes int stringRes) {
        if( errorView != null ) {
            errorView.setString(stringRes);
        }
    }

    public void showError(String message) {
        if( errorView != null ) {
            errorView.setString(message);
        }
    }

    public void showInfoMessage(@StringRes int messageRes) {
        if( messageView != null ) {
            messageView.setString(messageRes);
        }
    }

    @Override
    public void share(TrainTicket ticket) {
        // Any earlier share download is cancelled first, even when the cached bytes are used
        // below.
        if( pendingRequest != null ) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        ApiClient.ResultListener<byte []> callback = (pdfBytes, exception) -> onPdfLoadedForShare(ticket, pdfBytes, exception);
        // A cache hit needs the same ticket id as the last PDF loaded by either share or open.
        // Otherwise a fresh download starts, and its Call is kept so it can be cancelled.
        if( cachedPdf != null && cachedPdf.first.equals(ticket.id) ) {
            shareTicketPdf(getContext(), cachedPdf.second, ticket.id);
        }
        else {
            pendingRequest = ApiClient.getInstance().downloadTicketPdf(ticket.id, callback);
        }
    }

    private void onPdfLoadedForShare(TrainTicket ticket, byte [] pdfBytes, ApiException exception) {
        if( getContext() == null ) {
            return;
        }

        // Missing bytes and an exception are both reported as a network error; only a successful
        // load replaces the cache.
        if( pdfBytes == null || exception != null ) {
            showErrorResource(R.string.err_network);
        }
        else {
            cachedPdf = new Pair<>(ticket.id, pdfBytes);
            shareTicketPdf(getContext(), pdfBytes, ticket.id);
        }
    }

    /**
     * Static so it can run with any Context. It writes the bytes to files/pdf/ticket_<id>.pdf (for
     * example, id 42 gives ticket_42.pdf), overwriting any earlier file of that name, then offers
     * the file through a send chooser. If the folder cannot be created or the write fails, nothing
     * is shared and this method shows the user no message.
     */
    public static void shareTicketPdf(Context context, byte [] pdfBytes, String ticketId) {
        String filename = "ticket_" + ticketId + ".pdf";
        File filesDir = new File(context.getFilesDir(), "pdf");
        if (!filesDir.exists() && !filesDir.mkdirs()) {
            return;
        }

        File outputFile = new File(filesDir, filename);

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(pdfBytes);
        } catch (IOException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            return;
        }

        // getUriForFile throws unless the authority matches a provider declared for the app and
        // the folder is one that this provider exposes.
        Uri uri = FileProvider.getUriForFile(context,"bg.dskmobile.citybydsk.provider", outputFile);
        String subject = context.getString(R.string.ticket_share_title);
        String chooserTitle = context.getString(R.string.ticket_share_chooser_title);

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT,subject);
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        // The grant flags let the receiving app read the content URI, and NEW_TASK lets
        // startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    @Override
    public void openTicket(TrainTicket ticket) {
        if( getContext() == null ) {
            return;
        }

        // Only the open download is cancelled here; a pending share download keeps running.
        if( pendingDownloadRequest != null ) {
            pendingDownloadRequest.cancel();
            pendingDownloadRequest = null;
        }

        ApiClient.ResultListener<byte []> callback = (pdfBytes, exception) -> onPdfLoadedForOpen(ticket, pdfBytes, exception);
        if( cachedPdf != null && cachedPdf.first.equals(ticket.id) ) {
            openPdf(cachedPdf.second, cachedPdf.first);
        }
        else {
            pendingDownloadRequest = ApiClient.getInstance().downloadTicketPdf(ticket.id, callback);
        }
    }

    private void onPdfLoadedForOpen(TrainTicket ticket, byte [] pdfBytes, ApiException exception) {
        if( getContext() == null ) {
            return;
        }

        if( pdfBytes == null || exception != null ) {
            showErrorResource(R.string.err_network);
        }
        else {
            cachedPdf = new Pair<>(ticket.id, pdfBytes);
            openPdf(cachedPdf.second, cachedPdf.first);
        }
    }

    public void openPdf(byte [] pdfBytes, String ticketId) {
        if( getContext() == null ) {
            return;
        }

        // Uses the same folder as the share path, but the name has no underscore (id 42 gives
        // ticket42.pdf), so the two actions write separate files.
        String filename = "ticket" + ticketId + ".pdf";
        File filesDir = new File(getContext().getFilesDir(), "pdf");
        if (!filesDir.exists() && !filesDir.mkdirs()) {
            return;
        }

        File outputFile = new File(filesDir, filename);

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(pdfBytes);
        } catch (IOException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            return;
        }

        Uri uri = FileProvider.getUriForFile(getContext(),"bg.dskmobile.citybydsk.provider", outputFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The data URI and the PDF MIME type together let the chooser list only apps that declare
        // they can view PDFs.
        intent.setDataAndType(uri, "application/pdf");
        getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.ticket_open_chooser_title)));
    }

    @Override
    public void showQr(TrainTicket ticket) {
        String qrContent = ticket.qrData;

        // qrData is preferred and params.qr is the fallback; when both are empty, the error line
        // shows and no dialog opens.
        if( TextUtils.isEmpty(qrContent) ) {
            qrContent = ticket.params != null ? ticket.params.qr : null;
            if( TextUtils.isEmpty(qrContent) ) {
                showError("This ticket do not contains QR info");
                return;
            }
        }

        EventQrDialog dialog = EventQrDialog.newInstance(getString(R.string.ticket_qr_code_title), qrContent, null);
        // The dialog is shown through the child fragment manager, so it belongs to this fragment.
        dialog.show(getChildFragmentManager(), EventQrDialog.class.getSimpleName());
    }

    @Override
    public void returnTicket(TrainTicket ticket) {
        ApiClient.ResultListener<Void> callback = (voi, exception) -> onReturnResult(voi, exception);
        // The return request is sent only from the confirm action; the dialog's other action is
        // null, so nothing is sent without confirmation.
        Runnable onFavoriteReturnConfirm = () -> ApiClient.getInstance().returnTicket(ticket, callback);
        String messageReturn = getString(R.string.f_tickets_return_msg);
        String buttonReturn = getString(R.string.f_tickets_return_btn);
        ViewUtils.showDialog(getContext(), getString(R.string.f_tickets_return_title), messageReturn, buttonReturn, android.R.drawable.ic_dialog_info, onFavoriteReturnConfirm, null);
    }

    private void onReturnResult(Void voi, ApiException exception) {
        if( getContext() == null ) {
            return;
        }

        if( exception != null ) {
            showErrorResource(R.string.err_network);
        }
        else {
            // After a successful return, the whole ticket page is fetched again so the returned
            // ticket's new state shows, and the success note appears.
            loadHistory();
            showInfoMessage(R.string.f_history_msg_ticket_returned);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
