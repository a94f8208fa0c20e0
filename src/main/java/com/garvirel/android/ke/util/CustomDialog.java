/*
 * A Dialog with size and animation setters, plus a Builder that collects title, message and button
 * texts from resource ids and builds the dialog from R.layout.dialog. create() binds each part of
 * the layout, hiding any part whose text is null or empty, then sets the window to 80% of the
 * display width. Each button calls its listener, if any, and then dismisses. The button handlers
 * use the Builder's dialog field, which each create() call replaces with the new dialog.
 */
package com.garvirel.android.ke.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvirel.android.ke.R;

/**
 * @描述：公共的Dialog.
 * 
 */

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setSize(double width, double height) {
        // Values are cast to int, so -2 is ViewGroup.LayoutParams.WRAP_CONTENT and -1 is
        // MATCH_PARENT.
        getWindow().setLayout((int) width, (int) height);
    }

    public void setAnimation(int animationID) {
        // Does nothing when the dialog has no window.
        if (getWindow() != null) {
            getWindow().setWindowAnimations(animationID);
        }
    }

    public static class Builder {
        private Context context;
        private CustomDialog dialog;


        private ScrollView scrollView;
        private LinearLayout contentLayout;
        private TextView messageView;

        private LinearLayout titleLayout;
        private TextView titleView;
        private int messageIconRes = -1;
        private int titleIconRes = -1;

        private View customView;

        private LinearLayout buttonPanel;
        private Button positiveButton;
        private Button negativeButton;
        private View leftDivider;
        private View rightDivider;

        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;




        public Builder(Context context) {
            this.context = context;
        }

        /**
         * A null context or a failed lookup, such as an unknown id, gives null; the bind steps
         * then hide that part instead of failing.
         */
        private CharSequence getTextSafe(Context context, int resId) {
            CharSequence text = null;
            if (context != null) {
                try {
                    text = context.getText(resId);
                } catch (Exception e) {
                    Log.e("test", "getText exception: " + e.getMessage());
                }
            }
            return text;
        }

        public Builder setTitle(int resId) {
            this.title = getTextSafe(context, resId);
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = getTextSafe(context, resId);
            return this;
        }

        /**
         * A null listener still leaves a working button that only dismisses.
         */
        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveText = getTextSafe(context, resId);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeText = getTextSafe(context, resId);
            negativeListener = listener;
            return this;
        }

        /**
         * Setters must be called first, since create() reads their values; bindCustomView runs
         * after bindContent because it uses the contentLayout found there.
         */
        public CustomDialog create() {
            dialog = new CustomDialog(context, R.style.Dialog);

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog, null);


            bindTitle(v);
            bindContent(v);
            bindButtons(v);
            bindCustomView(v);
            dialog.setContentView(v);

            applyWidth();

            return dialog;
        }

        /**
         * Dialog size
         */
        private void applyWidth() {

            dialog.setAnimation(R.style.Dialog);       // 设置动画

            // A 1080-pixel-wide display gives a width of 864.
            WindowManager windowManager = dialog.getWindow().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int height = -2;                                // 高度设置为wrap_content
            int width = (int) (display.getWidth() * 0.8);   // 宽度设置为屏幕的0.8
            dialog.setSize(width, height);
        }

        /**
         * A null or empty title hides the whole title panel.
         */
        private void bindTitle(View v) {
            titleLayout = (LinearLayout) v.findViewById(R.id.title_panel);
            titleView = (TextView) v.findViewById(R.id.title);

            if (!TextUtils.isEmpty(title)) {

                titleView.setText(title);
            } else {
                titleLayout.setVisibility(View.GONE);
            }

        }

        /**
         * A missing message hides only the scroll panel that holds it; the content panel itself
         * stays.
         */
        private void bindContent(View v) {
            contentLayout = (LinearLayout) v.findViewById(R.id.content_panel);
            messageView = (TextView) v.findViewById(R.id.message);
            scrollView = (ScrollView) v.findViewById(R.id.message_panel);

            if (!TextUtils.isEmpty(message)) {
                messageView.setText(message);
            } else {
                scrollView.setVisibility(View.GONE);
            }
        }
        private void bindButtons(View v) {
            positiveButton = (Button) v.findViewById(R.id.btn_positive);
            negativeButton = (Button) v.findViewById(R.id.btn_negative);

            leftDivider = v.findViewById(R.id.view_divider_left);
            buttonPanel = (LinearLayout) v.findViewById(R.id.button_panel);

            boolean hasPositive = false;
            boolean hasNegative = false;

            if (!TextUtils.isEmpty(positiveText)) {
                hasPositive = true;
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, and it receives the dialog and
                        // BUTTON_POSITIVE.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(negativeText)) {
                hasNegative = true;
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                negativeButton.setVisibility(View.GONE);
            }

            // rightDivider 未从布局中获取，可能为 null
            if (!hasNegative) {
                // Either button missing hides the left divider, so it shows only between two
                // buttons.
                leftDivider.setVisibility(View.GONE);
                if (rightDivider != null) {
                    rightDivider.setVisibility(View.GONE);
                }
            } else if (!hasPositive) {
                if (rightDivider != null) {
                    rightDivider.setVisibility(View.GONE);
                }
                leftDivider.setVisibility(View.GONE);
            }

            // With no button text at all, the whole button row is removed.
            if (!hasPositive && !hasNegative) {
                buttonPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Only acts when customView is set; it clears contentLayout and forces it visible.
         */
        private void bindCustomView(View v) {
            if (customView != null) {
                contentLayout.setVisibility(View.VISIBLE);
                contentLayout.removeAllViews();

                contentLayout.addView(v, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

    }

}
