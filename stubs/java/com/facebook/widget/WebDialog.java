/*
 * Stand-in for the Facebook SDK 3 com.facebook.widget.WebDialog (requests and feed dialogs). The
 * web page is not rebuilt: the dialog is a plain android Dialog with a Send button
 * (android.R.id.button1) and a Cancel button (android.R.id.button2) for the run to press. Send
 * posts through the session to the Graph stand-in (Request): a request to "apprequests", a feed
 * post to "<to>/feed"; Cancel, or backing out, reports FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, final Session session, final boolean feed, final Bundle params,
                      final OnCompleteListener listener) {
        super(context);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onComplete(null, new FacebookOperationCanceledException());
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(params.getString(feed ? "caption" : "message"));
        layout.addView(text);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                String path = feed ? params.getString("to") + "/feed" : "apprequests";
                new Request(session, path, params, HttpMethod.POST, new Request.Callback() {
                    public void onCompleted(Response response) {
                        if (response.getError() != null) {
                            listener.onComplete(null, response.getError().getException());
                            return;
                        }
                        Bundle values = new Bundle();
                        String id = (String) response.getGraphObject().getProperty("id");
                        if (feed) {
                            values.putString("post_id", id);
                        } else {
                            values.putString("request", id);
                            // Unlike the real requests dialog, where the user can pick recipients
                            // when no "to" is given, this stub reads the recipients only from the
                            // "to" parameter, as comma-separated ids, and returns each one as
                            // "to[i]"; for example, "7,9" gives to[0]=7 and to[1]=9 next to the
                            // request id.
                            String[] to = params.getString("to").split(",");
                            for (int i = 0; i < to.length; i++) {
                                values.putString("to[" + i + "]", to[i]);
                            }
                        }
                        listener.onComplete(values, null);
                    }
                }).executeAsync();
            }
        });
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, false, params, listener);
        }
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public FeedDialogBuilder setTo(String id) {
            params.putString("to", id);
            return this;
        }

        public FeedDialogBuilder setCaption(String caption) {
            params.putString("caption", caption);
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            params.putString("link", link);
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            params.putString("picture", picture);
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, true, params, listener);
        }
    }
}
