/*
 * Registers a view for RongWarningMessage items that shows a fixed warning text centered in the
 * conversation, with no portrait, progress or warning marker. newView inflates the layout and sets
 * the text once from the RongClound_Warning string resource, parsed as HTML. The bind, summary and
 * click callbacks all go to hooks that do nothing or return null, so the message's own content
 * never changes what is shown.
 */
package com.braberia.cloud;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.yyw.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/*
*       CUSTOM MESSAGE PROVIDER
*/
@ProviderTag(messageContent = RongWarningMessage.class,
        showProgress = false, showWarning = false, showPortrait = false, centerInHorizontal = true)
public class WarningMessageProvider extends IContainerItemProvider.MessageProvider<RongWarningMessage> {

    @Override
    public void bindView(View view, int i, RongWarningMessage warningMessage, UIMessage uiMessage) {
        onBindWarning(view, i, warningMessage, uiMessage);
    }

    @Override
    public Spannable getContentSummary(RongWarningMessage warningMessage) {
        return buildSummary(warningMessage);
    }

    @Override
    public void onItemClick(View view, int i, RongWarningMessage warningMessage, UIMessage uiMessage) {
        onWarningClick(view, i, warningMessage, uiMessage);
    }

    @Override
    public void onItemLongClick(View view, int i, RongWarningMessage warningMessage, UIMessage uiMessage) {
        onWarningLongClick(view, i, warningMessage, uiMessage);
    }

    public void onBindWarning(View view, int i, RongWarningMessage warningMessage, UIMessage o) {
    }

    /**
     * Every warning message gets a null summary.
     */
    public Spannable buildSummary(RongWarningMessage warningMessage) {
        return null;
    }

    public void onWarningClick(View view, int i, RongWarningMessage warningMessage, UIMessage uiMessage) {
    }

    public void onWarningLongClick(View view, int i, RongWarningMessage warningMessage, UIMessage uiMessage) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_rong_warning, null);
        TextView tvWarning = view.findViewById(R.id.tvWarning);
        // The text is set only when the view is created and never rebound, so every warning item
        // shows the same resource text.
        tvWarning.setText(Html.fromHtml(context.getResources().getString(R.string.RongClound_Warning)));

        return view;
    }
}
