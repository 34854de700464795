/*
 * Builds and shows an alert dialog from the dialog_my_alert layout, with an optional title, a
 * message and up to three text buttons. Callers chain the Builder setters, which only store
 * values, then call show(). show() runs buildDialog to inflate the layout, fill the views and wire
 * the buttons, then shows the dialog and stretches its window to the screen width. A button is
 * hidden when its text is null. Each button click calls its listener with the dialog and the
 * matching DialogInterface button constant, then dismisses the dialog unless
 * setCancelOnClick(false) was used.
 */
package com.qh.yyw.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

public class MyAlertDialog extends Dialog implements DialogInterface {

    /**
     * Set by both constructors and cleared in onStop.
     */
    private Context context;

    /**
     * Private, so a themed dialog is only created through the Builder's buildDialog.
     */
    private MyAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public MyAlertDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (context != null) {
            context = null;
        }
    }

    /**
     * 自定义警告框Builder类
     *
     * @Note 用于创建自定义的AlertDialog 对话框
     */
    public static class Builder {
        private View customView; // 自定义的滑出对话框View
        private boolean cancelable = true; // 是否可取消
        private String positiveText; // 确定按钮显示内容
        private String negativeText; // 取消按钮显示内容
        private String neutralText; // 中间按钮显示内容
        private String message; // 对话框显示内容
        private String title; // 对话框标题

        private String inputHint = "";
        private String inputValue = "";
        private View contentView = null;
        private EditText editText = null;
        private boolean showInput = false;
        /**
         * Read by every button's click handler: true dismisses the dialog after the listener runs.
         */
        private boolean autoDismiss = true;
        private int inputType = 32;

        private Context context;

        /* 确认按钮的点击事件监听者*/
        private DialogInterface.OnClickListener positiveListener;
        /* 撤销按钮的点击事件监听者*/
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;

        /**
         * This context resolves resource strings, supplies the inflater and sizes the window.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置显示内容
         *
         * @param message
         */

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resource) {
            this.message = (String) context.getText(resource);
            return this;
        }

        public Builder setTitle(int resource) {
            this.title = (String) context.getText(resource);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        public Builder setInput(String inputHint) {
            this.showInput = true;
            this.inputHint = inputHint;
            return this;
        }

        public Builder setInputWithValue(String inputHint, String inputValue) {
            this.showInput = true;
            this.inputHint = inputHint;
            this.inputValue = inputValue;
            return this;
        }

        public EditText getEditText() {
            return this.editText;
        }

        /**
         * With false, a button click only runs its listener and the dialog stays open, so the
         * listener must dismiss it; the default is true.
         */
        public Builder setCancelOnClick(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * 设置自定义的View
         *
         * @param view custom view
         * @return Builder
         */

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * 设置自定义的滑出View
         *
         * @param view custom view
         * @return Builder
         */
        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * 设置确定按钮的点击事件监听者以与要显示的内容
         * 注意：如果text为空，该对应的按钮将不显示哦。
         *
         * @param text     the text of the button
         * @param listener the specified listener to handler the click event for the
         *                 positive button .
         */
        public Builder setPositiveButton(int text,
                                         OnClickListener listener) {
            // The int overloads look the text up through the Builder's context when called, not
            // when the dialog is built.
            this.positiveText = (String) context.getText(text);
            this.positiveListener = listener;
            return this;
        }

        /**
         * A null text hides the positive button and the divider line, while an empty string still
         * shows an empty button.
         */
        public Builder setPositiveButton(String text,
                                         OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置取消按钮的点击事件监听者以与要显示的内容
         * 注意：如果text为空，该对应的按钮将不显示哦。
         *
         * @param text     the text of the button
         * @param listener the specified listener to handler the click event for the
         *                 negative button .
         */
        public Builder setNegativeButton(int text,
                                         OnClickListener listener) {
            this.negativeText = (String) context.getText(text);
            this.negativeListener = listener;
            return this;
        }

        /**
         * As with the positive button, a null text hides the button and the divider, while an
         * empty string shows an empty button.
         */
        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * setNegativeButtonRes and setNegativeButtonText store the same two fields as the
         * setNegativeButton overloads, so the last call of any of them wins.
         */
        public Builder setNegativeButtonRes(int id,
                                            OnClickListener listener) {
            this.negativeText = (String) context.getText(id);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButtonText(String text,
                                             OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * 设置中间按钮, shown at the left; a null text hides it.
         */
        public Builder setNeutralButton(String text, OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        /**
         * 设置是否可以取消，默认可取消
         */
        public Builder setCancelable(boolean cancelable) {
            // Also decides in buildDialog whether a touch outside the dialog cancels it.
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 创建，但不显示对话框
         * 当你需要单独干某些事情，如修改对话框显示内容时
         *
         * @return 一个自定义的对话框
         */
        MyAlertDialog buildDialog() {
            // Each call makes a new dialog with the Dialog style. Titles, texts and visibility are
            // read now, while the listeners and autoDismiss are read from the Builder on each
            // click.
            final MyAlertDialog dialog = new MyAlertDialog(context,
                    R.style.Dialog);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, then set as the dialog's whole content.
            View mDialogButtons = inflater
                    .inflate(R.layout.dialog_my_alert, null);

            dialog.setContentView(mDialogButtons);

            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Gravity is set on the window's attribute object before the dialog is shown, so
            // showing picks it up.
            layoutParams.gravity = Gravity.CENTER;

            TextView tvTitle = (TextView) mDialogButtons.findViewById(R.id.title);
            // No title, or an empty one, hides the title view.
            if (this.title != null && this.title.length() > 0) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(this.title);
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            //设置对话框显示的内容
            ((TextView) mDialogButtons.findViewById(R.id.message)).setText(this.message);

            View line = mDialogButtons.findViewById(R.id.line);
            // The divider between positive and negative starts visible and is hidden if either of
            // them is missing, so it shows only with both; for example, positive text set and
            // negative null leaves it hidden.
            line.setVisibility(View.VISIBLE);

            //设置确定按钮，并为确定按钮添加事件监听器。当AlertDialog的text为null时，不显示该按钮
            if (this.positiveText != null) {
                mDialogButtons.findViewById(R.id.tvPositive).setVisibility(View.VISIBLE);
                ((TextView) mDialogButtons.findViewById(R.id.tvPositive))
                        .setText(this.positiveText);
                mDialogButtons.findViewById(R.id.tvPositive)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The listener runs first, while the dialog is still showing, and
                                // dismissal follows only when autoDismiss is true.
                                if (positiveListener != null) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                                if (autoDismiss) {
                                    dialog.dismiss();
                                }
                            }
                        });
            } else {
                mDialogButtons.findViewById(R.id.tvPositive).setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }



            //设置取消按钮的显示内容和监听事件。当text为null时，不显示该按钮。
            if (this.negativeText != null) {
                mDialogButtons.findViewById(R.id.tvNegative).setVisibility(View.VISIBLE);
                ((TextView) mDialogButtons.findViewById(R.id.tvNegative))
                        .setText(this.negativeText);
                mDialogButtons.findViewById(R.id.tvNegative)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (negativeListener != null) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                                if (autoDismiss) {
                                    dialog.dismiss();
                                }
                            }
                        });
            } else {
                mDialogButtons.findViewById(R.id.tvNegative).setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }

            // The neutral button has its own divider, shown when another button is present.
            TextView tvNeutral = (TextView) mDialogButtons.findViewById(R.id.tvNeutral);
            // Visibility follows neutralText, but the click handler is attached either way.
            tvNeutral.setVisibility(this.neutralText != null ? View.VISIBLE : View.GONE);
            mDialogButtons.findViewById(R.id.lineNeutral).setVisibility(this.neutralText != null
                    && (this.positiveText != null || this.negativeText != null) ? View.VISIBLE : View.GONE);
            tvNeutral.setText(this.neutralText);
            tvNeutral.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (neutralListener != null) {
                        // Neutral clicks follow the same rule: listener first, then dismiss if
                        // autoDismiss.
                        neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.setContentView(mDialogButtons);

            // 设置是否可取消
            dialog.setCancelable(this.cancelable);
            // Only a cancelable dialog is switched to cancel on outside touch; a non-cancelable
            // one never gets the setCanceledOnTouchOutside call.
            if (this.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            // The dialog is returned unshown.
            return dialog;
        }

        public MyAlertDialog show() {
            MyAlertDialog dlg = this.buildDialog();
            dlg.show();

            // The width is applied after show(): setAttributes on the showing window lays it out
            // at the full width from CommonUtils.getScreenWidth.
            WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
            params.width = CommonUtils.getScreenWidth(context);
            dlg.getWindow().setAttributes(params);

            return dlg;
        }

        public Builder setInputType(int type) {
            inputType = type;
            return this;
        }
    }
}
