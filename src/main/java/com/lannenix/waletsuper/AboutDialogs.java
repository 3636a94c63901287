package com.lannenix.waletsuper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs
{

    /**
     * Returns the dialog without showing it, so the caller must call show.
     */
    final static AlertDialog createAboutDialog(Context context)
    {
        String dialogTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The same themed context inflates the view and builds the dialog, so the content and the
        // dialog frame share the dialog style.
        Context wrappedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(wrappedContext, R.layout.about_dialog, null);
        TextView appVersion = aboutView.findViewById(R.id.app_version);
        TextView textView;
        if(appVersion != null)
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        textView = aboutView.findViewById(R.id.app_developer);
        if(textView != null)
        {
            // The bold tags around the name work only because the whole string then goes through
            // Html.fromHtml.
            String developerText = context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>");
            textView.setText(Html.fromHtml(developerText));
            textView.setVisibility(View.VISIBLE);
        }
        textView = aboutView.findViewById(R.id.build_version);
        if(textView != null)
        {
            textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        textView = aboutView.findViewById(R.id.copyright);
        if(textView != null)
        {
            textView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        // The separator is always made visible and the next three sections are always hidden,
        // whatever the layout sets by default.
        View view = aboutView.findViewById(R.id.about_separator);
        if(view != null)
            view.setVisibility(View.VISIBLE);
        view = aboutView.findViewById(R.id.about_andromo);
        if(view != null)
            view.setVisibility(View.GONE);
        view = aboutView.findViewById(R.id.andromo_logo);
        if(view != null)
            view.setVisibility(View.GONE);
        view = aboutView.findViewById(R.id.andromo_banner);
        if(view != null)
            view.setVisibility(View.GONE);
        TextView customText = aboutView.findViewById(R.id.custom_text);
        if(customText != null)
        {
            customText.setText(Html.fromHtml(context.getString(R.string.about_dialog_custom_text)));
            String failedText = context.getString(R.string.failed_to_open_url);
            LinkHandler.getInstance();
            // The movement method is given the failed_to_open_url text. The custom text is made
            // visible only after its content and link handling are set.
            customText.setMovementMethod(LinkHandler.createMovementMethod(failedText));
            customText.setVisibility(View.VISIBLE);
        }
        Analytics.getInstance();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        // The analytics notice is always hidden here, if the layout has one.
        if(analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(wrappedContext).setTitle(dialogTitle).setView(aboutView).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Reads versionName for this app's own package. A NameNotFoundException is swallowed, so the
     * method returns the empty string it started with.
     */
    private static String getAppVersion(Context context){
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // pass silently
        }
        return version;
    }

}
