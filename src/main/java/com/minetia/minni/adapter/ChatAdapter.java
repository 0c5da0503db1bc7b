/*
 * Groups chat messages into runs of consecutive messages from the same sender and draws each run
 * as one list row: a name header above a vertical stack of per-message views. setChatUsers must
 * run before any row is drawn, because it supplies the user ID and nicknames that decide own
 * versus peer styling. setChatMsgs rebuilds the groups from scratch and addMessage extends them.
 * Both keep a null entry at the end, which getView draws as an empty row. For each message,
 * getView picks a gif, image, gift or plain-text layout, and passes taps such as resend or picture
 * open to the OnItemOperation listener.
 */
package com.minetia.minni.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.IMsg.IMSG_SEND_STATUS;
import com.minetia.minni.chat.bean.IMsg.MES_TYPE;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.ImageMessageView;
import com.minetia.minni.widget.MessageItemView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each adapter entry is one sender group (a list of messages), or null for the trailing
 * placeholder.
 */
public class ChatAdapter extends MyBaseAdapter<ArrayList<IMsg>>{

	private BasicUser mChatUser;
	private BasicUser mMySelf;
	/**
	 * Cached from mMySelf and compared with each message's sender ID to choose own or peer
	 * styling. It stays 0 until setChatUsers is called.
	 */
	private long mMyUserID;
	/**
	 * One flag shared by every text row. A long press sets it and ACTION_DOWN clears it. The touch
	 * listener returns it, so after a long press the rest of that gesture is consumed and does not
	 * reach the text's link handling.
	 */
	private boolean mIsMsgLongClick ;

	/**
	 * May be null. Every callback site checks it before use.
	 */
	private OnItemOperation mOnItemOperation;

	public ChatAdapter(Context mContext) {
		super(mContext);
	}

	/**
	 * mySelf must be non-null because its ID is read at once. Call this before the list is first
	 * drawn.
	 */
	public void setChatUsers(BasicUser mySelf, BasicUser chatUser) {
		this.mMySelf = mySelf;
		this.mChatUser = chatUser;
		mMyUserID = mySelf.getUserId();
	}

	/**
	 * Replaces all groups. Example: senders A, A, B, A become [[A, A], [B], [A], null]. Unlike
	 * addMessage, this does not call notifyDataSetChanged.
	 */
	public void setChatMsgs(ArrayList<IMsg> msgs) {
		if (mDataList == null) {
			mDataList = new ArrayList<>();
		}
		mDataList.clear();
		long senderID = -1;
		ArrayList<IMsg> currentMsgList = null;
		for (IMsg msg : msgs) {
			// The currentMsgList null check makes the first message always open a group, even if
			// its sender ID happens to equal the -1 start value.
			if (msg.getsUID() == senderID && currentMsgList != null) {
				// the same msg group, add to item of last msg group
				currentMsgList.add(msg);
			} else {
				// new msg group, need new item
				currentMsgList = new ArrayList<>();
				currentMsgList.add(msg);
				mDataList.add(currentMsgList);
			}
			senderID = msg.getsUID();
		}
		// null placeholder as the last item of the list
		mDataList.add(null);
	}

	/**
	 * Removes the trailing null first so the last real group can be inspected, then appends the
	 * message and puts the placeholder back.
	 */
	public void addMessage(IMsg msg){
		if (mDataList == null) {
			mDataList = new ArrayList<>();
		}
		int size = mDataList.size();
		// Only a null at the end is removed, so a list without the placeholder is left intact.
		if (size > 0 && mDataList.get(size - 1) == null) {
			mDataList.remove(size - 1);
		}

		long senderID = -1;
		if (!mDataList.isEmpty()) {
			// The sender of the last group is read from its first message, since every message in
			// a group shares one sender.
			senderID = mDataList.get(mDataList.size() - 1).get(0).getsUID();
		}
		// Example: if the last group is from B, a new message from B joins it, while one from A
		// opens a new group.
		if (senderID == msg.getsUID()) {
			// the same msg group, add to item of last msg group
			mDataList.get(mDataList.size() - 1).add(msg);
		} else {
			ArrayList<IMsg> currentMsgList = new ArrayList<>();
			currentMsgList.add(msg);
			mDataList.add(currentMsgList);
		}
		// null placeholder as the last item of the list
		mDataList.add(null);
		// Refreshes the list at once, unlike setChatMsgs.
		notifyDataSetChanged();
	}

	/**
	 * Caches the header and the message container, so recycled rows skip the view lookups.
	 */
	private class ViewHolder {
		public TextView mTvUserName;
		public LinearLayout mLlMessage;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Null here is the trailing placeholder entry.
		ArrayList<IMsg> msgs = mDataList.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.chat_item, null);
			holder = new ViewHolder();
			holder.mTvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.mLlMessage = (LinearLayout)convertView.findViewById(R.id.ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The placeholder row hides both parts and draws nothing. Its existing message children
		// stay attached for later reuse.
		if (msgs == null) {
			holder.mTvUserName.setVisibility(View.GONE);
			holder.mLlMessage.setVisibility(View.GONE);
			return convertView;
		} else {
			holder.mTvUserName.setVisibility(View.VISIBLE);
			holder.mLlMessage.setVisibility(View.VISIBLE);
		}

		// The first message's sender stands for the whole group, which drives the header's name
		// and color.
		long senderID = msgs.get(0).getsUID();
		if (mMyUserID == senderID) {
			holder.mTvUserName.setText(mMySelf.getNick());
			holder.mTvUserName.setTextColor(mContext.getResources().getColor(R.color.color_1_233_215));
		} else {
			holder.mTvUserName.setText(Utils.getUserNick(mChatUser));
			holder.mTvUserName.setTextColor(mContext.getResources().getColor(R.color.color_255_93_114));
		}

		// A recycled row may hold more children than this group needs. Example: 5 children for a
		// 2-message group leaves indexes 2 to 4 hidden rather than removed, so they can be reused.
		int msgSize = msgs.size();
		int count = holder.mLlMessage.getChildCount();
		if (count > msgSize) {
			for (int index = msgSize; index < count; index++) {
				holder.mLlMessage.getChildAt(index).setVisibility(View.GONE);
			}
		}
		for (int i = 0; i < msgSize; i++) {
			final IMsg msg = msgs.get(i);
			// getChildAt returns null past the last child, so a message view is inflated and
			// appended only when the row has too few.
			MessageItemView messageItemView = (MessageItemView)holder.mLlMessage.getChildAt(i);
			if (messageItemView == null) {
				messageItemView = (MessageItemView)mLayoutInflater.inflate(R.layout.message_item, null);
				holder.mLlMessage.addView(messageItemView);
			}
			// set default layout - don't show any line
			messageItemView.setLineColor(0);
			// Undoes a GONE left by an earlier, shorter group that used this recycled view.
			messageItemView.setVisibility(View.VISIBLE);
			// Tags bind the current message to the reused views, so the click listeners below read
			// it from the view instead of relying only on a captured variable.
			messageItemView.setTag(msg);

			ImageMessageView ivRichMsg = (ImageMessageView)messageItemView.findViewById(R.id.imageMessageView);
			ivRichMsg.setTag(msg);
			ImageView ivMessageState = (ImageView)messageItemView.findViewById(R.id.ivMessageState);
			ivMessageState.setTag(msg);
			// Reset on every bind. Only own sending or failed messages show the icon again.
			ivMessageState.setVisibility(View.INVISIBLE);

			// Gif branch: a text message whose ID Constants.isGifMsg accepts. The message text is
			// used as the image URL for loadGif.
			if (msg.getMessageType() == MES_TYPE.TEXT_MSG_TYPE && Constants.isGifMsg(msg.getMsgID())) {
				// show gif
				View viewGif = messageItemView.findViewById(R.id.rlGif);
				View progressBar = viewGif.findViewById(R.id.progressBar);
				final TextView tvReload = (TextView)viewGif.findViewById(R.id.tvReload);
				tvReload.setText(getTextFromKey("pblc_btn_reload"));
				viewGif.setVisibility(View.VISIBLE);
				messageItemView.findViewById(R.id.tvMessage).setVisibility(View.GONE);
				messageItemView.findViewById(R.id.llGift).setVisibility(View.GONE);
				ivRichMsg.setVisibility(View.GONE);
				final ImageView ivGif = (ImageView)messageItemView.findViewById(R.id.ivGif);
				try {
					String msgID = msg.getMsgID();
					// Fields 1 and 2 of the underscore-split ID are read as width and height. The
					// view is scaled to two thirds of the screen width, keeping the aspect ratio.
					// Example: screen width 1080 and fields 300 and 150 give maxWidth 720 and
					// maxHeight 150*720/300 = 360, using integer math.
					String[] strs = msgID.split("_");
					int width = Integer.parseInt(strs[1]);
					int height = Integer.parseInt(strs[2]);
					// Requires the adapter's context to be a BaseActivity. Otherwise the cast
					// throws, the exception is caught below, and the sizes are skipped.
					int maxWidth = ((BaseActivity)mContext).getDisplaymetrics().widthPixels * 2 / 3;
					int maxHeight = height * maxWidth / width;
					ViewGroup.LayoutParams params = ivGif.getLayoutParams();
					params.width = maxWidth;
					params.height = maxHeight;
					ivGif.setLayoutParams(params);
					View gifBG = messageItemView.findViewById(R.id.gifBg);
					params = gifBG.getLayoutParams();
					params.width = maxWidth;
					params.height = maxHeight;
					gifBG.setLayoutParams(params);
					gifBG = messageItemView.findViewById(R.id.coverView);
					params = gifBG.getLayoutParams();
					params.width = maxWidth;
					params.height = maxHeight;
					gifBG.setLayoutParams(params);
				} catch (Exception ex) {}

				loadGif(ivGif, tvReload, progressBar, msg.getText());
				// Hidden here, then shown below only for own messages that are still sending or
				// have failed.
				ivMessageState.setVisibility(View.GONE);
				if (msg.getsUID() == mMyUserID) {
					// Statuses are compared by numeric value. Any value at or below SENDING counts
					// as still in progress.
					int state = msg.getSendStatus().GetValues();
					if (state <= IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()) {
						ivMessageState.setVisibility(View.VISIBLE);
						ivMessageState.setImageResource(R.drawable.sending_icon);
					} else if (state == IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues()) {
						ivMessageState.setVisibility(View.VISIBLE);
						ivMessageState.setImageResource(R.drawable.resend_icon);
						// Resends the message taken from the icon's tag, and switches the icon to
						// the sending image straight away without waiting for a result.
						ivMessageState.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mOnItemOperation != null) {
									mOnItemOperation.onResendMsg((IMsg)((ImageView)v).getTag());
								}
								((ImageView)v).setImageResource(R.drawable.sending_icon);
							}
						});
					}
				}
			} else if((msg.getMessageType() != MES_TYPE.TEXT_MSG_TYPE && msg.getMessageType() != MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE)
					|| Constants.isGiftMsg(msg.getText())) {
				// Image types show the image view. The gift type, or text that Constants.isGiftMsg
				// accepts, shows the gift card.
				if (msg.getMessageType() == MES_TYPE.IMAGE_MSG_TYPE || msg.getMessageType() == MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE) {
					messageItemView.findViewById(R.id.tvMessage).setVisibility(View.GONE);
					messageItemView.findViewById(R.id.llGift).setVisibility(View.GONE);
					messageItemView.findViewById(R.id.rlGif).setVisibility(View.GONE);
					ivRichMsg.setVisibility(View.VISIBLE);
					ivRichMsg.setImageMessage(msg, mMyUserID);
					ivRichMsg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mOnItemOperation != null && v.getTag() != null) {
								IMsg imsg = (IMsg)v.getTag();
								if (imsg.getMessageType() == MES_TYPE.IMAGE_MSG_TYPE ||
										imsg.getMessageType() == MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE) {
									// Tapping a failed image of your own resends it. Progress is
									// reset to 0 and the status to SENDING locally, then the view
									// is redrawn so it shows sending at once. Any other image tap
									// opens the picture.
									if (imsg.getsUID() == mMySelf.getUserId() &&
											imsg.getSendStatus().GetValues() == IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues()) {
										mOnItemOperation.onResendMsg(imsg);
										imsg.setProgress(0);
										imsg.setSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING);
										((ImageMessageView)v).setImageMessage(imsg, MemberShipManager.getInstance().getUserId());
										v.invalidate();
									} else {
										mOnItemOperation.onPicClick(imsg);
									}
								}
							}
						}
					});
				} else if (msg.getMessageType() == MES_TYPE.GIFT_MSG_TYPE || Constants.isGiftMsg(msg.getText())) {
					// gift msg
					TextView tvMes = (TextView) messageItemView.findViewById(R.id.tvMessage);
					tvMes.setVisibility(View.GONE);
					View giftWrapper = messageItemView.findViewById(R.id.llGift);
					giftWrapper.setVisibility(View.VISIBLE);
					messageItemView.findViewById(R.id.rlGif).setVisibility(View.GONE);
					ivRichMsg.setVisibility(View.GONE);
					ivMessageState.setVisibility(View.GONE);

					TextView tvGiftState = (TextView) messageItemView.findViewById(R.id.tvGiftState);
					ImageView ivGiftState = (ImageView) messageItemView.findViewById(R.id.ivGiftState);

					ImageView ivGift = (ImageView) messageItemView.findViewById(R.id.ivGift);
					TextView tvGiftInfo = (TextView) messageItemView.findViewById(R.id.tvGiftInfo);
					TextView tvGiftName = (TextView) messageItemView.findViewById(R.id.tvGiftName);

					String rawMsg = msg.getText();
					// The gift ID is the text with the fixed prefix and suffix markers removed.
					// Example: "#MINNI-GIFT*{abc}*GIFT-MINNI#" gives "abc".
					String giftID = rawMsg.substring("#MINNI-GIFT*{".length(), rawMsg.length() - "}*GIFT-MINNI#".length());
					BasicUser mMyBasicUser = DataManager.getInstance().getBasicCurUser();
					// The definition is looked up through the current user from DataManager. When
					// no definition is found, the name and description are blank and the default
					// image is shown.
					GiftDefine giftDefine = mMyBasicUser.getGiftDefineByGiftId(giftID);
					if (giftDefine == null) {
						tvGiftName.setText("");
						ivGift.setImageResource(R.drawable.default_avatar);
						((TextView) messageItemView.findViewById(R.id.tvGiftDes)).setText("");
					} else {
						tvGiftName.setText(giftDefine.getName());
						((TextView) messageItemView.findViewById(R.id.tvGiftDes)).setText(giftDefine.getDes());

						String img = null;
						String imgBackUp = null;
						// The primary and backup CDN URLs are swapped by region. The global CDN
						// URL is also passed as the third URL.
						if (((BaseApplication) mContext.getApplicationContext()).isChinaVersion()) {
							// china need using cn cdn, rest of world using global cdn url 
							img = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
							imgBackUp = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
						} else {
							img = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
							imgBackUp = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
						}
						Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, img, 
								imgBackUp, DataManager.getInstance().getCdnURL() + giftDefine.getImg(), ivGift);
					}
					String giftInfo;
					// Own gift: a different background and header text, plus a status line driven
					// by the send status.
					if (msg.getsUID() == mMyUserID) {
						messageItemView.findViewById(R.id.rl1).setBackgroundResource(R.drawable.bg_chat_gift_2);
						giftInfo = String.format(getTextFromKey("cht_txt_sentgift2"), Utils.getUserNick(mChatUser));
						tvGiftInfo.setTextColor(mContext.getResources().getColor(R.color.color_1_233_215));

						int sendState = msg.getSendStatus().GetValues();
						// Checks run in this order: peer read means received, either failure
						// status means failed with resend, at or below SENDING means sending, and
						// anything else means sent. A status caught by an earlier test never
						// reaches a later one.
						if (sendState == IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ.GetValues()) {
							tvGiftState.setText(getTextFromKey("pblc_txt_received"));
							tvGiftState.setVisibility(View.VISIBLE);
							ivGiftState.setVisibility(View.GONE);
						} else if (sendState == IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues() ||
								sendState == IMSG_SEND_STATUS.IMSG_SEND_STATUS_GIFT_SEND_FAILURE.GetValues()) {
							tvGiftState.setText(getTextFromKey("pblc_txt_sendingfailed"));
							tvGiftState.setVisibility(View.VISIBLE);
							ivGiftState.setVisibility(View.VISIBLE);
							ivGiftState.setImageResource(R.drawable.resend_icon);
							ivGiftState.setTag(msg);
							// Resends through onResendGift using the message tagged on the icon,
							// then shows the sending icon at once.
							ivGiftState.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mOnItemOperation != null) {
										if (((IMsg)v.getTag()).getSendStatus().GetValues() == IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues()) {
											mOnItemOperation.onResendGift((IMsg)v.getTag());
										} else{
											mOnItemOperation.onResendGift((IMsg)v.getTag());
										}
									}
									((ImageView)v).setImageResource(R.drawable.sending_icon);
								}
							});
						} else if (sendState <= IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()) {
							tvGiftState.setText(getTextFromKey("pblc_txt_sending"));
							tvGiftState.setVisibility(View.VISIBLE);
							ivGiftState.setVisibility(View.VISIBLE);
							ivGiftState.setImageResource(R.drawable.sending_icon);
						} else {
							tvGiftState.setVisibility(View.VISIBLE);
							tvGiftState.setText(getTextFromKey("pblc_txt_sent"));
							ivGiftState.setVisibility(View.GONE);
						}
					} else {
						// Peer gift: the status row is hidden, and the format string gets the
						// peer's nick with an empty second argument.
						messageItemView.findViewById(R.id.rl1).setBackgroundResource(R.drawable.bg_chat_gift_1);
						tvGiftInfo.setTextColor(mContext.getResources().getColor(R.color.color_255_93_114));
						tvGiftState.setVisibility(View.GONE);
						ivGiftState.setVisibility(View.GONE);
						giftInfo = String.format(getTextFromKey("cht_txt_receivegift2"), Utils.getUserNick(mChatUser), "");
					}
					tvGiftInfo.setText(giftInfo);

					// INVISIBLE rather than GONE, so the luck panel keeps its space when the gift
					// has no score.
					if (giftDefine == null || giftDefine.getScore() == null || giftDefine.getScore().isEmpty()) {
						messageItemView.findViewById(R.id.llLuck).setVisibility(View.INVISIBLE);
					} else {
						messageItemView.findViewById(R.id.llLuck).setVisibility(View.VISIBLE);
						((TextView) messageItemView.findViewById(R.id.tvTime)).setText(String.format(getTextFromKey("pblc_txt_hrs"), String.valueOf(giftDefine.getScoreExp())));
						ImageView ivLuck = (ImageView) messageItemView.findViewById(R.id.ivLuck);
						TextView tvAddLuckScore = (TextView) messageItemView.findViewById(R.id.tvAddLuckScore);
						View llLuckItem = messageItemView.findViewById(R.id.llLuckItem);
						HashMap scoreMap = giftDefine.getScore();
						// The first key found wins, in the fixed order fortune, career, health,
						// peach. Any other map gets the lucky styling, and its value is looked up
						// under "helpluck".
						if (scoreMap.containsKey("fortune")) {
							// add fortune
							llLuckItem.setBackgroundResource(R.drawable.bg_luck_money);
							ivLuck.setImageResource(R.drawable.present_money);
							tvAddLuckScore.setTextColor(mContext.getResources().getColor(R.color.color_245_166_35));
							tvAddLuckScore.setText(getTextFromKey("hm_txt_fortune")
									+ String.format(getTextFromKey("pblc_txt_add"), scoreMap.get("fortune")));
						} else if (scoreMap.containsKey("career")) {
							// add career
							llLuckItem.setBackgroundResource(R.drawable.bg_luck_work);
							ivLuck.setImageResource(R.drawable.present_work);
							tvAddLuckScore.setTextColor(mContext.getResources().getColor(R.color.color_74_144_226));
							tvAddLuckScore.setText(getTextFromKey("hm_txt_career")
									+ String.format(getTextFromKey("pblc_txt_add"), scoreMap.get("career")));
						} else if (scoreMap.containsKey("health")) {
							// add health
							llLuckItem.setBackgroundResource(R.drawable.bg_luck_health);
							ivLuck.setImageResource(R.drawable.present_health);
							tvAddLuckScore.setTextColor(mContext.getResources().getColor(R.color.color_126_211_33));
							tvAddLuckScore.setText(getTextFromKey("hm_txt_health")
									+ String.format(getTextFromKey("pblc_txt_add"), scoreMap.get("health")));
						} else if (scoreMap.containsKey("peach")) {
							// add peach
							llLuckItem.setBackgroundResource(R.drawable.bg_luck_love);
							ivLuck.setImageResource(R.drawable.present_love);
							tvAddLuckScore.setTextColor(mContext.getResources().getColor(R.color.color_253_116_146));
							tvAddLuckScore.setText(getTextFromKey("hm_txt_peach")
									+ String.format(getTextFromKey("pblc_txt_add"), scoreMap.get("peach")));
						} else {
							// a key that we don't care, just show anything
							llLuckItem.setBackgroundResource(R.drawable.bg_luck_lucky);
							ivLuck.setImageResource(R.drawable.present_lucky);
							tvAddLuckScore.setTextColor(mContext.getResources().getColor(R.color.color_255_143_252));
							tvAddLuckScore.setText(getTextFromKey("hm_txt_helpluck")
									+ String.format(getTextFromKey("pblc_txt_add"), scoreMap.get("helpluck")));
						}
					}
				}
			} else {
				// Plain-text branch for text messages that are neither gif nor gift.
				final TextView tvMes = (TextView)messageItemView.findViewById(R.id.tvMessage);
				tvMes.setVisibility(View.VISIBLE);
				// A long press copies the text to the clipboard and sets the shared flag.
				// Returning false does not claim the long click as handled.
				tvMes.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						//提供复制文本消息的功能
						onClickCopyMsg((TextView) v);
						mIsMsgLongClick = true;
						return false;
					}
				});
				// Clears the flag when a new touch starts. Returning true consumes the remaining
				// events of a gesture that already triggered a long press.
				tvMes.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mIsMsgLongClick = false;
						}
						return mIsMsgLongClick;
					}
				});
				messageItemView.findViewById(R.id.rlGif).setVisibility(View.GONE);
				messageItemView.findViewById(R.id.llGift).setVisibility(View.GONE);
				ivRichMsg.setVisibility(View.GONE);
				String strMes = msg.getText();
				// Text that Utils.isTextHadChar rejects is shown plain at 32sp. Other text is
				// shown at 18sp with spans from Utils.setChatMsgSpannable, and LinkMovementMethod
				// makes those spans clickable.
				if (!Utils.isTextHadChar(strMes)) {
					tvMes.setTextSize(32);
					tvMes.setText(strMes);
				} else {
					tvMes.setTextSize(18);
					SpannableString spannableString = new SpannableString(strMes);
					Utils.setChatMsgSpannable(mContext, mContext.getResources().getColor(R.color.color_0_122_255),
							spannableString, strMes, 0);
					tvMes.setText(spannableString);
					tvMes.setMovementMethod(LinkMovementMethod.getInstance());
				}

				// Own text styling: peer-read is normal gray, in-progress is bold black with the
				// sending icon, failed is red with a resend icon, and anything else is bold black.
				if (msg.getsUID() == mMyUserID) {
					int state = msg.getSendStatus().GetValues();
					if (state == IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ.GetValues()) {
						tvMes.setTypeface(Typeface.DEFAULT);
						tvMes.setTextColor(mContext.getResources().getColor(R.color.color_164_164_164));
					} else if (state <= IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()) {
						tvMes.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						tvMes.setTextColor(Color.BLACK);
						ivMessageState.setVisibility(View.VISIBLE);
						ivMessageState.setImageResource(R.drawable.sending_icon);
					} else if (state == IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues()) {
						ivMessageState.setVisibility(View.VISIBLE);
						ivMessageState.setImageResource(R.drawable.resend_icon);
						tvMes.setTextColor(mContext.getResources().getColor(R.color.color_255_54_54));
						ivMessageState.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mOnItemOperation != null) {
									mOnItemOperation.onResendMsg((IMsg)((ImageView)v).getTag());
								}
								((ImageView)v).setImageResource(R.drawable.sending_icon);
								// The text view is found through the icon's parent, so the style
								// change lands on the row the icon belongs to when tapped.
								// Resending restores bold black text.
								TextView tvMessage = (TextView)((ViewGroup)v.getParent()).findViewById(R.id.tvMessage);
								tvMessage.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
								tvMessage.setTextColor(Color.BLACK);
							}
						});
					} else {
						tvMes.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						tvMes.setTextColor(Color.BLACK);
					}
				} else {
					// Peer messages must be BasicMessage instances for this cast. A read count of
					// 0 shows bold black, and anything else shows normal gray.
					if (((BasicMessage)msg).getReadNum() == 0) {
						tvMes.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						tvMes.setTextColor(Color.BLACK);
					} else {
						tvMes.setTypeface(Typeface.DEFAULT);
						tvMes.setTextColor(mContext.getResources().getColor(R.color.color_167_167_167));
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Shows the progress bar and hides the reload label before each attempt. On failure it shows
	 * the reload label, and clicking it calls loadGif again with the same arguments. Returning
	 * false from either callback leaves Glide's default handling in place.
	 */
	private void loadGif(final ImageView ivGif, final TextView tvReload, 
			final View progressBar, final String imgUrl) {

		tvReload.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Uses the application context, so the request is not tied to the hosting activity.
		Glide.with(BaseApplication.getAppContext()).
		load(imgUrl).
		listener(new RequestListener<String, GlideDrawable>() {

			@Override
			public boolean onException(Exception e, String s, Target<GlideDrawable> travget, boolean b) {
				progressBar.setVisibility(View.INVISIBLE);
				tvReload.setVisibility(View.VISIBLE);
				tvReload.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadGif(ivGif, tvReload, progressBar, imgUrl);
					}
				});
				return false;
			}

			@Override
			public boolean onResourceReady(GlideDrawable glideDrawable, 
					String s, Target<GlideDrawable> target, boolean b, boolean b1) {
				progressBar.setVisibility(View.INVISIBLE);
				return false;
			}
		}).diskCacheStrategy(DiskCacheStrategy.SOURCE).
		centerCrop().
		dontAnimate().fitCenter().
		into(ivGif);
	}

	/**
	 * Copies the text view's current text to the system clipboard and shows a toast with the
	 * localized success text.
	 */
	public void onClickCopyMsg(TextView textView) {
		ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(textView.getText());
		Toast.makeText(mContext, getTextFromKey("cht_txt_copysuccess"), Toast.LENGTH_LONG).show();
	}

	/**
	 * Null is accepted, because every callback site checks the listener first.
	 */
	public void setOnItemOperation(OnItemOperation mOnItemOperation) {
		this.mOnItemOperation = mOnItemOperation;
	}

	/**
	 * Callbacks for user actions on message views, each given the message taken from the tapped
	 * view's tag.
	 */
	public interface OnItemOperation {
		public void onResendMsg(IMsg msg);

		public void onPicClick(IMsg msg);

		public void onItemLongClick(IMsg msg);

		public void onResendGift(IMsg msg);
	}
}
