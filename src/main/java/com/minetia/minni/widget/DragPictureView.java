/*
 * Runs a six-slot profile photo grid for editing pictures: a tap opens the fragment's photo
 * dialog, a close icon deletes, and holding a filled slot for one second starts a drag that
 * reorders the slots. Slots are read from a working copy of the current user's pictures, padded to
 * at least six and compacted so filled pictures come first. mUpdateFiles holds a per-slot local
 * file path and is shifted or swapped every time the pictures move, so paths stay with their
 * pictures. resetViews must run first, because it sets the fragment that onClick uses and sends
 * the scroll view's touches here during a drag. Slot views are looked up by id names with the
 * suffix 1 to 6.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minetia.core.util.BitmapUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.EditProfileFragment;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DragPictureView extends RelativeLayout implements View.OnClickListener {
    public DragPictureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_user_pictures, this);
        // Leaving the copy null makes the first getTempPictures call build it from DataManager.
        mTempPicture = null;
    }

    public DragPictureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_user_pictures, this);
        mTempPicture = null;
    }


    /**
     * Binds each slot i to the views with suffix i + 1. A filled slot shows its close icon and
     * loads its picture; an empty slot shows the add drawable and hides the close icon.
     */
    public void resetViews(final EditProfileFragment editProfileFragment) {
        mEditProfileFragment = editProfileFragment;
        if (getTempPictures() != null && !getTempPictures().isEmpty()) {

            for (int i = 0, count = getTempPictures().size(); i < count; i++) {
                Picture userPicture = getTempPictures().get(i);
                RatioImageView iv = (RatioImageView) findViewById(getResources().getIdentifier("iv" + (i + 1), "id", getContext().getPackageName()));
                View ivClose = findViewById(getResources().getIdentifier("ivClose" + (i + 1), "id", getContext().getPackageName()));
                findViewById(getResources().getIdentifier("ivClick" + (i + 1), "id", getContext().getPackageName())).setOnClickListener(DragPictureView.this);
                ivClose.setOnClickListener(DragPictureView.this);

                if (userPicture != null && !TextUtils.isEmpty(userPicture.getImage())) {
                    ivClose.setVisibility(VISIBLE);
                    Utils.loadPicture(userPicture, iv, R.drawable.default_avatar);
                } else {
                    ivClose.setVisibility(GONE);
                    iv.setImageResource(R.drawable.uppic_add);
                }
            }
        }


        // The fragment's view must already exist. While a drag is running, the scroll view's
        // events are handed to this view's onTouchEvent and consumed (true), so the page doesn't
        // scroll under the finger. Otherwise the scroll view handles them as usual.
        mEditProfileFragment.getView().findViewById(R.id.scrollView).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsDrag) {
                    onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * INVISIBLE rather than GONE, so hiding the covers during a touch keeps the grid layout from
     * shifting.
     */
    private void showOrHideCovorView(boolean is) {
        for (int i = 0; i < 6; i++) {
            View ivCover = findViewById(getResources().getIdentifier("ivCover" + (i + 1), "id", getContext().getPackageName()));
            ivCover.setVisibility(is ? VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Touch state machine. DOWN records the slot and arms a one-second long-press timer. MOVE
        // drags. UP either clicks the tapped slot or ends the drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mStartTapTime = System.currentTimeMillis();
                mIsTapDown = true;
                mIsDrag = false;
                // mTapId is reset to -1 because the delayed runnable below treats -1 as "no tap or
                // drag resolved yet".
                mDownTapId = getTapId((int) event.getRawX(), (int) event.getRawY());
                mTapId = -1;

                // Only a filled slot can start a drag. After 1000 ms, the drag starts only if the
                // gesture is still down, no tap was resolved and no drag is running. A finger
                // lifted early clears mIsTapDown, so the timer does nothing.
                if (mDownTapId != -1 && !isPictureNull(getTempPictures().get(mDownTapId))) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTapId == -1 ) {
                                if (!mIsDrag && mIsTapDown) {
                                    startDrag();
                                }
                            }
                        }
                    }, 1000);
                }

                showOrHideCovorView(false);

                // These raw coordinates are the base for startDrag's slot check and for
                // touchMove's per-event deltas.
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mIsDrag && mTapId != -1) {
                    touchMove(event.getRawX(), event.getRawY());
                }
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                mIsTapDown = false;
                // A short tap on the same slot it started on counts as a click. For example, down
                // at 0 ms and up at 600 ms on slot 2 clicks slot 2's third child. Any other
                // release, including a long press on an empty slot, goes through touchUp.
                if (!mIsDrag && (System.currentTimeMillis() - mStartTapTime < 1000)) {
                    // Setting mTapId here also makes a still-pending long-press runnable skip
                    // startDrag.
                    mTapId = getTapId((int) event.getRawX(), (int) event.getRawY());
                    if (mTapId != -1) {
                        if (mDownTapId == mTapId) {
                            ViewGroup pictureView = (ViewGroup) findViewById(getResources().getIdentifier("rl" + (mTapId + 1), "id", getContext().getPackageName()));
                            pictureView.getChildAt(2).performClick();
                        }
                    }
                } else {
                    touchUp();
                }
                showOrHideCovorView(true);

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mIsTapDown = false;
                // A drag goes on through the scroll view's events, which reach this view above.
                if (!mIsDrag) {
                    touchUp();
                    showOrHideCovorView(true);
                }
                break;
            }
            default:
                break;
        }

        // Always consuming keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * 开始拖动
     */
    private void startDrag() {
        // Uses the last recorded position, not the DOWN position. If the finger has slid into
        // another slot within the second, no drag starts, but mTapId keeps that slot's index.
        mTapId = getTapId((int) mLastX, (int) mLastY);
        if (mTapId == mDownTapId && mTapId != -1) {
            mIsDrag = true;
            touchDown();
        }
    }

    /**
     * Maps raw coordinates to a slot index, 0 to 5, or -1 for none. Both the point and the slot
     * rectangles are taken relative to this view's window position. For example, with the view at
     * window (0, 200) and slot 0 at (0, 0, 300, 300), raw (150, 350) becomes (150, 150) and
     * returns 0.
     */
    private int getTapId(int x, int y) {
        int[] posi = new int[2];
        int[] p = new int[2];
        getLocationInWindow(p);
        // The rectangles are built once, on the first call, and then reused by touchDown and
        // touchMove for placing the drag image and finding drop targets.
        if (mRects == null || mRects.isEmpty()) {
            mRects = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                View pl = findViewById(getResources().getIdentifier("rl" + (i + 1), "id", getContext().getPackageName()));
                pl.getLocationInWindow(posi);
                int l = posi[0] - p[0];
                int t = posi[1] - p[1];
                int r = pl.getWidth() + l;
                int b = pl.getHeight() + t;
                mRects.add(new Rect(l, t, r, b));
            }
        }
        for (int i = 0; i < 6; i++) {
            // Returns the first slot that contains the point.
            if (mRects.get(i).contains(x - p[0], y - p[1])) {
                return i;
            }
        }
        return -1;
    }

    ImageView mDragView;

    /**
     * Puts a bitmap snapshot of the pressed slot into the drag image and hides the real slot. The
     * drag image is placed 5 dp up and left of the slot's rectangle.
     */
    private void touchDown() {
        mDragView = (ImageView) findViewById(R.id.dragView);
        mDragView.setVisibility(VISIBLE);

        View pl = findViewById(getResources().getIdentifier("rl" + (mTapId + 1), "id", getContext().getPackageName()));
        Bitmap b = Bitmap.createBitmap(pl.getWidth(), pl.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        pl.draw(c);
        mDragView.setImageBitmap(b);
        pl.setVisibility(View.INVISIBLE);

        int l = mRects.get(mTapId).left - Utils.dip2px(getContext(), 5.0F);
        int t = mRects.get(mTapId).top - Utils.dip2px(getContext(), 5.0F);
        int r = l + mDragView.getWidth();
        int bt = t + mDragView.getHeight();
        // Both the margins and an immediate layout are set, so the position is shown now and still
        // holds after the parent's next layout pass.
        LayoutParams s = (LayoutParams) mDragView.getLayoutParams();
        s.leftMargin = l;
        s.topMargin = t;
        mDragView.layout(l, t, r, bt);
    }


    private boolean isPictureNull(Picture pic) {
        return pic == null || TextUtils.isEmpty(pic.getImage());
    }

    private void touchMove(float x, float y) {

        // Moves the drag image by how far the finger moved since the last event (mLastX/mLastY are
        // updated after this call).
        int l = (int) (x - mLastX + mDragView.getLeft());
        int t = (int) (y - mLastY + mDragView.getTop());
        int r = l + mDragView.getWidth();
        int bt = t + mDragView.getHeight();

        mDragView.layout(l, t, r, bt);


        // check changes
        int dvTapId = -1;
        // The drag image's centre decides the drop target.
        int mx = (l + r) / 2;
        int my = (t + bt) / 2;
        for (int k = 0; k < 6; k++) {
            if (k == mTapId) continue;
            // Empty slots are never targets, so a picture can't be dragged past the filled run.
            if (isPictureNull(getTempPictures().get(k))) continue;

            if (mRects.get(k).contains(mx, my)) {
                dvTapId = k;
                // Remove-then-insert shifts every slot in between by one. For example, dragging
                // slot 1 onto slot 4 turns [A,B,C,D,E] into [A,C,D,E,B].
                Picture pic = getTempPictures().remove(mTapId);
                getTempPictures().add(dvTapId, pic);
                int min = Math.min(mTapId, dvTapId);
                int max = Math.max(mTapId, dvTapId);


                String tempFile = null;
                if (mUpdateFiles != null) {
                    tempFile = mUpdateFiles[mTapId];
                }

                for (int i = min; i <= max; i++) {

                    if (mUpdateFiles != null && i < max) {

                        if (mTapId < dvTapId)
                            mUpdateFiles[i] = mUpdateFiles[i + 1];
                        else {
                            int ii = max - i + min;
                            mUpdateFiles[ii] = mUpdateFiles[ii - 1];
                        }
                    }

                    // Rebinds each slot in the shifted range to its new picture.
                    Picture userPicture = getTempPictures().get(i);
                    ImageView iv = (ImageView) findViewById(getResources().getIdentifier("iv" + (i + 1), "id", getContext().getPackageName()));
                    View ivClose = findViewById(getResources().getIdentifier("ivClose" + (i + 1), "id", getContext().getPackageName()));
                    if (isPictureNull(userPicture)) {
                        ivClose.setVisibility(GONE);
                        iv.setImageResource(R.drawable.uppic_add);
                    } else {
                        ivClose.setVisibility(VISIBLE);
                        Utils.loadPicture(userPicture, iv, R.drawable.default_avatar);
                    }
                }
                if (mUpdateFiles != null) {
                    mUpdateFiles[dvTapId] = tempFile;
                }
                // The dragged picture now sits in the target slot, so the target is hidden behind
                // the drag image and the vacated slot is shown again.
                findViewById(getResources().getIdentifier("rl" + (mTapId + 1), "id", getContext().getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("rl" + (dvTapId + 1), "id", getContext().getPackageName())).setVisibility(View.INVISIBLE);
                LayoutParams s = (LayoutParams) mDragView.getLayoutParams();
                s.leftMargin = l;
                s.topMargin = t;
                mDragView.layout(l, t, r, bt);
                // Later moves and touchUp now refer to the target slot.
                mTapId = dvTapId;


                // At most one reorder happens per move event.
                break;
            }
        }

    }


    /**
     * check touch up events
     */
    private void touchUp() {
        // Ends the drag, hides the floating image and shows the slot where the dragged picture now
        // sits. If no drag ever started, mDragView is null and only the flag is cleared.
        mIsDrag = false;
        if (mDragView != null) {
            mDragView.setVisibility(GONE);
            if (mTapId != -1) {
                View pl = findViewById(getResources().getIdentifier("rl" + (mTapId + 1), "id", getContext().getPackageName()));
                pl.setVisibility(VISIBLE);
            }
        }

    }

    private ArrayList<Rect> mRects;
    private long mStartTapTime;
    private int mTapId;
    private int mDownTapId;
    private float mLastX;
    private float mLastY;
    private boolean mIsDrag;
    private boolean mIsTapDown;

    private ArrayList<Picture> mTempPicture;

    /**
     * Built once, lazily. The returned entries are new Picture objects carrying image, source and
     * pixcel, so edits made here change only this view's list. Null entries are not copied.
     */
    public ArrayList<Picture> getTempPictures() {
        if (mTempPicture != null) return mTempPicture;
        ArrayList<Picture> pictures = DataManager.getInstance().getBasicCurUser().getPicture();
        if (pictures == null) {
            pictures = new ArrayList<>();
        }
        // Pads with empty pictures so every one of the six slots has an entry.
        while (pictures.size() < 6) {
            pictures.add(new Picture());
        }
        //需要正序排列
        resetPictures(pictures);
        mTempPicture = new ArrayList<>();
        for (Picture picture : pictures) {
            if (picture != null) {
                Picture newPicture = new Picture();
                newPicture.setImage(picture.getImage());
                newPicture.setSource(picture.getSource());
                newPicture.setPixcel(picture.getPixcel());
                mTempPicture.add(newPicture);
            }
        }
        return mTempPicture;
    }

    /**
     * Compacts filled pictures to the front while keeping their order, by swapping each empty slot
     * with the first filled slot after it. For example, [A,-,-,B,C,-] becomes [A,B,-,-,C,-] and
     * then [A,B,C,-,-,-]. mUpdateFiles entries are swapped in the same way.
     */
    private void resetPictures(ArrayList<Picture> pictures) {
        //需要排列
        int pictureSum = pictures.size();
        for (int i = 0; i < pictureSum; i++) {
            // The last index has nothing after it to pull forward.
            if (i == pictureSum - 1) {
                break;
            }
            Picture pi = pictures.get(i);
            if (TextUtils.isEmpty(pi.getImage())) {
                for (int k = i + 1; k < pictureSum; k++) {
                    Picture pk = pictures.get(k);
                    if (!TextUtils.isEmpty(pk.getImage())) {
                        pictures.set(i, pk);
                        pictures.set(k, pi);
                        if (mUpdateFiles != null) {
                            String temp = mUpdateFiles[i];
                            mUpdateFiles[i] = mUpdateFiles[k];
                            mUpdateFiles[k] = temp;
                        }
                        break;
                    }
                }
            }
        }
    }

    private EditProfileFragment mEditProfileFragment;

    /**
     * ivClickN opens the photo dialog for slot N-1, and ivCloseN deletes slot N-1. This relies on
     * resetViews having set the fragment.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivClick1) {
            mEditProfileFragment.showSelectPhotoDialog(0);
        } else if (id == R.id.ivClick2) {
            mEditProfileFragment.showSelectPhotoDialog(1);
        } else if (id == R.id.ivClick3) {
            mEditProfileFragment.showSelectPhotoDialog(2);
        } else if (id == R.id.ivClick4) {
            mEditProfileFragment.showSelectPhotoDialog(3);
        } else if (id == R.id.ivClick5) {
            mEditProfileFragment.showSelectPhotoDialog(4);
        } else if (id == R.id.ivClick6) {
            mEditProfileFragment.showSelectPhotoDialog(5);
        } else if (id == R.id.ivClose1) {
            deletePicture(0);
        } else if (id == R.id.ivClose2) {
            deletePicture(1);
        } else if (id == R.id.ivClose3) {
            deletePicture(2);
        } else if (id == R.id.ivClose4) {
            deletePicture(3);
        } else if (id == R.id.ivClose5) {
            deletePicture(4);
        } else if (id == R.id.ivClose6) {
            deletePicture(5);
        }
    }

    /**
     * One entry per slot: a local path for a newly chosen picture, "" for a deleted one, or null
     * if untouched. It stays null until a delete or a new picture happens.
     */
    private String[] mUpdateFiles;

    /**
     * Clears the slot, marks it "" in mUpdateFiles and compacts. Only slots from pi onward are
     * rebound, since earlier ones can't change. For example, deleting index 1 of [A,B,C] gives
     * [A,C,-], and the "" marker moves to index 2.
     */
    private void deletePicture(int pi) {
        if (mUpdateFiles == null) {
            mUpdateFiles = new String[6];
        }
        Picture pictureTemp = getTempPictures().get(pi);
        mUpdateFiles[pi] = "";

        pictureTemp.setImage("");
        pictureTemp.setSource(-1);
        pictureTemp.setPixcel("");

        resetPictures(getTempPictures());
        for (int i = pi, count = getTempPictures().size(); i < count; i++) {
            Picture picture = getTempPictures().get(i);
            View ivClose = findViewById(getResources().getIdentifier("ivClose" + (i + 1), "id", getContext().getPackageName()));
            RatioImageView iv = (RatioImageView) findViewById(getResources().getIdentifier("iv" + (i + 1), "id", getContext().getPackageName()));
            if (isPictureNull(picture)) {
                ivClose.setVisibility(GONE);
                iv.setImageResource(R.drawable.uppic_add);
            } else {
                ivClose.setVisibility(VISIBLE);
                Utils.loadPicture(picture, iv, R.drawable.default_avatar);
            }
        }
    }

    /**
     * Puts a newly chosen file into a slot. Before that, pi is lowered to the first empty slot
     * below it so pictures stay contiguous. For example, with slots 0 and 1 filled, a request for
     * slot 4 lands in slot 2.
     */
    public void resetPicture(int pi, String filepath) {
        if (mUpdateFiles == null) {
            mUpdateFiles = new String[6];
        }
        for (int i = 0; i < pi; i++) {
            Picture pictureTemp = getTempPictures().get(i);
            if (TextUtils.isEmpty(pictureTemp.getImage())) {
                pi = i;
                break;
            }
        }

        Picture pictureTemp = getTempPictures().get(pi);
        mUpdateFiles[pi] = filepath;
        // Only the file name is stored as the image. The full path goes in mUpdateFiles.
        pictureTemp.setImage(new File(filepath).getName());
        pictureTemp.setSource(-1);
        // Pixel info is stored as JSON: width and height as strings, and scale as height / width
        // passed through Utils.getMoneyValue. For example, 1080 x 1920 gives a ratio of about 1.78
        // before that formatting.
        int[] bounds = BitmapUtil.getBitmapBound(filepath);
        JSONObject json = new JSONObject();
        try {
            json.put("width", String.valueOf(bounds[0]));
            json.put("height", String.valueOf(bounds[1]));
            json.put("scale", Utils.getMoneyValue(1.0 * bounds[1] / bounds[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        pictureTemp.setPixcel(json.toString());

        RatioImageView iv = (RatioImageView) findViewById(getResources().getIdentifier("iv" + (pi + 1), "id", getContext().getPackageName()));
        // The preview is loaded straight from the local file's URI.
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, Uri.fromFile(new File(filepath)), iv);
        findViewById(getResources().getIdentifier("ivClose" + (pi + 1), "id", getContext().getPackageName())).setVisibility(VISIBLE);
    }

    /**
     * Returns the field itself, not a copy. It is null if nothing was ever deleted or added.
     */
    public String[] getUpdateFiles() {
        return mUpdateFiles;
    }

}
