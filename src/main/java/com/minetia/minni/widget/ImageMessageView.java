/*
 * An ImageView for an image chat message. It chooses where the picture comes from and, on the
 * current user's own messages, draws a dark cover with the upload percentage or a failure mark.
 * setImageMessage stores the message and decides ownership by comparing the sender id. It reloads
 * only when the file name and thumbnail pair differs from the last pair it loaded. onDraw reads
 * the message's send status and progress again on each draw, so a call to invalidate is enough to
 * refresh the overlay.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import java.io.File;

public class ImageMessageView extends ImageView {

    private IMsg mMsg;
    private boolean mIsMine;
    /**
     * The "fName|thumb" key last passed to loadPicture; it is reset to null for a null message so
     * that the next real message always loads.
     */
    private String mLoadedName;

    private final Paint mCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageMessageView(Context context) {
        this(context, null);
    }

    public ImageMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCoverPaint.setColor(Color.argb(120, 0, 0, 0));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    public void setImageMessage(IMsg msg, long myUid) {
        mMsg = msg;
        mIsMine = msg != null && msg.getsUID() == myUid;
        if (msg == null) {
            mLoadedName = null;
            setImageResource(R.drawable.default_avatar);
            invalidate();
            return;
        }

        String fName = msg.getfName();
        // Only FileURLMessage carries a thumbnail name; otherwise, or when the thumbnail name is
        // empty, the file name is used instead.
        String thumb = msg instanceof FileURLMessage ? ((FileURLMessage) msg).getThumb() : null;
        if (TextUtils.isEmpty(thumb)) {
            thumb = fName;
        }
        // Joining both names means a change in either one triggers a reload. The invalidate call
        // below runs even without a reload, so the status cover stays current.
        String key = fName + "|" + thumb;
        if (!key.equals(mLoadedName)) {
            mLoadedName = key;
            loadPicture(fName, thumb);
        }
        invalidate();
    }

    private void loadPicture(String fName, String thumb) {
        Context context = getContext().getApplicationContext();
        if (TextUtils.isEmpty(thumb)) {
            setImageResource(R.drawable.default_avatar);
            return;
        }
        // A thumbnail given as a full web address is loaded directly.
        if (thumb.startsWith("http://") || thumb.startsWith("https://")) {
            Utils.loadImage(context, R.drawable.default_avatar, thumb, this);
            return;
        }

        // A fully downloaded original file, when present on disk, is shown in preference to the
        // thumbnail.
        if (!TextUtils.isEmpty(fName)) {
            File original = new File(Preferences.getInstacne().getDownloadFilePathByName(fName));
            if (original.exists()) {
                Utils.loadImage(context, R.drawable.default_avatar, Uri.fromFile(original), this);
                return;
            }
        }

        File thumbFile = new File(Preferences.getInstacne().getDownloadFilePathByName(thumb));
        String url;
        String backupUrl;
        // The region flag swaps which download base is tried first and which is the backup; the
        // non-cn base is also passed as a further address.
        if (((BaseApplication) context).isChinaVersion()) {
            url = DataManager.getInstance().getRmq_download_url_cn() + thumb;
            backupUrl = DataManager.getInstance().getRmq_download_url() + thumb;
        } else {
            url = DataManager.getInstance().getRmq_download_url() + thumb;
            backupUrl = DataManager.getInstance().getRmq_download_url_cn() + thumb;
        }
        Utils.loadImage(context, thumbFile, R.drawable.default_avatar, url, backupUrl,
                DataManager.getInstance().getRmq_download_url() + thumb, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMsg == null || !mIsMine || mMsg.getSendStatus() == null) {
            return;
        }
        int status = mMsg.getSendStatus().GetValues();
        String text = null;
        // Any status numerically at or below sending shows the progress clamped to 0 to 100, so
        // 130 shows "100%" and -5 shows "0%". Failure shows "!", and any other status draws no
        // cover.
        if (status <= IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()) {
            text = Math.max(0, Math.min(100, mMsg.getProgress())) + "%";
        } else if (status == IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues()) {
            text = "!";
        }
        if (text == null) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), mCoverPaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average centres the text
        // vertically; with an ascent of -15 and a descent of 4, the baseline sits 5.5 px below the
        // centre.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, mTextPaint);
    }
}
