/*
 * Builds the app's custom-styled dialogs from XML layouts. A caller creates a Builder, stores
 * texts, an optional content view and click listeners through its chained setters, and then calls
 * one factory method. Each factory inflates its own layout, wraps it in a new BzCustomDialog
 * themed with R.style.Dialog, fills and wires the views from the stored values, and returns the
 * dialog without showing it, so the caller still has to call show(). The setters only record
 * values, so every value must be set before the factory call that should use it. The same Builder
 * can produce several dialogs, one per factory call.
 */
package com.pelvovex.app.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

/**
 * Adds no behaviour of its own to Dialog. It exists so the nested Builder can return a named type
 * from its factory methods.
 */
public class BzCustomDialog extends Dialog {

    /**
     * The theme constructor is the one every factory method in Builder uses, passing
     * R.style.Dialog so the inflated layouts appear inside the app's own dialog window style.
     */
    public BzCustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Creates the dialog with the context's default dialog theme. None of the Builder factories
     * call this one, so a dialog built this way gets none of the Builder layouts.
     */
    public BzCustomDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        /**
         * Used for three things: looking up string resources in the int overloads, getting the
         * LayoutInflater, and loading the loading animation. It is also the context each built
         * dialog is attached to.
         */
        private Context context;
        /**
         * Read only by create() and createTimeDialog(), which copy it into the layout's R.id.title
         * view. When it is null, setText receives null and the title view is left empty.
         */
        private String title;
        /**
         * In every factory that reads it, a non-null message wins over contentView. The custom
         * view is used only while this field stays null.
         */
        private String message;
        /**
         * A null value here is what hides the positive button in create() and createTimeDialog(),
         * so the button is shown only after one of the setPositiveButton overloads has been
         * called.
         */
        private String positiveButtonText;
        /**
         * Works like positiveButtonText but controls the negative button. While it stays null,
         * that button is set to GONE.
         */
        private String negativeButtonText;
        /**
         * Is added to a fresh layout on each factory call that uses it. Android lets a View have
         * only one parent, so this view can end up in at most one built dialog.
         */
        private View contentView;

        // 绑定业务帐号
        DialogInterface.OnClickListener bindAccountClickListener;
        // 故障定位
        DialogInterface.OnClickListener faultLocationClickListener;
        // 重置上网账号密码
        DialogInterface.OnClickListener resetPasswordClickListener;
        // 用户口重启
        DialogInterface.OnClickListener userPortRebootClickListener;
        // ITMS配置重置
        DialogInterface.OnClickListener itmsConfigResetClickListener;
        // 解除备份帐号
        DialogInterface.OnClickListener unwrapAccountClickListener;
        // 接触宽带绑定
        DialogInterface.OnClickListener unwrapBroadbandClickListener;
        // 删除在线账号
        DialogInterface.OnClickListener delOnlineAccountClickListener;
        // 异地换ITV
        DialogInterface.OnClickListener changeTerminalClickListener;
        // 重置路由器wifi密码
        DialogInterface.OnClickListener resetMacPasswordClickListener;
        // 外呼电话
        DialogInterface.OnClickListener outCallTelClickListener;
        // 支持电话
        DialogInterface.OnClickListener supportCallClickListener;

        // 解除ITV业务绑定
        DialogInterface.OnClickListener itvUnBindClickListener;

        // ADSL口重启
        DialogInterface.OnClickListener adslPortRebootClickListener;
        // 按钮确定按钮的监听事件
        DialogInterface.OnClickListener positiveButtonClickListener;
        // 按钮取消按钮的监听事件
        DialogInterface.OnClickListener negativeButtonClickListener;

        // 添加终端
        DialogInterface.OnClickListener addMacClickListener;

        // 重置华为路由器开通wifi
        DialogInterface.OnClickListener resetItvPasswordClickListener;
        // -----------资源功能ADSL同步---
        DialogInterface.OnClickListener adslPortSynchClickListener;
        // -----------资源功能PON口下行激活---
        DialogInterface.OnClickListener ponPortRegisterClickListener;
        // -----------资源功能PON口撤销激活----
        DialogInterface.OnClickListener canclePonPortRegisterClickListener;
        // -----------资源功能ITV恢复出厂设置---
        DialogInterface.OnClickListener itvRecoveryClickListener;
        // -----------资源功能ITMS配置重启---
        DialogInterface.OnClickListener itmsConfigRebootClickListener;
        // -----------资源功能重启主Mac---
        DialogInterface.OnClickListener rebootMacClickListener;
        // 退出
        DialogInterface.OnClickListener exitClickListener;

        /**
         * The context must stay valid for as long as the Builder is used, because every setter
         * that takes a resource id and every factory method reads it.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            // Replaces any message set earlier. Passing null here makes the factories fall back to
            // contentView.
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // Resolves the resource right away, so a change of locale after this call does not
            // update the stored text.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            // Like setMessage(int), the text is looked up once, when this setter runs, not when
            // the dialog is built.
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog. If a message is set, the
         * contentView is not added to the Dialog...
         */
        public Builder setContentView(View v) {
            // Stores the view for the factory methods to use later. As the Javadoc above notes, it
            // takes effect only while message is null.
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            // Both the label and the listener are stored. If the listener is null, create() still
            // shows the button with its label, but the button has no click handler.
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * A null label passed here counts as "no positive button", and the factories hide the
         * button even if a listener is supplied.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            // Resolves the label now and stores the listener. A null listener leaves a visible
            // button that does nothing when tapped.
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Same rule as the String overload of setPositiveButton: a null label hides the negative
         * button, whatever listener comes with it.
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * This and the setters that follow only store a listener for one row of the list layout.
         * Only createListForZzgn() reads any of them, and a row whose listener is still null at
         * build time gets no click handler.
         */
        public Builder setBindAccountClickListener(DialogInterface.OnClickListener bindAccountClickListener) {
            this.bindAccountClickListener = bindAccountClickListener;
            return this;
        }

        public Builder setFaultLocationClickListener(DialogInterface.OnClickListener faultLocationClickListener) {
            this.faultLocationClickListener = faultLocationClickListener;
            return this;
        }

        public Builder setResetPasswordClickListener(DialogInterface.OnClickListener resetPasswordClickListener) {
            this.resetPasswordClickListener = resetPasswordClickListener;
            return this;
        }

        public Builder setUserPortRebootClickListener(DialogInterface.OnClickListener userPortRebootClickListener) {
            this.userPortRebootClickListener = userPortRebootClickListener;
            return this;
        }

        public Builder setItmsConfigResetClickListener(DialogInterface.OnClickListener itmsConfigResetClickListener) {
            this.itmsConfigResetClickListener = itmsConfigResetClickListener;
            return this;
        }

        public Builder setUnwrapAccountClickListener(DialogInterface.OnClickListener unwrapAccountClickListener) {
            this.unwrapAccountClickListener = unwrapAccountClickListener;
            return this;
        }

        public Builder setChangeTerminalClickListener(DialogInterface.OnClickListener changeTerminalClickListener) {
            this.changeTerminalClickListener = changeTerminalClickListener;
            return this;
        }

        public Builder setResetMacPasswordClickListener(DialogInterface.OnClickListener resetMacPasswordClickListener) {
            this.resetMacPasswordClickListener = resetMacPasswordClickListener;
            return this;
        }

        public Builder setOutCallTelClickListener(DialogInterface.OnClickListener outCallTelClickListener) {
            this.outCallTelClickListener = outCallTelClickListener;
            return this;
        }

        public Builder setSupportCallClickListener(DialogInterface.OnClickListener supportCallClickListener) {
            this.supportCallClickListener = supportCallClickListener;
            return this;
        }

        public Builder setItvUnBindClickListener(DialogInterface.OnClickListener itvUnBindClickListener) {
            this.itvUnBindClickListener = itvUnBindClickListener;
            return this;
        }

        public Builder setAdslPortRebootClickListener(DialogInterface.OnClickListener adslPortRebootClickListener) {
            this.adslPortRebootClickListener = adslPortRebootClickListener;
            return this;
        }

        public Builder setUnwrapBroadbandClickListener(DialogInterface.OnClickListener unwrapBroadbandClickListener) {
            this.unwrapBroadbandClickListener = unwrapBroadbandClickListener;
            return this;
        }

        public Builder setDelOnlineAccountClickListener(DialogInterface.OnClickListener delOnlineAccountClickListener) {
            this.delOnlineAccountClickListener = delOnlineAccountClickListener;
            return this;
        }

        public Builder setAddMacClickListener(DialogInterface.OnClickListener addMacClickListener) {
            this.addMacClickListener = addMacClickListener;
            return this;
        }

        public Builder setResetItvPasswordClickListener(DialogInterface.OnClickListener resetItvPasswordClickListener) {
            this.resetItvPasswordClickListener = resetItvPasswordClickListener;
            return this;
        }

        public Builder setAdslPortSynchClickListener(DialogInterface.OnClickListener adslPortSynchClickListener) {
            this.adslPortSynchClickListener = adslPortSynchClickListener;
            return this;
        }

        public Builder setPonPortRegisterClickListener(DialogInterface.OnClickListener ponPortRegisterClickListener) {
            this.ponPortRegisterClickListener = ponPortRegisterClickListener;
            return this;
        }

        public Builder setCanclePonPortRegisterClickListener(DialogInterface.OnClickListener canclePonPortRegisterClickListener) {
            this.canclePonPortRegisterClickListener = canclePonPortRegisterClickListener;
            return this;
        }

        public Builder setItvRecoveryClickListener(DialogInterface.OnClickListener itvRecoveryClickListener) {
            this.itvRecoveryClickListener = itvRecoveryClickListener;
            return this;
        }

        public Builder setRebootMacClickListener(DialogInterface.OnClickListener rebootMacClickListener) {
            this.rebootMacClickListener = rebootMacClickListener;
            return this;
        }

        public Builder setItmsConfigRebootClickListener(DialogInterface.OnClickListener itmsConfigRebootClickListener) {
            this.itmsConfigRebootClickListener = itmsConfigRebootClickListener;
            return this;
        }

        /**
         * The exit listener is attached to the R.id.exit row and is called with the code 8, which
         * no other row in the list dialog passes.
         */
        public Builder setExitClickListener(DialogInterface.OnClickListener exitClickListener) {
            this.exitClickListener = exitClickListener;
            return this;
        }

        /**
         * Create the dialog from alert_dialog_base.xml
         */
        public BzCustomDialog create() {
            // A fresh inflater and dialog are made on every call, so calling create() twice gives
            // two separate dialogs that share this Builder's stored values.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final BzCustomDialog dialog = new BzCustomDialog(context, R.style.Dialog);
            // The layout is inflated with a null parent, so its root's own layout parameters are
            // dropped. The LayoutParams passed on the next lines decide its size instead.
            View layout = inflater.inflate(R.layout.alert_dialog_base, null);
            // The layout is first attached with full width and wrapped height. Further down,
            // setContentView(layout) sets the same view again as the only content.
            dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Turns off back-key and outside-touch cancelling. This dialog can then only be closed
            // by a listener or by caller code that calls dismiss() or cancel().
            dialog.setCancelable(false);

            // set the dialog title
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                // The handler is attached only if a listener was present at build time. The
                // anonymous class reads the Builder field when the button is clicked, so a later
                // setter call that replaces a non-null listener changes which listener runs.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Passes the dialog and DialogInterface.BUTTON_POSITIVE (-1), matching
                            // the platform AlertDialog convention. Nothing here dismisses the
                            // dialog, so the listener has to call dismiss() itself if the dialog
                            // should close.
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                // Same rule as the positive button: no listener at build time means a tap on this
                // button does nothing.
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Reports DialogInterface.BUTTON_NEGATIVE (-2). Like the positive
                            // button, it leaves the dialog open unless the listener closes it.
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Sets the inflated layout as the dialog's whole content, using the layout parameters
            // of setContentView instead of those given to addContentView.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Builds the action-list dialog. It ignores title, message, button texts and contentView,
         * and uses only the per-action listeners. Unlike create(), it does not call
         * setCancelable(false), so the platform default (cancelable) applies.
         */
        public BzCustomDialog createListForZzgn() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final BzCustomDialog dialog = new BzCustomDialog(context, R.style.Dialog);
            // The layout has to contain a LinearLayout for every id looked up below. A missing id
            // would give null, and the method would throw when it attaches a listener to that row.
            View layout = inflater.inflate(R.layout.alert_dialog_bzyjcz_list, null);
            // As in create(), this attaches the layout once here and again through setContentView
            // at the end of the method.
            dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // 绑定业务帐号
            if (bindAccountClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.bindAccount)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Rows pass a fixed small code as the which argument instead of a button
                        // constant. bindAccount and faultLocation both pass 1, so a listener
                        // shared between them cannot tell the two rows apart by this code.
                        bindAccountClickListener.onClick(dialog, 1);
                    }
                });
            }

            // 故障定位
            if (faultLocationClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.faultLocation)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        faultLocationClickListener.onClick(dialog, 1);
                    }
                });
            }

            // 重置上网账号密码
            if (resetPasswordClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.resetPassword)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The reset-password row passes 2, and it is the only row that uses this
                        // code.
                        resetPasswordClickListener.onClick(dialog, 2);
                    }
                });
            }

            // 用户口重启
            if (userPortRebootClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.userPortReboot)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Code 3 is shared by four rows: userPortReboot, adslPortReboot,
                        // ponPortRegister and canclePonPortRegister. Callers tell them apart by
                        // which listener object is called, not by the code.
                        userPortRebootClickListener.onClick(dialog, 3);
                    }
                });
            }

            // ITMS重置
            if (itmsConfigResetClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.itmsConfigReset)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The ITMS reset row passes 4, which no other row uses.
                        itmsConfigResetClickListener.onClick(dialog, 4);
                    }
                });
            }

            // 解除上网账号绑定
            if (unwrapAccountClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.unwrapAccount)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The unwrapAccount row passes 5, which no other row uses.
                        unwrapAccountClickListener.onClick(dialog, 5);
                    }
                });
            }

            // This row is wired only if setAdslPortRebootClickListener was called with a non-null
            // listener before this method ran.
            if (adslPortRebootClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.adslPortReboot)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses 3, the same code as the user-port reboot row above.
                        adslPortRebootClickListener.onClick(dialog, 3);
                    }
                });
            }

            // Attached to the R.id.unwrapBroadband row, which the field's comment pairs with the
            // broadband unbinding action.
            if (unwrapBroadbandClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.unwrapBroadband)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Code 6 is also passed by itvUnBind, itvRecovery, itmsConfigReboot and
                        // rebootMac.
                        unwrapBroadbandClickListener.onClick(dialog, 6);
                    }
                });
            }

            // 解除ITV业务绑定
            if (itvUnBindClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.itvUnBind)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Another row that reports 6. As with every row in this dialog, the click
                        // leaves the dialog open unless the listener dismisses it.
                        itvUnBindClickListener.onClick(dialog, 6);
                    }
                });
            }

            // 删除在线用户
            if (delOnlineAccountClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.delOnlineAccount)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Code 7 is shared by delOnlineAccount, outCallTel and supportCall.
                        delOnlineAccountClickListener.onClick(dialog, 7);
                    }
                });
            }

            // 外呼电话
            if (outCallTelClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.outCallTel)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The outbound call row reports 7, the same as the delete-online-account
                        // row.
                        outCallTelClickListener.onClick(dialog, 7);
                    }
                });
            }

            // 支持电话
            if (supportCallClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.supportCall)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        supportCallClickListener.onClick(dialog, 7);
                    }
                });
            }

            // 异地换ITV
            if (changeTerminalClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.changeTerminal)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Code 9 is shared by changeTerminal, resetMacPassword, addMac,
                        // resetItvPassword and adslPortSynch.
                        changeTerminalClickListener.onClick(dialog, 9);
                    }
                });
            }

            // 重置路由器wifi密码
            if (resetMacPasswordClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.resetMacPassword)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        resetMacPasswordClickListener.onClick(dialog, 9);
                    }
                });
            }

            // 添加mac
            if (addMacClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.addMac)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        addMacClickListener.onClick(dialog, 9);
                    }
                });
            }

            // 重置华为路由器开通wifi
            if (resetItvPasswordClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.resetItvPassword)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        resetItvPasswordClickListener.onClick(dialog, 9);
                    }
                });
            }

            // The ADSL sync row is wired only when its listener is non-null, and then reports code
            // 9.
            if (adslPortSynchClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.adslPortSynch)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        adslPortSynchClickListener.onClick(dialog, 9);
                    }
                });
            }

            // -----------资源功能PON口激活
            if (ponPortRegisterClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.ponPortRegister)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The PON register row and its cancel row below both report 3.
                        ponPortRegisterClickListener.onClick(dialog, 3);
                    }
                });
            }
            // ------------资源功能PON口撤销激活
            if (canclePonPortRegisterClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.canclePonPortRegister)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        canclePonPortRegisterClickListener.onClick(dialog, 3);
                    }
                });
            }
            // ------------ITV恢复出厂设置
            if (itvRecoveryClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.itvRecovery)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The ITV recovery row reports 6, the same code as the ITMS config reboot
                        // and reboot-Mac rows that follow.
                        itvRecoveryClickListener.onClick(dialog, 6);
                    }
                });
            }
            // ----------ITMS配置重启
            if (itmsConfigRebootClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.itmsConfigReboot)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        itmsConfigRebootClickListener.onClick(dialog, 6);
                    }
                });
            }
            // ----------重启MAC
            if (rebootMacClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.rebootMac)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        rebootMacClickListener.onClick(dialog, 6);
                    }
                });
            }

            // 退出
            if (exitClickListener != null) {
                ((LinearLayout) layout.findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Reports 8, the only code used by a single row at the end of the list.
                        // This is also where the caller's exit listener gets control.
                        exitClickListener.onClick(dialog, 8);
                    }
                });
            }

            // Returns the dialog without showing it. Any row whose listener was null at build time
            // stays inert for the whole life of this dialog.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 显示图片和文本框进度条的对话
         */
        public BzCustomDialog createProcessDialog() {
            // Builds a spinner-style waiting dialog from process_dialog_base. It does not read
            // title or button fields, and does not change cancelability.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final BzCustomDialog dialog = new BzCustomDialog(context, R.style.Dialog);
            // The layout must contain an ImageView with id img. Otherwise the next lookup gives
            // null and starting the animation throws.
            View layout = inflater.inflate(R.layout.process_dialog_base, null);
            dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // 动画效果
            ImageView spaceshipImage = (ImageView) layout.findViewById(R.id.img);
            // The animation resource is loaded for each dialog, so every built dialog runs its own
            // animation instance.
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this.context, R.anim.loading_dialog);
            // The animation starts when the dialog is built, before show(), so it is already
            // running when the dialog first appears.
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            // Message text or contentView goes into the same body slots as in create(). With
            // neither set, the layout's own default body stays.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 显示图片和文本框进度条的对话
         */
        public BzCustomDialog createProgressDialog() {
            // Same steps as createProcessDialog(), but with progress_dialog_base. It has the same
            // img, message and content id rules and the same message-over-contentView priority.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final BzCustomDialog dialog = new BzCustomDialog(context, R.style.Dialog);
            // This is the only difference from createProcessDialog(): a different layout file that
            // holds the same view ids.
            View layout = inflater.inflate(R.layout.progress_dialog_base, null);
            dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // 动画效果
            ImageView spaceshipImage = (ImageView) layout.findViewById(R.id.img);
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this.context, R.anim.loading_dialog);
            // Starts the shared loading_dialog animation on this layout's img view straight away,
            // as createProcessDialog() does.
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            // Hands back an unshown dialog. The caller has to show() it and dismiss it when the
            // waited-for work is done.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 创建计时提示
         */
        public BzCustomDialog createTimeDialog() {
            // Follows the same steps as create(): title, two optional buttons and a body, but
            // inflated from time_dialog_base.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final BzCustomDialog dialog = new BzCustomDialog(context, R.style.Dialog);
            // The layout must provide the title, positiveButton, negativeButton, message and
            // content ids, because each of them is looked up unconditionally or on a branch below.
            View layout = inflater.inflate(R.layout.time_dialog_base, null);
            dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // As in create(), the user cannot close this dialog with the back key or by touching
            // outside it. Only listeners or caller code can close it.
            dialog.setCancelable(false);
            // set the dialog title
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                // The handler is bound only when a listener exists at build time. Like create(),
                // the click reports BUTTON_POSITIVE and does not dismiss the dialog.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                // Mirrors the positive-button logic: a non-null label shows the button, and a
                // non-null listener receives BUTTON_NEGATIVE on click.
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            // Nothing here counts time. Any timing shown by time_dialog_base has to be updated by
            // the caller after the dialog is returned.
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
