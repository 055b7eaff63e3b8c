package io.vec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tv.two33.android.R;

public class ToastUtils {
    @SuppressLint("InflateParams")
    public static void showToast(Context context, int icon_id, String message, int duration) {
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_view, null);
        ((TextView) toastView.findViewById(R.id.message)).setText(message);
        if (icon_id > 0) {
            ((ImageView) toastView.findViewById(R.id.icon)).setImageResource(icon_id);
        }
        toast.setView(toastView);
        toast.setDuration(duration);
        toast.show();

    }

    /**
     * Starts MessageActivity with the message, URI, MIME type and delete flag as extras.
     */
    public static void startMessageActivity(Context context,
                                            int iconId,
                                            boolean delete,
                                            String message,
                                            Uri uri,
                                            String mime) {
        Intent intent = new Intent(context, ToastUtils$MessageActivity.class);
        intent.setData(uri);
        intent.putExtra("delete", delete);
        intent.putExtra("message", message);
        intent.putExtra("mime", mime);
        // Leaving "icon" out makes MessageActivity use toast_icon.
        if (iconId > 0) {
            intent.putExtra("icon", iconId);
        }
        // Required because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

}
