/*
 * Builds a non-cancelable progress dialog: a horizontal row holding an indeterminate spinner in
 * the app's primary color and a black message from a string resource. The row is wrapped in an
 * AlertDialog using the app's dialog theme. The dialog is created but not shown, so the caller
 * must show and dismiss it.
 */
package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.res.ColorRes;
import app.res.ThemeIds;

public abstract class DialogFactory {
    public static AlertDialog createProgressDialog(Context context, int stringResId) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // setPadding takes raw pixels, not dp, so the 30-pixel spacing looks smaller on denser
        // screens.
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(llParams);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(llParams);
        final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();

        final int drawableColor = ContextCompat.getColor(context, ColorRes.PRIMARY);
        // SRC_IN keeps the spinner's shape and replaces its color with the primary color.
        indeterminateDrawable.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);

        // The text gets a new params object because the first one is already set on the layout and
        // the spinner.
        llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        TextView tvText = new TextView(context);
        tvText.setText(stringResId);
        tvText.setTextAppearance(context, ThemeIds.TEXT_APPEARANCE);
        tvText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        tvText.setLayoutParams(llParams);

        layout.addView(progressBar);
        layout.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeIds.DIALOG_THEME);
        // Back presses and taps outside do not close the dialog; only a dismiss call in code does.
        builder.setCancelable(false);
        builder.setView(layout);

        return builder.create();
    }
}
