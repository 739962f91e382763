/*
 * Shows an HTML string under a title in a wide dialog whose WebView runs JavaScript, and lets the
 * user share a PNG snapshot of it. The content and title come from the newInstance arguments read
 * in onCreate. The share button draws the WebView into a bitmap and writes it under the app's
 * private files. It then hands the image to other apps through a FileProvider URI offered in a
 * chooser.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.ImageButtonAccent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class HtmlDialog extends AppCompatDialogFragment
{
    private WebView webView;
    private String html;
    private String title;
    private final View.OnClickListener shareClickListener = this::share;

    private void share(View v)
    {
        // The bitmap takes the WebView's current on-screen size, so only what is laid out in that
        // area ends up in the image.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);

        // The millisecond timestamp gives each share its own file name, so earlier snapshots are
        // not overwritten.
        String name = "receipt_" + new Date().getTime() + ".png";
        File folder = new File(App.getContext().getFilesDir(), "pdf");

        // If the folder cannot be created, the share is silently abandoned.
        if (!folder.exists())
        {
            boolean created = folder.mkdirs();
            if (!created)
                return;
        }
        File file = new File(folder, name);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path that provider exposes, or this call throws.
        Uri uri = FileProvider.getUriForFile(App.getContext(), "bg.dskmobile.citybydsk.provider", file);

        String chooserTitle = getString(R.string.chooser_share_receipt);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        emailIntent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant flags let the app chosen in the chooser open the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Context ctx = getContext();
        ctx.startActivity(Intent.createChooser(emailIntent, getString(R.string.chooser_share_receipt)));
    }

    private void onCloseClick(View anchor)
    {
        dismiss();
    }

    public static HtmlDialog newInstance(String body, String title)
    {
        Bundle args = new Bundle();
        args.putString("argHtml", body);
        args.putString("argTitle", title);
        HtmlDialog result = new HtmlDialog();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            html = getArguments().getString("argHtml");
            title = getArguments().getString("argTitle");
        }
        // Set in onCreate, before the dialog is built, so the no-title wide style takes effect.
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.dialog_show_html, null);

        TextView dialogTitle = result.findViewById(R.id.d_show_html_title);
        dialogTitle.setText(title);

        webView = result.findViewById(R.id.d_show_html_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Base64 spares loadData from escaping characters such as '#' and '%' in the raw HTML; the
        // decoded bytes are declared as UTF-8.
        String encodedHtml = android.util.Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");

        ImageButtonAccent shareBtn = result.findViewById(R.id.d_show_html_btn_share);
        shareBtn.setOnClickListener(shareClickListener);

        CommonButtonLightAccent cancelButton = result.findViewById(R.id.d_show_html_btn_close);
        cancelButton.setOnClickListener(this::onCloseClick);

        return result;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
