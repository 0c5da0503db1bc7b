/*
 * Keeps one shared static dialog. newDialog first dismisses any earlier one, then builds an
 * AlertDialog whose buttons report indexes 0 to 2 to one listener, and stores the result. dismiss
 * closes it and clears the slot.
 */
package com.minetia.core.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

public class DialogManager {
	
	/**
	 * Static, so the instance methods setDialog and getDialog read and write the same field as the
	 * static methods.
	 */
	private static Dialog mDialog;
	
	/**
	 * 关闭dialog
	 */
	public static void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			// Clearing the field makes a repeated dismiss call do nothing.
			mDialog = null;
		}
	}

	/**
	 * 创建Dialog
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param listener 点击事件监听，如果按钮个数为0，此设置无效
	 * @param txt 数组类型参数，且必须在最后，也就是监听回调的序号从对应0开始，按钮个数等于此数组长度，最大为3，超过3时不显示按钮
	 * @return
	 */
	public static Dialog newDialog(Context context, String title, String msg, final OnNumBtnClickListener listener, String... txt) {
		dismiss();
		AlertDialog.Builder builder = new Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(msg)) {
			builder.setMessage(msg);
		}
		builder.setCancelable(true);
		if (listener != null && txt.length > 0) {
			// Cases fall through. Three labels add negative (2), then neutral (1), then positive
			// (0); two labels add neutral and positive; one adds positive only. More than three
			// labels reach default, which returns a dialog with no buttons.
			switch (txt.length) {
			case 1:
				break;
			case 3:
				builder.setNegativeButton(txt[2], new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes before the listener runs.
						dialog.dismiss();
						listener.onClick(dialog, 2);
					}
				});
			case 2:
				builder.setNeutralButton(txt[1], new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onClick(dialog, 1);
					}
				});
				break;
			default:
				mDialog = builder.create();
				return mDialog;
			}
			builder.setPositiveButton(txt[0], new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onClick(dialog, 0);
				}
			});
		}
		mDialog = builder.create();
		return mDialog;
	}
	
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}
	
	public Dialog getDialog() {
		return mDialog;
	}
	
	public interface OnNumBtnClickListener {
		void onClick(DialogInterface dialog, int which);
	}
}
