/*
 * Shows a rounded white dialog with a title, a message and a row of two equal buttons, built
 * entirely in code. Callers fill a Builder and call build(), and the constructor copies every
 * Builder value into the dialog. Nothing is drawn until onCreate runs setupViews, so the public
 * view fields stay null before the dialog is first shown. Each button dismisses the dialog before
 * it calls the optional listener stored for it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewUtil;

public class MessageDialog extends AlertDialog {

    /**
     * These values are read only while setupViews builds the views, so changing them after the
     * dialog has been created does not change what is on screen.
     */
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public int positiveColor, negativeColor;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;

    /**
     * Filled in by setupViews, so these views stay null until onCreate has run.
     */
    public GradientDrawable background;
    public TextView messageView, titleView;
    public RoundButton positiveButton, negativeButton;

    /**
     * Copies the Builder's values at construction time, so later changes to the Builder do not
     * affect a dialog that has already been built.
     */
    public MessageDialog(Builder builder) {
        super(builder.context);
        this.title = builder.title;
        this.message = builder.message;
        this.positiveText = builder.positiveText;
        this.negativeText = builder.negativeText;
        this.positiveColor = builder.positiveColor;
        this.negativeColor = builder.negativeColor;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
    }

    /**
     * Builds the whole view tree: a vertical root that holds the title, the message and a
     * horizontal row of buttons. It is final and is called from onCreate; calling it again would
     * create a fresh set of views and replace the content view.
     */
    public final void setupViews(Context context) {
        background = new GradientDrawable();
        background.setColor(Color.parseColor("#FFFFFF"));
        // The card's corners are 13dp, which is larger than the 11dp bottom radius later given to
        // the buttons.
        background.setCornerRadius(ViewUtil.dipToPx(context, 13));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // setBackground only exists from API 16, so older platforms use the older
        // setBackgroundDrawable method with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setBackground(background);
        } else {
            root.setBackgroundDrawable(background);
        }
        // The dialog width is fixed at 300dp whatever the screen size, and the height follows the
        // content; at density 2.0 that is 600px wide.
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewUtil.dipToPx(context, 300), FrameLayout.LayoutParams.WRAP_CONTENT);
        setContentView(root, rootParams);

        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.CENTER;
        titleViewParams.topMargin = ViewUtil.dipToPx(context, 20);
        root.addView(titleView, titleViewParams);
        titleView.setText(title);

        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The message fills the card width minus 18dp on each side, so long text wraps inside the
        // card instead of widening it.
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.gravity = Gravity.CENTER;
        msgParams.topMargin = ViewUtil.dipToPx(context, 20);
        msgParams.leftMargin = ViewUtil.dipToPx(context, 18);
        msgParams.rightMargin = ViewUtil.dipToPx(context, 18);
        root.addView(messageView, msgParams);
        messageView.setText(message);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bllp.topMargin = ViewUtil.dipToPx(context, 20);
        root.addView(buttonLayout, bllp);

        positiveButton = new RoundButton(context);
        positiveButton.setTextSize(15);
        positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
        positiveButton.setTextColor(positiveColor);
        positiveButton.setGravity(Gravity.CENTER);
        positiveButton.setTextColori(positiveColor);
        positiveButton.setFillet(true);
        // Only the bottom corners of the buttons get this radius, so the transparent buttons stay
        // inside the card's rounded bottom edge.
        float bottomRadius = ViewUtil.dipToPx(context, 11);
        // The eight values are x/y pairs for four corners. The positive button rounds only the
        // last pair; it is added to the row first, so it sits at the start.
        positiveButton.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, bottomRadius, bottomRadius});
        // A transparent normal colour lets the white card show through. The selected colour has an
        // alpha of 0x0F, a faint black tint.
        positiveButton.setBackColor(Color.parseColor("#00000000"));
        positiveButton.setBackColorSelected(Color.parseColor("#0F000000"));
        // A width of 0 with weight 1 on both buttons splits the row into two equal halves, each
        // 48dp tall.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, ViewUtil.dipToPx(context, 48), 1);
        plp.gravity = Gravity.CENTER;
        buttonLayout.addView(positiveButton, plp);

        positiveButton.setText(positiveText);
        // The dialog is dismissed first and the caller's listener runs afterwards. A null listener
        // just closes the dialog.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (positiveListener != null)
                    positiveListener.onClick(v);
            }
        });

        negativeButton = new RoundButton(context);
        negativeButton.setTextSize(15);
        negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
        negativeButton.setTextColor(negativeColor);
        negativeButton.setGravity(Gravity.CENTER);
        negativeButton.setTextColori(negativeColor);
        negativeButton.setFillet(true);
        // Rounds only the third corner pair, the mirror of the positive button, because this
        // button is added second and sits at the end of the row.
        negativeButton.setCornerRadii(new float[]{0, 0, 0, 0, bottomRadius, bottomRadius, 0, 0});
        negativeButton.setBackColor(Color.parseColor("#00000000"));
        negativeButton.setBackColorSelected(Color.parseColor("#0F000000"));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewUtil.dipToPx(context, 48), 1);
        nlp.gravity = Gravity.CENTER;
        buttonLayout.addView(negativeButton, nlp);

        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (negativeListener != null)
                    negativeListener.onClick(v);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, and only then are the views built, using the dialog's own
        // context.
        setupViews(getContext());
    }

    /**
     * A mutable holder for the dialog's settings. build() can be called more than once, and each
     * dialog takes its own copy of the values at that moment.
     */
    public static class Builder {

        public Context context;

        public String title;
        public String message;

        public String positiveText;
        public String negativeText;
        /**
         * A colour that is never set stays 0, which is a fully transparent colour int, so that
         * button's text would not be visible.
         */
        public int positiveColor, negativeColor;
        public View.OnClickListener positiveListener;
        public View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public MessageDialog build() {
            return new MessageDialog(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveColor(int c) {
            this.positiveColor = c;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeColor(int c) {
            this.negativeColor = c;
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

    }

}
