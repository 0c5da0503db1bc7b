package com.minetia.minni.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.minetia.core.http.DownloadFileManager;
import com.minetia.core.util.BaseUtils;
import com.minetia.core.util.ConnectedUtil;
import com.minetia.core.util.VersionUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.EmptyTwoActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.fragment.BaseFragment;
import com.minetia.minni.fragment.WebsiteFragment;
import com.minetia.minni.http.OkHttpClientManager;
import com.minetia.minni.jni.BaziLib;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.receiver.AlarmReceiver;
import com.minetia.minni.receiver.NotificationBroadcastReceiver;
import com.google.gson.Gson;
import com.sina.weibo.sdk.utils.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂项工具类。
 * */
public class Utils {

    /**
     * File suffixes appended to generated names; the loadImage overload with a suffix argument
     * treats only a value ending in GIF_EXTENSION as animated.
     */
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String VIDEO_EXTENSION = ".mp4";
    public static final String GIF_EXTENSION = ".gif";
    /**
     * Preference keys read by getCurrentServerTime: the last server time and the device clock at
     * the moment it was saved. saveServerTime writes both together so the pair stays consistent.
     */
    public static final String CURRENT_DEVICE_TIME = "CURRENT_DEVICE_TIME";
    public static final String LAST_SERVER_TIME = "LAST_SERVER_TIME";
    public static final String LAST_DAILAY_LOGIN_TIME = "LAST_DAILY_LOGIN_TIME";
    /**
     * Matches a local part of letters, digits, underscore, hyphen or dot, an at sign, then either
     * a bracketed three-number prefix or one or more dotted labels, ending in two to four letters
     * or one to three digits with an optional closing bracket. findStr returns the first hit,
     * which setChatMsgSpannable links.
     */
    public static final String REGEX_EMAIL = "([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)";
    /**
     * At least three characters: a digit first, an optional dot, then digits or hyphens, and a
     * digit last. Any run of three or more plain digits satisfies it.
     */
    public static final String REGEX_PHONE = "[0-9]+\\.?([0-9]|-)+[0-9]";
    /**
     * The empty alternative in the first group makes the scheme optional, so a bare host with a
     * dot and a two-to-six character suffix also matches. The path class contains the range from
     * '/' to '~', which spans digits, letters and most punctuation, so a path runs until a space
     * or a character outside that range.
     */
    public static final String REGEX_URL = "((http|ftp|https)://|())(([a-zA-Z0-9\\._-]+\\.[a-zA-Z0-9]{2,6}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
    /**
     * Anchored at both ends, so find succeeds only when every character is a letter, digit,
     * underscore, hyphen, dot or in the CJK ideograph range given; the star also accepts an empty
     * string.
     */
    public static final String REGEX_USER_NAME = "^[a-zA-Z0-9\\u4e00-\\u9fa5_\\-\\.]*$";

    /**
     * The single player started by playRing; stopRing releases it and clears the reference before
     * a new one is made.
     */
    private static MediaPlayer mMediaPlayer;
    public static final String VIDEO_CONTENT_URI = "content://media/external/video/media";
    /**
     * Pending MediaStore row shared between a create call and its register call.
     * createAlbumVideoPath and createAlbumtImagePath overwrite it; registerVideo and
     * savePhotoToAlbum insert it and set it back to null. Only one capture can be pending at a
     * time.
     */
    public static ContentValues mContentValues;

    /**
     * Counter for ids of non-chat notifications; each use pre-increments it, so the first id
     * handed out is 0. It lasts only as long as the process.
     */
    private static int mNotificationID = -1;

    /**
     * @param context
     * 创建图片保存目录。
     * */
    public static String createImagePath(Context context) {
        // Returns a fresh path made of the download directory plus a BaseUtils UUID and .jpg. The
        // directory under the app's external Android/data folder is created if missing, but the
        // file itself is not.
        String mPhotoName = BaseUtils.getUUID() + IMAGE_EXTENSION;
        String mPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/download";
        File mFile = new File(mPath);
        // mkdirs also creates missing parents. Its result is not checked, so a failure only shows
        // when the caller opens the path.
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        return mPath + "/" + mPhotoName;
    }


    /**
     * Uses the same download directory as createImagePath and createCachePath, joined with the
     * caller's name unchanged. A name with separators or .. can point into a subdirectory or
     * outside the directory; getPictureCacheFile checks for that case.
     */
    public static String getSaveFilePath(Context context, String name) {
        String mPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/download";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        return mPath + "/" + name;
    }


    /**
     * Maps a relative picture name to its cache file. The name is joined to the download
     * directory, and the result is kept if its canonical path still starts with that directory's
     * canonical path. Otherwise, or when canonicalization throws, the file is named by
     * MD5.hexdigest of the name, directly inside the directory. A name like img/a.jpg stays a
     * subpath, while one that climbs out with .. is replaced by its hash.
     */
    private static File getPictureCacheFile(String name) {
        Context context = BaseApplication.getAppContext();
        File file = new File(getSaveFilePath(context, name));
        try {
            // The trailing separator stops a sibling directory whose name merely begins with the
            // same text from passing the prefix check.
            String base = new File(createCachePath(context)).getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(getSaveFilePath(context, MD5.hexdigest(name)));
    }

    /**
     * Writes the bitmap as JPEG at quality 70 into the download directory under the given name and
     * returns that path. The path is returned even if opening or compressing threw, so the result
     * alone does not prove the file exists.
     */
    public static String saveJpegByFileName(final Bitmap bitmap, String fileName, Context context) {
        String mPath = getSaveFilePath(context, fileName);

        FileOutputStream opt = null;
        BufferedOutputStream bos = null;
        try {
            opt = new FileOutputStream(mPath);
            bos = new BufferedOutputStream(opt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    // Closing the buffered stream flushes it and closes the underlying
                    // FileOutputStream too, so the later close on opt has nothing left to do.
                    bos.flush();
                    bos.close();
                }
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mPath;
    }

    /**
     * Saves a reduced copy for use as a thumbnail and returns its path, or an empty string when
     * bitmap is null. The input bitmap is recycled on both branches, so callers must not draw it
     * afterwards.
     */
    public static String saveThumb(Bitmap bitmap) {
        String path = "";
        if (bitmap != null) {
            String fileName = "small_" + UUID.randomUUID().toString() + ".jpg";
            path = Preferences.getInstacne().getDownloadFilePathByName(fileName);
            Matrix mat = new Matrix();
            // The target box is 320 by 568 pixels. If either ratio exceeds 1, the image is
            // narrower or shorter than the box and is saved unscaled. Otherwise the larger ratio
            // is used so the result covers the box: 1000 by 1136 gives 0.32 and 0.5, and scaling
            // by 0.5 yields 500 by 568.
            float scale1 = ((float) 320 / bitmap.getWidth());
            float scale2 = ((float) 568 / bitmap.getHeight());
            if (scale1 > 1.0f || scale2 > 1.0f) {
                saveJpegWithPath(bitmap, path);
                bitmap.recycle();
            } else {
                if (scale1 > scale2) {
                    mat.postScale(scale1, scale1);
                } else {
                    mat.postScale(scale2, scale2);
                }
                // createBitmap with the matrix makes the scaled, filtered copy; the source is
                // recycled only after the copy exists.
                Bitmap cutBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                bitmap.recycle();
                saveJpegWithPath(cutBmp, path);
                cutBmp.recycle();
            }
        }
        return path;
    }

    /**
     * @param bitmap
     * 将照片保存到磁盘。
     * */
    public static String saveJpegWithPath(final Bitmap bitmap, String mPath) {
        // Same JPEG write as saveJpegByFileName, but to a full path chosen by the caller;
        // saveThumb uses it. Returns the path whether or not the write succeeded.
        FileOutputStream opt = null;
        BufferedOutputStream bos = null;
        try {
            opt = new FileOutputStream(mPath);
            bos = new BufferedOutputStream(opt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mPath;
    }

    /**
     * @param bitmap
     * @param context
     * 将照片保存到磁盘。
     * */
    public static String saveJpeg(final Bitmap bitmap, Context context) {
        // Writes the bitmap as JPEG at quality 70 to a new UUID-named path from createImagePath
        // and returns that path, whether or not the write succeeded.
        String mPath = createImagePath(context);

        FileOutputStream opt = null;
        BufferedOutputStream bos = null;
        try {
            opt = new FileOutputStream(mPath);
            bos = new BufferedOutputStream(opt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mPath;
    }

    /**
     * Returns the download directory itself, creating it if missing. getPictureCacheFile compares
     * paths against this value, so it must stay the same directory that getSaveFilePath uses.
     */
    public static String createCachePath(Context context) {
        String mPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/download";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        return mPath;
    }

    /**
     * Builds a UUID-named .mp4 path in the public DCIM/Camera folder and stages the MediaStore row
     * for it in mContentValues. The video should be written to the returned path before
     * registerVideo runs, because the size is only read there.
     */
    public static String createAlbumVideoPath() {
        String id = UUID.randomUUID().toString();
        String mPhotoName = id + Utils.VIDEO_EXTENSION;
        String mPath = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DCIM + "/Camera";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        String fullPath = mPath + "/" + mPhotoName;

        final ContentValues values = new ContentValues(7);
        values.put(MediaStore.Video.Media.TITLE, id);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, mPhotoName);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, fullPath);
        mContentValues = values;
        return fullPath;
    }

    /**
     * Inserts the row staged by createAlbumVideoPath into the external video table after adding
     * the file length of path as SIZE. With no staged row it does nothing. The staged row is
     * cleared in finally, so after a failed insert a second call has nothing to retry.
     */
    public static void registerVideo(Context context, String path) {
        if (mContentValues != null) {
            Uri uri = Uri.parse(VIDEO_CONTENT_URI);
            mContentValues.put(MediaStore.Video.Media.SIZE, new File(path).length());
            try {
                context.getContentResolver().insert(uri, mContentValues);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                mContentValues = null;
            }
        }
    }

    /**
     * Copies srcPath to desPath in 1 KB chunks and returns true only once the whole source has
     * been written. A missing source returns false before any destination is opened. Any exception
     * also gives false, after both streams are closed. An existing destination is overwritten.
     */
    public static boolean copyFile(String srcPath, String desPath) {
        InputStream in = null;
        OutputStream out = null;
        boolean isSucc = false;
        try {
            File file = new File(srcPath);
            if (!file.exists())
                return isSucc;

            in = new FileInputStream(srcPath);

            out = new FileOutputStream(desPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            isSucc = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return isSucc;
    }

    /**
     * Returns true at the first character that is a letter, digit, space or whitespace, or whose
     * code is 255 or less. An empty string gives false, and so does null, because the
     * NullPointerException is caught. A string made only of emoji surrogate pairs gives false; one
     * containing a Latin letter gives true.
     */
    public static boolean isTextHadChar(String text) {
        try {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || Character.isWhitespace(c)) {
                    return true;
                }
                // Because char is unsigned, this test accepts any character with a code of 255 or
                // less, including symbols and control characters.
                if (c >= 0 && c <= 255) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts density-independent pixels to pixels. Adding 0.5 before the int cast rounds
     * positive results to the nearest value: 11 dp at density 1.5 is 16.5, plus 0.5 gives 17.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 33 px at density 1.5 is 22.0, plus 0.5, truncated
     * to 22.
     */
    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font size setting, so the same value grows
     * when larger text is chosen. pxValue holds the sp amount to convert.
     */
    public static int sp2px(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue * scale + 0.5f);
    }

    /**
     * A new SimpleDateFormat is made on every call because the class is not thread-safe. Output is
     * 24-hour HH:mm in the device time zone.
     */
    @SuppressLint("SimpleDateFormat") private static String getTimeStrOnlyHour(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date data = new Date(time);
        return format.format(data);
    }

    /**
     * Formats one int into a template such as those from getTextFromKey. The template needs
     * exactly one placeholder that accepts an int.
     */
    public static String getDateString(int value, String text) {
        return String.format(text, value);
    }

    /**
     * Formats the server-corrected time from getCurrentServerTime. In 12-hour mode the pattern has
     * no AM/PM marker; geAMOrPM supplies that separately. The context parameter is not read.
     */
    @SuppressLint("SimpleDateFormat") public static String getTimeStrOnlyHourBySystem(Context context, boolean is24HourFormat) {
        SimpleDateFormat format = null;
        if (is24HourFormat)
            format = new SimpleDateFormat("HH:mm");
        else
            format = new SimpleDateFormat("hh:mm");
        Date data = new Date(Utils.getCurrentServerTime());
        return format.format(data);
    }


    /**
     * Uses the device clock, not the server-corrected time; hours 12 to 23 give PM.
     */
    public static String geAMOrPM() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        if (h >= 12)
            return "PM";
        else
            return "AM";
    }

    /**
     * Month and day only; getLastMessageTime uses it for messages from another day of the month.
     */
    private static String getTimeStrOnlyDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        Date data = new Date(time);
        return format.format(data);
    }

    public static String getTimeStrDateAndHour(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date data = new Date(time);
        return format.format(data);
    }

    public static String getTimeStrDateAndHour2(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date data = new Date(time);
        return format.format(data);
    }

    /**
     * Parses with the same pattern as getTimeStrDateAndHour. The ParsePosition overload returns
     * null instead of throwing when the text does not match.
     */
    public static Date strToDate(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.parse(str, new ParsePosition(0));
    }


    /**
     * Builds year.month.day with the month zero-padded to two digits and the day unpadded.
     * Time.month counts from 0, hence the plus one: month index 2 and day 5 give 03 and 5 as the
     * last two parts.
     */
    public static String getDateString(long time) {
        String dateString = "";
        Time dateTime = new Time();
        dateTime.set(time);
        String month = "" + (dateTime.month + 1);
        if (month.length() < 2)
            month = "0" + month;
        dateString = dateTime.year + "." +  month +  "." + dateTime.monthDay;
        return dateString;
    }

    // 判断是否安装了指定包名的应用
    public static boolean isAppAvilible(Context context, String appPackageName) {
        PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        // Linear scan over every installed package name; true on the first exact match, false when
        // none matches or the list is null.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(appPackageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Estimates the server's clock as the last saved server time plus the device time elapsed
     * since it was saved. With server time 1,000,000 saved at device time 500,000, and the device
     * now at 500,600, it returns 1,000,600. If the device clock now reads at or before the saved
     * device time, the saved server time is returned unchanged. If no server time was ever saved,
     * the device clock is used.
     */
    public static long getCurrentServerTime() {
        long lastServerTime = Preferences.getInstacne().getValues(LAST_SERVER_TIME, 0l);
        long lastDeviceTime = Preferences.getInstacne().getValues(CURRENT_DEVICE_TIME, 0l);
        if (lastServerTime > 0) {
            if (lastDeviceTime > 0 && System.currentTimeMillis() > lastDeviceTime) {
                long deltTime = System.currentTimeMillis() - lastDeviceTime;
                return lastServerTime + deltTime;
            }
            return lastServerTime;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Records a server timestamp together with the device time of recording. Both must be written
     * together because getCurrentServerTime computes elapsed time from the pair.
     */
    public static void saveServerTime(long time) {
        Preferences.getInstacne().setValues(LAST_SERVER_TIME, time);
        Preferences.getInstacne().setValues(CURRENT_DEVICE_TIME, System.currentTimeMillis());
    }

    //最后发送消息时间。
    public static String getLastMessageTime(long lastTime) {
        // Picks a relative label from the size of the gap. Under 60 seconds, under 60 minutes and
        // under 6 hours use the secondsago, minutesago and hoursago templates with the count.
        // Beyond that it shows HH:mm when the day of month matches today's, else MM-dd. A gap of
        // 7,500,000 ms is 7,500 s, then 125 min, then 2 h, so the hours template gets 2.
        String timeString = "";

        long nowTime = getCurrentServerTime();
        long delt = nowTime - lastTime;
        // A timestamp ahead of now, for example from clock skew, is clamped so the label reads
        // zero seconds rather than a negative count.
        if (delt < 0)
            delt = 0;
        
        // delt / 1000 is already integer division on longs, so floor leaves the value unchanged.
        // The int cast holds gaps of up to about 68 years in seconds.
        int  interval = (int)Math.floor(delt / 1000);

        if (interval < 60) {
            timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_secondsago"));
        } else {
            interval /= 60;
            if (interval < 60) {
                timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_minutesago"));
            } else {
                interval /= 60;
                if (interval < 6) {
                    timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_hoursago"));
                } else {
                    // Only DAY_OF_MONTH is compared, so month and year play no part in choosing
                    // between the time form and the date form.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Utils.getCurrentServerTime());
                    int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.setTimeInMillis(lastTime);
                    int thatDay = calendar.get(Calendar.DAY_OF_MONTH);
                    if (todayDay == thatDay)
                        timeString = getTimeStrOnlyHour(lastTime);
                    else
                        timeString = getTimeStrOnlyDate(lastTime);
                }
            }
        }

        return timeString;
    }

    //Like了你 时间.
    public static String getLikedMeTime(long lastTime) {
        // Same steps as getLastMessageTime, except that hours count up to 24 and older times show
        // month, day and time as MM-dd HH:mm.
        String timeString = "";

        long nowTime = getCurrentServerTime();
        long delt = nowTime - lastTime;
        if (delt < 0)
            delt = 0;

        int  interval = (int)Math.floor(delt / 1000);


        if (interval < 60) {
            timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_secondsago"));
        } else {
            interval /= 60;
            if (interval < 60) {
                timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_minutesago"));
            } else {
                interval /= 60;
                if (interval < 24) {
                    timeString = Utils.getDateString(interval, getTextFromKey("pblc_txt_hoursago"));
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
                    Date data = new Date(lastTime);
                    timeString = format.format(data);
                }
            }
        }

        return timeString;
    }

    /**
     * Looks up a localized text by key in Preferences. The time, distance and number formatters in
     * this class read their templates through here.
     */
    public static String getTextFromKey(String key) {
        return Preferences.getInstacne().getTextFromKey(key);
    }

    /**
     * Shows file when it exists. Otherwise it starts the URL chain with two backups, and the first
     * step of that chain checks a separate cache file named by the MD5 of url.
     */
    public static void loadImage(Context mContext, File file, int defaultImgId, String url,
                                 String firstBkPath, String secBkPath, ImageView iv) {
        if (file != null && file.exists()) {
            loadImage(mContext, defaultImgId, Uri.fromFile(file), iv);
        } else {
            loadImage(mContext, defaultImgId, url, firstBkPath, secBkPath, iv);
        }
    }

    /**
     * Variant that also hides a progress view. When file is missing, Glide loads url. On failure
     * the first backup is retried with the same file and progress view; once no first backup
     * remains, the second backup is requested through the PRODUCT_PROXY_IMAGE_URL download into
     * file. Returning false from the listener lets Glide also apply its own placeholder, error or
     * result handling to the view.
     */
    public static void loadImage(Context mContext, File file, int defaultImgId, String url,
                                 String firstBkPath, String secBkPath, final ImageView iv, View progress) {
        if (file != null && file.exists()) {
            loadImage(mContext, defaultImgId, Uri.fromFile(file), iv);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        } else {
            Glide.with(BaseApplication.getAppContext()).load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                            // Recursing with null as the first backup sends the next failure
                            // straight to the download step, so the chain makes at most three
                            // attempts.
                            if (!TextUtils.isEmpty(firstBkPath)) {
                                Utils.loadImage(mContext, file, defaultImgId, firstBkPath, null, secBkPath, iv, progress);
                            } else {
                                // With no backups left the listener returns, and Glide shows the
                                // error resource.
                                if (TextUtils.isEmpty(secBkPath)) {
                                    return false;
                                }
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("url", secBkPath);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                // The request body is a JSON object holding the URL to fetch. The
                                // target file, the image view and the progress view are passed
                                // along with it.
                                OkHttpClientManager.getInstance().downloadAsyn(Constants.PRODUCT_PROXY_IMAGE_URL, file, json.toString(), iv, progress, null);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                            iv.setImageDrawable(glideDrawable);
                            if (progress != null)
                                progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(defaultImgId)
                    .placeholder(defaultImgId)
                    .centerCrop()
                    .dontAnimate()
                    .fitCenter()
                    .into(iv);
        }
    }

    /**
     * True for a null or empty list, or when every entry is null or has an empty image string;
     * false at the first entry that has an image.
     */
    public static boolean isPictureAllNull(ArrayList<Picture> pictures) {
        if (pictures == null || pictures.isEmpty())
            return true;

        for (Picture picture : pictures) {
            if (picture != null && TextUtils.isEmpty(picture.getImage()) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the picture returned by getFirstNullPicture. The empty url passed on means a null
     * picture falls back to defaultImgId.
     */
    public static void loadUserAvater(BasicUser user, ImageView avaterIv, int defaultImgId) {
        Utils.loadAvater(user.getFirstNullPicture(), "", avaterIv, defaultImgId);
    }

    /**
     * Order of choice: the picture when present; else url through the cached chain, with url as
     * its own second backup; else the default resource.
     */
    private static void loadAvater(final Picture picture, final String url, ImageView avaterIv, int defaultImgId) {
        if (picture != null) {
            Utils.loadPicture(picture, avaterIv, defaultImgId);
        } else {
            if (!TextUtils.isEmpty(url)) {
                Utils.loadImage(BaseApplication.getAppContext(), defaultImgId, url, null, url, avaterIv);
            } else {
                avaterIv.setImageResource(defaultImgId);
            }
        }
    }

    /**
     * Sets the default resource first so the view does not show a stale image while loading.
     * Images starting with http are normalized by getNewUrl and cached under the MD5 of the
     * normalized URL. A cache hit loads the file; a miss tries Glide, and on failure downloads
     * through PRODUCT_PROXY_IMAGE_URL into that cache file. Any other image string is treated as a
     * path appended to the bases from getCdnURL_cn and getCdnURL, using getPictureCacheFile and
     * the three-URL chain.
     */
    public static void loadPicture(final Picture picture, final ImageView iv, final int defaultRes) {
            iv.setImageResource(defaultRes);
            if (picture.getImage().startsWith("http")) {
                final String url = getNewUrl(picture.getImage());
                final File file = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(), MD5.hexdigest(url)));
                if (file.exists()) {
                    loadImage(BaseApplication.getAppContext(), defaultRes, Uri.fromFile(file), iv);
                } else {
                    iv.setImageResource(defaultRes);
                    Glide.with(BaseApplication.getAppContext()).load(url)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("url", url);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    OkHttpClientManager.getInstance().downloadAsyn(Constants.PRODUCT_PROXY_IMAGE_URL, file, json.toString(), iv, null, null);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                                    iv.setImageDrawable(glideDrawable);
                                    return false;
                                }
                            })
                            .error(defaultRes)
                            .placeholder(defaultRes)
                            .centerCrop()
                            .dontAnimate()
                            .fitCenter()
                            .into(iv);
                }
            } else {
                // isChinaVersion only decides which base is tried first; the last fallback always
                // uses getCdnURL.
                String cdnIp1 = "";
                String cdnIp2 = "";
                if (((BaseApplication) BaseApplication.getAppContext()).isChinaVersion()) {
                    cdnIp1 = DataManager.getInstance().getCdnURL_cn() + picture.getImage();
                    cdnIp2 = DataManager.getInstance().getCdnURL() + picture.getImage();
                } else {
                    cdnIp1 = DataManager.getInstance().getCdnURL() + picture.getImage();
                    cdnIp2 = DataManager.getInstance().getCdnURL_cn() + picture.getImage();
                }
                File file = getPictureCacheFile(picture.getImage());

                Utils.loadImage(BaseApplication.getAppContext(), file, defaultRes, cdnIp1, cdnIp2,
                        DataManager.getInstance().getCdnURL() + picture.getImage(), iv);
            }
    }

    public static String getNewUrl(String image) {
        if (image.startsWith("http:/") && !image.startsWith("http://")) {
            image = image.replace("http:/", "http://");
        } else if (image.startsWith("https:/") && !image.startsWith("https://")) {
            image = image.replace("https:/", "https://");
        }
        return image;
    }

    /**
     * Like the three-argument loadPicture, plus a progress view that is hidden once a result or
     * cached file is shown. The literal avatar_default marks a picture-less user and shows the
     * default right away.
     */
    public static void loadPicture(final Picture picture, final ImageView iv, final int defaultRes, final View progress) {
        if (picture.getImage().equals("avatar_default")) {
            iv.setImageResource(defaultRes);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        } else {
            if (picture.getImage().startsWith("http")) {
                final String url = getNewUrl(picture.getImage());
                final File file = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(), MD5.hexdigest(url)));
                if (file.exists()) {
                    loadImage(BaseApplication.getAppContext(), defaultRes, Uri.fromFile(file), iv);
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                } else {
                    iv.setImageResource(defaultRes);
                    Glide.with(BaseApplication.getAppContext()).load(url)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("url", url);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    OkHttpClientManager.getInstance().downloadAsyn(Constants.PRODUCT_PROXY_IMAGE_URL, file, json.toString(), iv, progress, null);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                                    // A null drawable leaves the placeholder in place but still
                                    // hides the progress view.
                                    if (glideDrawable != null) {
                                        iv.setImageDrawable(glideDrawable);
                                    }
                                    if (progress != null) {
                                        progress.setVisibility(View.GONE);
                                    }
                                    return false;
                                }
                            })
                            .error(defaultRes)
                            .placeholder(defaultRes)
                            .centerCrop()
                            .dontAnimate()
                            .fitCenter()
                            .into(iv);
                }
            } else {
                String cdnIp1 = "";
                String cdnIp2 = "";
                if (((BaseApplication) BaseApplication.getAppContext()).isChinaVersion()) {
                    cdnIp1 = DataManager.getInstance().getCdnURL_cn() + picture.getImage();
                    cdnIp2 = DataManager.getInstance().getCdnURL() + picture.getImage();
                } else {
                    cdnIp1 = DataManager.getInstance().getCdnURL() + picture.getImage();
                    cdnIp2 = DataManager.getInstance().getCdnURL_cn() + picture.getImage();
                }
                File file = getPictureCacheFile(picture.getImage());

                Utils.loadImage(BaseApplication.getAppContext(), file, defaultRes, cdnIp1, cdnIp2,
                        DataManager.getInstance().getCdnURL() + picture.getImage(), iv, progress);
            }
        }
    }
    /**
     * Accepts exactly 11 digits starting with 1; spaces, a plus sign or a country prefix make it
     * fail.
     */
    public static boolean isMobileNumber(String number) {
        Pattern p = Pattern.compile("^(1)\\d{10}$");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * Loads from file when it exists, else from url. asGif is used only when suffix ends in .gif,
     * so animated images keep animating. DiskCacheStrategy.SOURCE caches the original bytes rather
     * than a resized copy. suffix must not be null.
     */
    public static void loadImage(final Context mContext, File file, final int defaultImgId, String url, ImageView iv, String suffix) {
        if (file != null && file.exists()) {
            if (suffix.endsWith(GIF_EXTENSION)) {
                Glide.with(mContext).load(Uri.fromFile(file))
                        .asGif()
                        .placeholder(defaultImgId)
                        .error(defaultImgId)
                        .centerCrop()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .dontAnimate()
                        .into(iv);
            } else {
                Glide.with(mContext).load(Uri.fromFile(file)).placeholder(defaultImgId)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(defaultImgId)
                        .centerCrop()
                        .fitCenter()
                        .dontAnimate()
                        .into(iv);
            }
        } else {
            if (suffix.endsWith(GIF_EXTENSION)) {
                Glide.with(mContext)
                        .load(url)
                        .asGif()
                        .placeholder(defaultImgId)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(defaultImgId)
                        .centerCrop()
                        .fitCenter()
                        .dontAnimate()
                        .into(iv);
            } else {
                Glide.with(mContext)
                        .load(url)
                        .placeholder(defaultImgId)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(defaultImgId)
                        .centerCrop()
                        .fitCenter()
                        .dontAnimate()
                        .into(iv);
            }
        }
    }

    /**
     * Core of the URL fallback chain. The cache file is named by the MD5 of this url, so each URL
     * in the chain has its own file. On a hit the file is loaded. On a miss Glide loads url; on
     * error the method recurses with firstBkPath as the url and null as the next first backup.
     * Once that is empty it posts secBkPath to PRODUCT_PROXY_IMAGE_URL, saving into the file of
     * the url that just failed. If both backups are empty, the error resource stays.
     */
    public static void loadImage(final Context mContext, final int defaultImgId, String url,
                                 final String firstBkPath, final String secBkPath, final ImageView iv) {
        final File file = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(), MD5.hexdigest(url)));
        if (file.exists()) {
            loadImage(mContext, defaultImgId, Uri.fromFile(file), iv);
        } else {
            Glide.with(mContext).load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                            if (!TextUtils.isEmpty(firstBkPath)) {
                                Utils.loadImage(mContext, defaultImgId, firstBkPath, null, secBkPath, iv);
                            } else {
                                if (TextUtils.isEmpty(secBkPath)) {
                                    return false;
                                }
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("url", secBkPath);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                OkHttpClientManager.getInstance().downloadAsyn(Constants.PRODUCT_PROXY_IMAGE_URL, file, json.toString(), iv, null, null);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                            if (glideDrawable != null) {
                                iv.setImageDrawable(glideDrawable);
                            }
                            return false;
                        }
                    })
                    .error(defaultImgId)
                    .placeholder(defaultImgId)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .fitCenter()
                    .dontAnimate()
                    .into(iv);
        }
    }

    /**
     * Bitmap variant for a custom target, with the same failure chain but no local-file check. On
     * success onResourceReady returns false, so Glide delivers the bitmap to bmpTarget. The final
     * download step receives the target, the picture view and the load bar.
     */
    public static void loadImageTarget(final Context mContext, final File file, String url,
                                       final String firstBkPath, final String secBkPath,
                                       final SimpleTarget<Bitmap> bmpTarget, final View showPicView, final View loadBar) {
        Glide.with(mContext).load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<Bitmap> bitmapTarget, boolean b) {
                        if (!TextUtils.isEmpty(firstBkPath)) {
                            Utils.loadImageTarget(mContext, file, firstBkPath, null, secBkPath,
                                    bmpTarget, showPicView, loadBar);
                        } else {
                            if (TextUtils.isEmpty(secBkPath)) {
                                return false;
                            }
                            JSONObject json = new JSONObject();
                            try {
                                json.put("url", secBkPath);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            OkHttpClientManager.getInstance().downloadAsyn(Constants.PRODUCT_PROXY_IMAGE_URL,
                                    file, json.toString(), showPicView, loadBar, bmpTarget);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> bitmapTarget, boolean b, boolean b1) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(bmpTarget);
    }

    /**
     * Loads a local or content Uri, showing the placeholder until it decodes and the error
     * resource on failure.
     */
    public static void loadImage(final Context mContext, final int defaultImgId, Uri uri, final ImageView iv) {
        Glide.with(mContext).load(uri)
                .placeholder(defaultImgId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(defaultImgId)
                .centerCrop()
                .fitCenter()
                .dontAnimate()
                .into(iv);
    }

    /**
     * Plain URL load with no cache-file check and no fallback.
     */
    public static void loadImage(final Context mContext, final int defaultImgId, String url, final ImageView iv) {
        Glide.with(mContext).load(url)
                .placeholder(defaultImgId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(defaultImgId)
                .centerCrop()
                .fitCenter()
                .dontAnimate()
                .into(iv);
    }
    /**
     * Returns the length of the current year in milliseconds as text: 31,622,400,000 in a leap
     * year, 31,536,000,000 otherwise. The 1000L makes the last multiplication long, since
     * 31,622,400,000 does not fit in an int.
     */
    public static String getDate() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String format_date = sdf.format(d);
        int year = Integer.valueOf(format_date);
        // Gregorian rule: a year divisible by 400 is a leap year, and one divisible by 100 but not
        // by 400 is not.
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            return 24 * 60 * 60 * 366 * 1000L + "";
        }
        return 24 * 60 * 60 * 365 * 1000L + "";
    }

    /**
     * Returns a base path without extension under DownloadFileManager.SD_PATH. saveJpegForChat
     * appends .jpg and _s.jpg to it, so the two files share one UUID stem.
     */
    public static String createImagePathForChat(Context context) {
        String mPhotoName = BaseUtils.getUUID();
        String mPath = DownloadFileManager.SD_PATH + context.getPackageName() + "/download";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        return mPath + "/" + mPhotoName;
    }

    /**
     * Decodes an asset into a Bitmap. Returns null if the asset can't be opened or BitmapFactory
     * can't decode it, and closes the stream either way.
     */
    public static Bitmap getImageFromAssetsFile(Resources res, String fileName) {
        Bitmap image = null;
        AssetManager am = res.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return image;
    }

    /**
     * Writes two files from one bitmap, both JPEG at quality 70: the full image at stem.jpg and a
     * thumbnail from getThumPic at stem_s.jpg. Returns the full image path. The first stream is
     * flushed and closed before the variables are reused for the second. If the first write
     * throws, no thumbnail is written.
     */
    public static String saveJpegForChat(final Bitmap bitmap, Context context) {
        String mPath = Utils.createImagePathForChat(context);

        FileOutputStream opt = null;
        BufferedOutputStream bos = null;
        try {
            opt = new FileOutputStream(mPath + Utils.IMAGE_EXTENSION);
            bos = new BufferedOutputStream(opt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            bos.flush();
            bos.close();
            opt = new FileOutputStream(mPath + "_s" + Utils.IMAGE_EXTENSION);
            bos = new BufferedOutputStream(opt);
            getThumPic(bitmap).compress(Bitmap.CompressFormat.JPEG, 70, bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mPath + Utils.IMAGE_EXTENSION;
    }

    /**
     * Scales the bitmap so it covers a 264 by 465 box, using the larger of the two ratios; unlike
     * saveThumb, it also enlarges small images. For 528 by 1000 the ratios are 0.5 and 0.465, so
     * 0.5 is used and the result is 264 by 500. The source is not recycled here.
     */
    private static Bitmap getThumPic(Bitmap bit){
        int w = 264;
        int h = 465;
        Matrix mat = new Matrix();
        float scale1 = ((float) w / bit.getWidth());
        float scale2 = ((float) h / bit.getHeight());
        if (scale1 > scale2) {
            mat.postScale(scale1, scale1);
        } else {
            mat.postScale(scale2, scale2);
        }
        Bitmap bitmap = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), mat, true);
        return bitmap;
    }

    /**
     * Rotates by angle degrees without filtering and recycles the source, so callers must keep
     * only the returned bitmap.
     */
    public static Bitmap rotateBmp(Bitmap bmp, float angle) {
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        Bitmap bmpNew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
        bmp.recycle();
        return bmpNew;
    }

    /**
     * Maps the default locale to zh_CN, zh_TW or en_US. The simplified tests run first, so a Hans
     * script or the country CN gives zh_CN whatever the language. TW, HK or a Hant script give
     * zh_TW, and everything else gives en_US.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language;
        if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)
                || (locale.getCountry().equals("CN"))
                || locale.toString().contains("_#Hans")) {
            //如果是简体中文环境，返回中文字符串
            language = "zh_CN";
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.TAIWAN) || locale.toString().contains("_#Hant")
                || locale.getCountry().equals("TW") || (locale.getCountry().equals("HK"))) {
            //如果是繁体中文环境，返回繁体字符串
            language = "zh_TW";
        } else {
            language = "en_US";
        }
        return language;
    }

    /**
     * Suffix derived from getLanguage: _zh_CN, _zh_TW or _en for any other result.
     */
    public static String getLanguageFlag() {
        if (getLanguage().startsWith("zh_CN")) {
            return "_zh_CN";
        } else if (getLanguage().startsWith("zh_TW")) {
            return "_zh_TW";
        } else {
            return "_en";
        }
    }

    /**
     * Same installed-package scan as isAppAvilible, with a fixed package name.
     */
    public static boolean isWeixinAvilible(Context context) {
        final String packageName = "com.tencent.mm";
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes 07 and 12 stays 12. getResArrayList
     * uses it for two-digit resource suffixes.
     */
    public static String getNewText(int value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return value + "";
        }
    }

    /**
     * Times more than 24 hours apart count as different days. Otherwise only the day of month is
     * compared, in the device time zone, so two times 23 hours apart across midnight give false.
     */
    public static boolean isSameDayTime(long lastTime, long newTime) {
        long delta = Math.abs(lastTime - newTime);
        if (delta > (24 * 60 * 60 * 1000))
            return false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTime);
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(newTime);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        return lastDay == nowDay ;
    }

    /**
     * Colors the first occurrence of subText with normalColor through a span, and the rest of the
     * text with subColor through the TextView. When subText is absent, the whole text takes
     * subColor.
     */
    public static void setSubText(TextView tv, String text, String subText, int subColor, int normalColor) {
        int idx = text.indexOf(subText);
        if (idx >= 0) {
            SpannableString spanStr =  new SpannableString(text);
            spanStr.setSpan(new ForegroundColorSpan(normalColor), idx, idx + subText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(spanStr);
            tv.setTextColor(subColor);
        } else {
            tv.setText(text);
            tv.setTextColor(subColor);
        }
    }

    /**
     * True only when the GPS provider is enabled; network location is not considered. isGpsEnable
     * performs the same check.
     */
    public static boolean isGPSOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //以下代码判断gps是否开，可借用
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a JSON string with an info object holding appId, appVersion, deviceLang and
     * deviceType, built by String.format. The values are inserted without JSON escaping, so they
     * must not contain quotes.
     */
    public static String getUrlData(Context context) {
        String infoStr = "{\"info\": {\"appId\": \"%s\"," +
                "\"appVersion\": \"%s\"," +
                "\"deviceLang\":\"%s\"," +
                "\"deviceType\": \"android\"}}";
        infoStr = String.format(infoStr, "minni", VersionUtil.getVersionName(context), Utils.getLanguage());

        return infoStr;
    }

    /**
     * Short display of a count. Below 1000 the number is shown as is; from 1000 it is divided by
     * 1000 with one decimal and a k; from a million it is divided by a million with an m; from a
     * billion it is fixed at 999.9m. 1500 gives 1.5k and 2,345,678 gives 2.3m. DecimalFormat's
     * default half-even rounding applies to the float quotient.
     */
    public static String getNewCoinStr(int coin) {
        if (coin < 1000)
            return String.valueOf(coin);

        if (coin >= 1000000000) {
            return "999.9m";
        }
        DecimalFormat df = new DecimalFormat("0.0");
        String coinStr = "";
        if (coin >= 1000000) {
            coinStr = df.format(coin * 1.f / 1000000) + "m";
        } else {
            coinStr = df.format(coin * 1.f / 1000) + "k";
        }
        return coinStr;
    }

    /**
     * Two decimals, rounded half up after adding 0.0001. The nudge makes a value such as 2.345,
     * which a double holds slightly below its decimal form, still become 2.35 instead of 2.34.
     */
    public static String getMoneyValue(double money) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(money + 0.0001);
    }

    /**
     * Caps at 5.0, then formats one decimal rounded half up after adding 0.001: 3.25 becomes 3.3
     * and 4.94 becomes 4.9.
     */
    public static String getScoreStrValue(double score) {
        if (score > 5.0)
            return "5.0";
        DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(score + 0.001);
    }

    /**
     * A negative distance means unknown. Up to 1000 shows the onekm text, and above 160,000 shows
     * the out-of-range text. Anything in between is rounded up to whole thousands and inserted
     * into the kms template, so 2500 gives 3 and 3000 gives 3.
     */
    public static String getDistanceStr(long distance) {
        if (distance < 0) {
            return getTextFromKey("usrprfl_txt_unknowndistance");
        } else if (distance <= 1000) {
            return getTextFromKey("usrprfl_txt_onekm");
        } else if (distance > 40000 * 4) {
            return getTextFromKey("usrprfl_txt_outrange");
        } else {
            if (distance % 1000 != 0) {
                distance = distance / 1000 + 1;
            } else {
                distance /= 1000;
            }
            return String.format(getTextFromKey("usrprfl_txt_kms"), String.valueOf(distance));
        }
    }
    /**
     * Expects the layout's first three children to be the badges for getMinniBlack,
     * getCertifiedUser and a positive member level, in that order. All three are hidden first, so
     * a reused view does not keep stale badges; then each matching flag shows its badge and is
     * counted. When the nickname view reports a positive max width, it grows by 20 dp per hidden
     * badge: with one badge shown at density 2, that adds 80 pixels. Returns the number of badges
     * shown.
     */
    public static int setCertifiedUser(BasicUser basicUser, TextView userNickTv, String userNickStr, LinearLayout layout) {
        layout.getChildAt(0).setVisibility(View.GONE);
        layout.getChildAt(1).setVisibility(View.GONE);
        layout.getChildAt(2).setVisibility(View.GONE);
        int nums = 0;
        if (basicUser.getMinniBlack() == 1) {
            layout.getChildAt(0).setVisibility(View.VISIBLE);
            nums++;
        }
        if (basicUser.getCertifiedUser() == 1) {
            layout.getChildAt(1).setVisibility(View.VISIBLE);
            nums++;
        } if (basicUser.getMemberLevel() > 0){
            layout.getChildAt(2).setVisibility(View.VISIBLE);
            nums++;
        }

        if (userNickTv.getMaxWidth() > 0)
            userNickTv.setMaxWidth(userNickTv.getMaxWidth() + (3 - nums) * dip2px(userNickTv.getContext(), 20));
        userNickTv.setText(userNickStr);
        return nums;
    }

    /**
     * Returns the session type of the first chat session whose target is userId, or 0 when nothing
     * matches or there are no sessions.
     */
    public static int getFriendSessionTypeInChatSession(long userId) {
        ArrayList<ChatSessionBean> chatSessions = DataManager.getInstance().getChatSessions();
        if (chatSessions != null && !chatSessions.isEmpty()) {
            for(ChatSessionBean chatSession : chatSessions) {
                if(chatSession.getTargetUser() == userId) {
                    return chatSession.getSesseionType();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the full nickname when any session with this user has a type other than 2 and
     * getNeedLike other than 1. Otherwise, a member whose isShowNick is false gets the first
     * character followed by three dots, and everyone else gets the full nickname.
     */
    public static String getUserNick(BasicUser basicUser){
        ArrayList<ChatSessionBean> chatSessions = DataManager.getInstance().getChatSessions();
        if (chatSessions != null && !chatSessions.isEmpty()) {
            for(ChatSessionBean chatSession : chatSessions) {
                if(chatSession.getTargetUser() == basicUser.getUserId()) {
                    if (chatSession.getSesseionType() != 2 && chatSession.getNeedLike() != 1)
                        return basicUser.getNick();
                }
            }
        }
        if (!basicUser.isShowNick() && basicUser.getMemberLevel() != 0) {
            return basicUser.getNick().charAt(0) + "...";
        }
        return basicUser.getNick();
    }

    /**
     * Computes the MD5 of buffer as 32 lowercase hex characters, or returns null if the digest
     * can't be created.
     */
    public static final String getMessageDigest(byte[] buffer) {
        char hexDigits[]={ '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so the high nibble is taken by an unsigned
                // shift and a mask. For 0xAB the shift leaves 0x0FFFFFFA, the mask gives 10 and
                // the character a; the low nibble gives b.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Averages four scores for today. When isAddScore is set, gift bonuses from getGiftScore are
     * added first, with helpluck added to all four. Then each score gets getScoreValue of the
     * matching entry 1 to 4 from getBaziScore and is capped at 5.0. The result is the mean, so
     * scores of 5, 4, 3 and 2 give 3.5. When getBaziScore returns null, only the gift bonuses are
     * averaged and no cap is applied.
     */
    public static double getTodayFortune(BasicUser basicUser) {
        // An empty gender counts as male.
        boolean isMale = TextUtils.isEmpty(basicUser.getGender()) || basicUser.getGender().equals("male") ? true : false;
        BasicUser.Bazi basicBazi = basicUser.getBazi();
        BasicUser.Bazi baziToday = DataManager.getInstance().getBasicCurUser().getBaziToday();
        double[] scores = getBaziScore(isMale, basicBazi, baziToday);
        double fortuneScore = 0;
        double careerScore = 0;
        double healthScore = 0;
        double loveScore = 0;
        if (basicUser.isAddScore()) {
            HashMap<String, Double> score = basicUser.getGiftScore();
            if (score != null) {
                if (score.containsKey("fortune")) {
                    fortuneScore += score.get("fortune");
                }
                if (score.containsKey("career")) {
                    careerScore += score.get("career");
                }
                if (score.containsKey("health")) {
                    healthScore += score.get("health");
                }
                if (score.containsKey("peach")) {
                    loveScore += score.get("peach");
                }
                if (score.containsKey("helpluck")) {
                    fortuneScore += score.get("helpluck");
                    careerScore += score.get("helpluck");
                    healthScore += score.get("helpluck");
                    loveScore += score.get("helpluck");
                }
            }
        }

        // Each category is capped on its own before averaging, so on this path the mean stays at
        // or below 5.0.
        if (scores!= null) {
            fortuneScore += Utils.getScoreValue(scores[1]);
            if (fortuneScore > 5.0) {
                fortuneScore = 5.0;
            }

            careerScore += Utils.getScoreValue(scores[2]);
            if (careerScore > 5.0) {
                careerScore = 5.0;
            }

            healthScore += Utils.getScoreValue(scores[3]);
            if (healthScore > 5.0) {
                healthScore = 5.0;
            }

            loveScore += Utils.getScoreValue(scores[4]);
            if (loveScore > 5.0) {
                loveScore = 5.0;
            }
        }

        return (fortuneScore + careerScore + healthScore + loveScore) * 0.25;
    }

    /**
     * Returns null when either bazi object, or either string list, is null or empty. Otherwise it
     * passes the chosen entries of the user's list and today's list to BaziLib.scoresResult in the
     * fixed order shown. Both lists must hold at least 20 entries, since index 19 is read.
     */
    public static double[] getBaziScore(boolean isMale, BasicUser.Bazi basicBazi, BasicUser.Bazi baziToday){
        if (basicBazi == null || baziToday == null)
            return null;
        ArrayList<String> todayBaZi = null;
        ArrayList<String> baZi = null;
        double[] scores = null;

        baZi = basicBazi.getStringResult();
        todayBaZi = baziToday.getStringResult();
        if (baZi != null && !baZi.isEmpty() && todayBaZi != null && !todayBaZi.isEmpty()) {
            scores = BaziLib.scoresResult(isMale, baZi.get(18), baZi.get(16), baZi.get(6), baZi.get(14), baZi.get(12),
                    todayBaZi.get(18), todayBaZi.get(16), todayBaZi.get(6), todayBaZi.get(14),
                    baZi.get(11), baZi.get(19), baZi.get(9), baZi.get(17), baZi.get(7), baZi.get(15), baZi.get(5), baZi.get(13),
                    todayBaZi.get(11), todayBaZi.get(19), todayBaZi.get(9), todayBaZi.get(17),todayBaZi.get(7),
                    todayBaZi.get(15), todayBaZi.get(5), todayBaZi.get(13));
        }
        return scores;
    }

    /**
     * Same argument order as the list overload, with today's values taken from an array. A null or
     * empty user list gives null.
     */
    public static double[] getBaziScore(boolean isMale, BasicUser.Bazi basicBazi, String[] todayBaZi){
        if (basicBazi == null || todayBaZi == null)
            return null;
        ArrayList<String> baZi = null;
        double[] scores = null;

        baZi = basicBazi.getStringResult();
        if (baZi != null && !baZi.isEmpty()) {
            scores = BaziLib.scoresResult(isMale, baZi.get(18), baZi.get(16), baZi.get(6), baZi.get(14), baZi.get(12),
                    todayBaZi[18], todayBaZi[16], todayBaZi[6], todayBaZi[14],
                    baZi.get(11), baZi.get(19), baZi.get(9), baZi.get(17), baZi.get(7), baZi.get(15), baZi.get(5), baZi.get(13),
                    todayBaZi[11], todayBaZi[19], todayBaZi[9], todayBaZi[17],todayBaZi[7],
                    todayBaZi[15], todayBaZi[5], todayBaZi[13]);
        }
        return scores;
    }

    /**
     * Returns the averaged score rather than the raw array. Each of entries 1 to 4 is mapped by
     * getScoreValue, capped at 5.0 and averaged. Null input gives 0, and so does a null result
     * from BaziLib.
     */
    public static double getBaziScore(boolean isMale, String[] baZi, String[] todayBaZi){
        if (baZi == null || todayBaZi == null)
            return 0;

        double fortuneScore = 0;
        double careerScore = 0;
        double healthScore = 0;
        double loveScore = 0;
        double[] scores = BaziLib.scoresResult(isMale, baZi[18], baZi[16], baZi[6], baZi[14], baZi[12],
                todayBaZi[18], todayBaZi[16], todayBaZi[6], todayBaZi[14],
                baZi[11], baZi[19], baZi[9], baZi[17], baZi[7], baZi[15], baZi[5], baZi[13],
                todayBaZi[11], todayBaZi[19], todayBaZi[9], todayBaZi[17],todayBaZi[7],
                todayBaZi[15], todayBaZi[5], todayBaZi[13]);

        if (scores!= null) {
            fortuneScore += Utils.getScoreValue(scores[1]);
            if (fortuneScore > 5.0) {
                fortuneScore = 5.0;
            }

            careerScore += Utils.getScoreValue(scores[2]);
            if (careerScore > 5.0) {
                careerScore = 5.0;
            }

            healthScore += Utils.getScoreValue(scores[3]);
            if (healthScore > 5.0) {
                healthScore = 5.0;
            }

            loveScore += Utils.getScoreValue(scores[4]);
            if (loveScore > 5.0) {
                loveScore = 5.0;
            }
        }

        return (fortuneScore + careerScore + healthScore + loveScore) * 0.25;
    }
    /**
     * Builds days plus one score arrays, oldest first. Entry i is for the moment days minus i days
     * before now, so the last entry is for the current time. The date text holds year, month, day,
     * hour and minute with no zero padding. In each array, entries 1 to 4 are replaced by their
     * getScoreValue mapping and entry 0 by their mean.
     */
    public static ArrayList<double[]> getBaziScores(boolean isMale, String birthDate, int days) {
        String[] baZi = BaziLib.getBazi(birthDate);
        ArrayList<double[]> scores = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();

        for(int i = 0; i <= days; i++) {
            // The 1000L makes the millisecond product a long, so spans of many days stay correct.
            calendar.setTimeInMillis(now - (days - i) * 24 * 3600 * 1000L);
            String birthDateCur = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                                    + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
            String[] toDayBaZi = BaziLib.getBazi(birthDateCur);
            double[] score =  BaziLib.scoresResult
                                (isMale,baZi[18], baZi[16], baZi[6], baZi[14], baZi[12],
                                            toDayBaZi[18], toDayBaZi[16], toDayBaZi[6], toDayBaZi[14],
                                            baZi[11], baZi[19], baZi[9], baZi[17], baZi[7], baZi[15], baZi[5], baZi[13],
                                            toDayBaZi[11], toDayBaZi[19], toDayBaZi[9], toDayBaZi[17],toDayBaZi[7],
                                            toDayBaZi[15], toDayBaZi[5], toDayBaZi[13]);
            score[1] = Utils.getScoreValue(score[1]);
            score[2] = Utils.getScoreValue(score[2]);
            score[3] = Utils.getScoreValue(score[3]);
            score[4] = Utils.getScoreValue(score[4]);
            score[0] = (score[1] + score[2] + score[3] + score[4]) * 0.25;
            scores.add(score);
        }
        return scores;
    }

    /**
     * Vibrates for time milliseconds; virateCancel stops it early.
     */
    public static void vibrate(Activity activity, long time) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        //VIBRATE - 手机震动权限
        vibrator.vibrate(time);
    }

    public static void virateCancel(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * Plays the default notification sound once. stopRing runs first so any earlier player is
     * released. The stream type is set before prepare, because MediaPlayer only honors it when set
     * before preparation. Any failure is printed and not rethrown.
     */
    public static void playRing(Activity activity) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            stopRing();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(activity, notification);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the one static player is tracked. It is stopped if playing and always released, and
     * the reference is always dropped.
     */
    public static void stopRing(){

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }


    /**
     * Schedules one exact alarm for the daily reminder. time is seconds after midnight: 37,800
     * gives 10:30:00, while an empty value keeps 10:00:00. If that moment has already passed
     * today, whole days are added until it lies in the future. The broadcast goes to AlarmReceiver
     * with a fixed action and request code 0, so a new call replaces the alarm set by an earlier
     * one.
     */
    public static void dailyFortuneNotification(Context context, String time) {
        int hour = 10, miniute = 0 , second = 0;//默认是10点
        //设置提醒时间,3600S 为 1小时
        if (!TextUtils.isEmpty(time)) {
            try {
                // parseInt throws on non-numeric text; the empty catch keeps the 10:00 default.
                int interval = Integer.parseInt(time);
                hour = interval / 3600;
                miniute = interval % 3600 / 60;
                second = interval % 3600 % 60;
            } catch (Exception e) {

            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, miniute);
        calendar.set(Calendar.SECOND, second);

        long timeStamp = calendar.getTimeInMillis();
        while(timeStamp < System.currentTimeMillis()) {
            timeStamp += 24 * 3600 * 1000;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("android.alarm.minni.action");
        PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set may be delivered inexactly, so setExact is used there to fire at the
        // chosen second.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeStamp, sender);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeStamp, sender);
        }
    }

    /**
     * Builds the Intent with the same component, action and request code as
     * dailyFortuneNotification so PendingIntent matching finds the scheduled alarm.
     */
    public static void cancelFortuneNotification(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("android.alarm.minni.action");
        PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Handles a raw push payload. It first re-arms the daily reminder if the user has it on. It
     * then drops empty payloads, and any that arrive while hadSetPushToken is false.
     * Broadcast-style types skip the user check. Other types need a logged-in user and,
     * public-account messages aside, a payload addressed to that user. Missing friend messages are
     * fetched on a background thread, and the badge is updated. The payload is shown in the app
     * when it is running, or as a system notification otherwise.
     */
    public static void processCustomMessage(Context context, String message) {
        BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
        if (basicUser != null && basicUser.isTodayFortuneNotification()){
            Utils.dailyFortuneNotification(context, Utils.getTextFromKey("pblc_txt_todayfortuneremindtime"));
        }
        Log.e("aaaaaa", "message: " + message);
        if (TextUtils.isEmpty(message) || Preferences.getInstacne().getBoolByKey("hadSetPushToken") == false) {
            return;
        }
        // Gson throws on malformed JSON, and that exception reaches the caller.
        PushMessageBean pushMessageBean = new Gson().fromJson(message ,PushMessageBean.class);
        if ( pushMessageBean == null) {
            return;
        }
        // getType is a numeric string. Integer.parseInt throws on anything else, and a null from
        // PushType.valueOf drops unknown numbers.
        Constants.PushType pushType = Constants.PushType.valueOf(Integer.parseInt(pushMessageBean.getType()));
        if (pushType == null) {
            return;
        }
        //通知相关消息不用判断userId是否相同(系统消息，打开app官网)。
        if (pushType == Constants.PushType.TYPE_SYSTEM_MESSAGE
                || pushType == Constants.PushType.TYPE_OPEN_A_WEBSITE
                || pushType == Constants.PushType.TYPE_OPEN_APP_STORE
                || pushType == Constants.PushType.TYPE_OPEN_HOMEPAGE) {
            handlePushMessageByType(context, pushMessageBean);
        } else {
            if (basicUser == null) {
                return;
            }
            // tuid is compared as text, so the user id is turned into a string first.
            String userId = String.valueOf(basicUser.getUserId());

            if (pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE
                    || (pushMessageBean.getTuid() != null && pushMessageBean.getTuid().equals(userId))) {
                // 离线消息 拉取。
                if (pushType == Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE) {
                    // Fetches only when the message id is not stored yet and a network is up. The
                    // HTTP fetch runs on a new thread, off the calling thread.
                    if (IMsg.isMessageExist(pushMessageBean.getMsgid()) == false && (ConnectedUtil.isConnected(context))) {
                        IChat.getInstance().connectServer(MemberShipManager.getInstance().getToken(), basicUser.getUserId());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().httpGetUnReceiverMessage(basicUser.getUserId());
                            }
                        }).start();
                    }
                } else if (pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE) {
                    if (((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().getPublicNoMessageLoop(basicUser.getUserId())) {
                        ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().httpGetPublicNoMessage(basicUser.getUserId());
                    }
                }
                // 小红点。
                if (pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE || pushType == Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE) {
                    int messageCount = IMsg.getUnReadMsgFriendNum(basicUser.getUserId());
                    // A zero unread count still shows 1, so the push always leaves a visible
                    // badge.
                    BadgeUtil.setBadgeCount(context, messageCount == 0 ? 1 : messageCount);
                }
                // When the app is in the foreground, the current fragment's activity shows an
                // in-app notice, except for typing events. Without a current fragment nothing is
                // shown.
                if (Preferences.getInstacne().isRunning()) {
                    BaseFragment curFragment = BaseApplication.getCurFragment();

                    if (curFragment == null )
                        return;

                    if (pushType != Constants.PushType.TYPE_FRIEND_IS_TYPING) {
                        ((BaseActivity) curFragment.getActivity()).showNotificationByGCM(pushMessageBean);
                    }
                } else {
                    handlePushMessageByType(context, pushMessageBean);
                }
            }
        }
    }

    /**
     * Re-parses the type and stops on a parse failure or a negative value; otherwise it shows a
     * system notification with the default title.
     */
    private static void handlePushMessageByType(Context context, PushMessageBean bean) {
        int type = -1;
        try {
            type = Integer.parseInt(bean.getType());
        } catch (Exception e) {
            Log.e("PushMessage", "Push message type error: " + e.toString());
            return;
        }

        if (type < 0) {
            return;
        }

        Utils.showNotification(context, bean, null);
    }

    /**
     * Does nothing while the app reports it is running. Friend and public-account messages get one
     * notification per sender: the id is getCuid parsed as an int, and a per-sender count in
     * Preferences adds (n) to the text, so a second message reads body(2). Other types take the
     * next mNotificationID and open a website page, the home or splash screen, or the store page.
     * The small icon is looked up by name at runtime.
     */
    public static void showNotification(Context context , PushMessageBean bean, String title) {

        if (Preferences.getInstacne().isRunning()) {
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(TextUtils.isEmpty(title)?context
                        .getString(com.minetia.minni.core.R.string.app_name) : title);

        int mID;
        Constants.PushType pushType = Constants.PushType.valueOf(Integer.parseInt(bean.getType()));
        if (pushType == Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE || pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE) {

            // The stored count is the number of earlier notifications from this sender. It is
            // written back plus one before the notification is built, so a first message reads 0
            // and shows the plain body.
            int messageCount = Preferences.getInstacne().getValues(bean.getCuid(), 0);
            if (messageCount > 0) {
                mBuilder.setContentText(bean.getBody() + "(" + (messageCount + 1) + ")");
            } else {
                mBuilder.setContentText(bean.getBody());
            }

            Preferences.getInstacne().setValues(bean.getCuid(), (messageCount + 1));

            mID = Integer.parseInt(bean.getCuid());
// Click event Intent
            Intent resultIntent = new Intent(context, NotificationBroadcastReceiver.class);
            resultIntent.setAction("notification_clicked");
            resultIntent.putExtra("PushMessageBean", bean);
            // Click and delete intents share a request code but use different actions, so both
            // PendingIntents exist side by side. FLAG_UPDATE_CURRENT refreshes the extras with the
            // latest bean, and FLAG_ONE_SHOT lets each fire once.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, mID, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

// Dismiss event Intent
            Intent swipeIntent = new Intent(context, NotificationBroadcastReceiver.class);
            swipeIntent.setAction("notification_cancelled");
            swipeIntent.putExtra("PushMessageBean", bean);
            PendingIntent swipePendingIntent = PendingIntent.getBroadcast(context, mID, swipeIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent).setDeleteIntent(swipePendingIntent);

        } else if (pushType == Constants.PushType.TYPE_OPEN_A_WEBSITE) {


            mBuilder.setContentText(bean.getBody());

            mNotificationID++;
            mID = mNotificationID;
            Intent mIntent = new Intent(context, EmptyTwoActivity.class);
            Bundle bundle = new Bundle();
            // html_type 3 and the website extra match what setChatMsgUrlSpannable passes when it
            // opens WebsiteFragment. EmptyTwoActivity is told which fragment to host by class
            // name.
            bundle.putInt("html_type", 3);
            bundle.putString("website", bean.getOid());
            mIntent.putExtras(bundle);
            mIntent.putExtra("FRAGMENT_NAME", WebsiteFragment.class.getName());
            mBuilder.setContentIntent(PendingIntent.getActivity(context, mNotificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        }  else if (pushType == Constants.PushType.TYPE_SYSTEM_MESSAGE || pushType == Constants.PushType.TYPE_OPEN_HOMEPAGE) {

            mBuilder.setContentText(bean.getBody());

            mNotificationID++;
            mID = mNotificationID;

            Intent mIntent = new Intent();
            // Opens the splash screen when no user is loaded and the home screen otherwise. The
            // class names are plain strings, so renaming those activities means updating them here
            // too.
            mIntent.setComponent(new ComponentName(context.getPackageName(), DataManager.getInstance().getBasicCurUser() == null ? "com.minetia.minni.activity.SplashActivity" : "com.minetia.minni.activity.HomeActivity"));
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, mNotificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (pushType ==  Constants.PushType.TYPE_OPEN_APP_STORE) {

            mBuilder.setContentText(bean.getBody());

            mNotificationID++;
            mID = mNotificationID;

            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            if (TextUtils.isEmpty(bean.getOid()) == false) {
                // Store link for oid when present, else for this app's own package.
                mIntent.setData(Uri.parse("market://details?id=" + bean.getOid()));
            } else {
                mIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
            mBuilder.setContentIntent(PendingIntent.getActivity(context, mNotificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            mBuilder.setContentText(bean.getBody());
            mNotificationID++;
            mID = mNotificationID;

            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName(context.getPackageName(), DataManager.getInstance().getBasicCurUser() == null ? "com.minetia.minni.activity.SplashActivity" : "com.minetia.minni.activity.HomeActivity"));
            mIntent.putExtra("key_come_from_splash", true);
            mIntent.putExtra("PushMessageBean", bean);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, mNotificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // getIdentifier returns 0 when no mipmap has that name. From API 21 the same icon is also
        // decoded as the large icon, and the accent color is set to white.
        int smallIconId = context.getResources().getIdentifier("minni_icon", "mipmap", context.getPackageName());
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setSmallIcon(smallIconId);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIconId);
            mBuilder.setLargeIcon(largeIcon).setColor(Color.WHITE);
        } else {
            mBuilder.setSmallIcon(smallIconId);
        }
        mNotificationManager.notify(mID, mBuilder.build());
    }

    /**
     * Picks a description for score from a JSON array of objects, each with a range text like
     * low-high and a description. Scores and bounds are turned into tenths after adding 0.05, so
     * 3.4 becomes 34 and a range of 3.0 to 3.9 covers 30 to 39 inclusive. The first matching entry
     * wins. When value is empty, malformed or has no match, the same search runs on the text for
     * key plus noemoji. If that also finds nothing, an empty string is returned.
     */
    public static String getFortuneNotificationText(String key, String value, double score) {
        // Adding 0.05 before truncating keeps a double such as 3.4, held as about 3.3999, from
        // truncating to 33.
        int scoreVal = (int) ((score + 0.05) * 10);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                int size = jsonArray.length();
                for(int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Only JSONException is caught; a range without a hyphen, or one holding a
                    // non-number, raises a runtime exception to the caller.
                    double val1 = Double.parseDouble(jsonObject.getString("range").split("-")[0]);
                    double val2 = Double.parseDouble(jsonObject.getString("range").split("-")[1]);
                    int minVal = (int) ((val1 + 0.05) * 10);
                    int maxVal = (int) ((val2 + 0.05) * 10);
                    if (scoreVal >= minVal && scoreVal <= maxVal) {
                        return jsonObject.getString("description");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // check default translation
        value = Utils.getTextFromKey(key + "noemoji");
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                int size = jsonArray.length();
                for(int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    double val1 = Double.parseDouble(jsonObject.getString("range").split("-")[0]);
                    double val2 = Double.parseDouble(jsonObject.getString("range").split("-")[1]);
                    int minVal = (int) ((val1 + 0.05) * 10);
                    int maxVal = (int) ((val2 + 0.05) * 10);
                    if (scoreVal >= minVal && scoreVal <= maxVal) {
                        return jsonObject.getString("description");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Spells each decimal digit of the absolute value by looking up its text key and concatenating
     * the texts, with no place words. 205 gives the texts for the keys of 2, 0 and 5, in that
     * order.
     */
    public static String timeNumberToChinese(int time) {
        String key = "";
        String timeCN = "";
        String timeT = "";
        if (time < 0) {
            time = 0 - time;
        }

        timeT = time + "";
        for (int i = 0; i < timeT.length(); i++) {
            char c = timeT.charAt(i);
            switch (c) {
                case '0':
                    key = "pblc_txt_ling";
                    break;
                case '1':
                    key = "pblc_txt_yi";
                    break;
                case '2':
                    key = "pblc_txt_er";
                    break;
                case '3':
                    key = "pblc_txt_san";
                    break;
                case '4':
                    key = "pblc_txt_si";
                    break;
                case '5':
                    key = "pblc_txt_wu";
                    break;
                case '6':
                    key = "pblc_txt_liu";
                    break;
                case '7':
                    key = "pblc_txt_qi";
                    break;
                case '8':
                    key = "pblc_txt_ba";
                    break;
                case '9':
                    key = "pblc_txt_jiu";
                    break;
                default:
                    break;
            }
            timeCN += Utils.getTextFromKey(key);
        }

        return timeCN;
    }

    /**
     * Reads numbers with a tens word. Below 10 it gives the single digit. Otherwise it gives the
     * tens digit only when that digit is above 1, then the pblc_txt_shi text, then the units digit
     * unless it is 0. So 10 gives the shi text alone, 15 gives shi then the key for 5, and 23
     * gives the key for 2, shi, then the key for 3.
     */
    public static String timeNumberToChinese2(int time) {
        String timeCN = "";
        if (time < 0) {
            time = 0 - time;
        }

        int shiValue = time / 10;
        if (time < 10) {
            timeCN = timeNumberToChinese(time);
        } else {
            timeCN = ( shiValue > 1 ? timeNumberToChinese(shiValue) : "");
            timeCN += getTextFromKey("pblc_txt_shi");
            timeCN += ( (time % 10) == 0 ? "" : timeNumberToChinese(time % 10));
        }
        return timeCN;
    }

    public static void setChatMsgUrlSpannable(final Context context, int linkTextColor, SpannableString spannableString, String keyStr, int startIndex) {
        final String url = Utils.findStr(REGEX_URL, keyStr);

        if (TextUtils.isEmpty(url) == false){
            final int start = keyStr.indexOf(url) + startIndex;
            //设置下划线文字
            spannableString.setSpan(new UnderlineSpan(), start, start + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置文字的单击事件
            spannableString.setSpan(new ClickableSpan()  {
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("html_type", 3);
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
                        bundle.putString("website", "http://" + url);
                    } else {
                        bundle.putString("website", url);
                    }
                    ((BaseActivity) context).gotoPager(WebsiteFragment.class, bundle);
                }
            }, start, start + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置文字的前景色
            spannableString.setSpan(new ForegroundColorSpan(linkTextColor), start, start + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Pattern.quote stops the URL's dots and other symbols from acting as regex syntax.
            // split drops trailing empty parts, so when keyStr is exactly the URL the array is
            // empty and nothing remains to scan.
            String[] str = keyStr.split(Pattern.quote(url));
            if (str.length == 0) {
                return;
            }
            setChatMsgPhoneSpannable(context, linkTextColor, spannableString, str[0], startIndex);
            if (str.length > 1) {
                setChatMsgUrlSpannable(context, linkTextColor, spannableString, str[1], start + url.length());
            }
        } else {
            setChatMsgPhoneSpannable(context, linkTextColor, spannableString, keyStr, startIndex);
        }
    }

    /**
     * Entry point for linking a chat message: emails first, then URLs, then phone numbers, because
     * each matcher hands the text before its match to the next stage down. When spannableString is
     * null, a new one over keyStr is created and the spans are set on it. An email click opens a
     * send-to intent with an empty subject and body; failures, such as having no mail app, are
     * swallowed.
     */
    public static void setChatMsgSpannable(final Context context, int linkTextColor, SpannableString spannableString, String keyStr, int startIndex) {
        if (spannableString == null) {
            spannableString = new SpannableString(keyStr);
        }
        final String email = Utils.findStr(REGEX_EMAIL, keyStr);
        if (TextUtils.isEmpty(email) == false){

            if (TextUtils.isEmpty(email) == false){
                final int start = keyStr.indexOf(email) + startIndex;
                //设置下划线文字
                spannableString.setSpan(new UnderlineSpan(), start, start + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置文字的单击事件
                spannableString.setSpan(new ClickableSpan()  {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Intent data=new Intent(Intent.ACTION_SENDTO); // 选择邮件数据
                            data.setData(Uri.parse("mailto:" + email));
                            //邮件标题
                            data.putExtra(Intent.EXTRA_SUBJECT, "");
                            //邮件内容
                            data.putExtra(Intent.EXTRA_TEXT, "");
                            context.startActivity(data);
                        } catch (Exception e) {

                        }
                    }
                }, start, start + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                //设置文字的前景色
                spannableString.setSpan(new ForegroundColorSpan(linkTextColor), start, start + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                String[] str = keyStr.split(Pattern.quote(email));
                if (str.length == 0) {
                    return;
                }
                setChatMsgUrlSpannable(context, linkTextColor, spannableString, str[0], startIndex);
                if (str.length > 1) {
                    setChatMsgSpannable(context, linkTextColor, spannableString, str[1], start + email.length());
                }
            }

        } else {
            setChatMsgUrlSpannable(context, linkTextColor, spannableString, keyStr, startIndex);
        }
    }

    /**
     * Last stage of the chain: links the first phone-like match and continues with the text after
     * it. Text before the match is not searched again, since emails and URLs were handled by the
     * earlier stages. A click opens the dialer with the number filled in and does not place a
     * call; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void setChatMsgPhoneSpannable(final Context context, int linkTextColor, SpannableString spannableString, String keyStr, int startIndex){
        final String phone = Utils.findStr(REGEX_PHONE, keyStr);
        if (TextUtils.isEmpty(phone) == false){
            if (TextUtils.isEmpty(phone) == false){
                final int start = keyStr.indexOf(phone) + startIndex;
                //设置下划线文字
                spannableString.setSpan(new UnderlineSpan(), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置文字的单击事件
                spannableString.setSpan(new ClickableSpan()  {
                    @Override
                    public void onClick(View widget) {
                        Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置文字的前景色
                spannableString.setSpan(new ForegroundColorSpan(linkTextColor), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                String[] str = keyStr.split(phone);
                if (str.length == 0) {
                    return;
                }
                if (str.length > 1) {
                    setChatMsgPhoneSpannable(context, linkTextColor, spannableString, str[1], start + phone.length());
                }
            }
        }
    }

    /**
     * Compiles regEx on each call and returns the first match anywhere in input, or an empty
     * string when there is none; callers test the result with TextUtils.isEmpty.
     */
    public static String findStr(String regEx, String input) {
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(input);
        if(m.find()) {
            return m.group();
        }
        return "";//INPUT没有匹配到，返回空字符串
    }

    /**
     * Age in whole years at server time. The year difference is taken first. If it is not zero,
     * the current moment is moved into the birth year; if it then falls at or before the birth
     * moment, the birthday hasn't come yet and one is subtracted. Someone born in June and checked
     * in March 24 years later gets 24, then 23, because March of the birth year comes before June.
     * birthDate uses strToDate's yyyy-MM-dd HH:mm pattern.
     */
    public static int getCurrentAge(String birthDate) {
        Date dateBirth = strToDate(birthDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateBirth);
        int birthYear = calendar.get(Calendar.YEAR);
        long birthDateMills = calendar.getTimeInMillis();
        calendar.setTimeInMillis(Utils.getCurrentServerTime());
        int currentYear = calendar.get(Calendar.YEAR);
        int age = currentYear - birthYear;
        if (age == 0)
            return 0;
        calendar.set(Calendar.YEAR, birthYear);
        if (calendar.getTimeInMillis() <= birthDateMills)
            age = age - 1;
        return age;
    }

    /**
     * A null or empty name passes; otherwise the anchored pattern must match the whole name.
     */
    public static boolean isUserNameCorrect(String name) {
        if (TextUtils.isEmpty(name))
            return true;

        Pattern pattern = Pattern.compile(REGEX_USER_NAME);

        Matcher matcher = pattern.matcher(name);
        return matcher.find();
    }

    /**
     * Widens each UTF-16 char to its int code. intArrayToString reverses this by casting back,
     * which keeps only the low 16 bits.
     */
    private static int[] strintToIntArray(String str) {
        char[] strCharArray = str.toCharArray();
        int[] strIntArray = new int[strCharArray.length];
        for (int i = 0; i < strCharArray.length; i++) {
            strIntArray[i] = strCharArray[i];
        }
        return strIntArray;
    }

    private static String intArrayToString(int[] strIntArray) {
        char[] strCharArray = new char[strIntArray.length];
        for (int i = 0; i < strIntArray.length; i++) {
            strCharArray[i] = ((char)strIntArray[i]);
        }

        return new String(strCharArray);
    }

    /**
     * Weighted checksum: the sum of each code times its one-based position, reduced to 1..9 so it
     * fits in one decimal digit. For ab: 97 + 98 × 2 = 293, 293 mod 9 = 5, so the result is 6.
     */
    private static int getVerifyNumber(String targetStr) {
        int[] asciiStrArray = strintToIntArray(targetStr);
        int sum = 0;
        for (int i = 0; i < asciiStrArray.length; i++) {
            sum = sum + asciiStrArray[i]*(i + 1);
        }
        return sum % 9 + 1;
    }

    /**
     * Returns the source's check digit followed by every character shifted down by the key's check
     * number. Both inputs need at least two characters, or null is returned. With source ab and
     * key ab, both checks are 6, so the output is 6 followed by the characters with codes 91 and
     * 92. A code below the shift goes negative, and the char cast wraps it modulo 65536; decoding
     * wraps it back the same way.
     */
    public static String createEncodeStringForSourceString(String sourceStr,String key) {
        if (sourceStr == null || sourceStr.length() <= 1 || key == null || key.length() <= 1)
            return null;

        int sourceStrVerify = getVerifyNumber(sourceStr);
        int keyVerify = getVerifyNumber(key);
        int[] strIntArray = Utils.strintToIntArray(sourceStr);
        int[] newStrAsciiArray = new int[strIntArray.length];
        for (int i = 0; i < strIntArray.length; i++) {
            newStrAsciiArray[i] = strIntArray[i] - keyVerify;
        }

        return sourceStrVerify + intArrayToString(newStrAsciiArray);
    }

    /**
     * Reverses createEncodeStringForSourceString. It reads the first character as the check digit,
     * shifts the rest up by the key's check number, and returns the result only if that result's
     * own check digit matches; otherwise it returns null. A first character that isn't a digit
     * makes parseInt throw.
     */
    public static String getSourceStringFromEncodeString(String encodeStr, String key) {
        if (encodeStr == null || encodeStr.length() <= 1 || key == null || key.length() <= 1)
            return null;

        int verifyNumber = Integer.parseInt(encodeStr.substring(0, 1));
        int keyVerify = Utils.getVerifyNumber(key);

        int[] strIntArray = strintToIntArray(encodeStr.substring(1));
        int[] newStrAsciiArray = new int[strIntArray.length];
        for (int i = 0; i < strIntArray.length; i++) {
            newStrAsciiArray[i] = strIntArray[i] + keyVerify;
        }

        String newStr = intArrayToString(newStrAsciiArray);

        int newStrVerify = getVerifyNumber(newStr);
        if (newStrVerify != verifyNumber) {
            return null;
        }

        return newStr;
    }

    /**
     * Turns a dotted versionName into an int by keeping the first part and appending each later
     * part after a 0, so 1.2.3 becomes 10203. Any failure, such as a missing package or a
     * non-numeric part, returns the initial value instead.
     */
    public static int getVerName(Context context) {
        int verName = 10202;
        try {
            String verNameStr = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionName;
            String[] verNameStrArray = verNameStr.split("\\.");
            String newVerNameStr = "" + verNameStrArray[0];
            for (int i = 1; i < verNameStrArray.length; i++) {
                newVerNameStr += ("0" + verNameStrArray[i]);
            }
            verName = Integer.parseInt(newVerNameStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  verName ;
    }

    /**
     * UUID-named .mp4 path in the download directory; unlike createAlbumVideoPath, it stages no
     * MediaStore row.
     */
    public static String createVideoPath(Context context) {
        String mPhotoName = UUID.randomUUID().toString() + VIDEO_EXTENSION;
        String mPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/download";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        return mPath + "/" + mPhotoName;
    }

    /**
     * Deletes path if it names an existing file. Null or empty input, and a failed delete, are
     * ignored.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Image counterpart of createAlbumVideoPath: a UUID-named .jpg path in DCIM/Camera plus a
     * staged MediaStore row in mContentValues, replacing any row still pending. savePhotoToAlbum
     * consumes it.
     */
    public static String createAlbumtImagePath(Context context) {
        String id = UUID.randomUUID().toString();
        String mPhotoName = id + IMAGE_EXTENSION;
        String mPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera";
        File mFile = new File(mPath);
        if (!mFile.exists() || !mFile.isDirectory())
            mFile.mkdirs();
        String fullPath = mPath + "/" + mPhotoName;
        final ContentValues mediaValues = new ContentValues(7);
        mediaValues.put(MediaStore.Images.Media.TITLE, id);
        mediaValues.put(MediaStore.Images.Media.DISPLAY_NAME, mPhotoName);
        mediaValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        mediaValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mediaValues.put(MediaStore.Images.Media.DATA, fullPath);
        mContentValues = mediaValues;
        return fullPath;
    }

    /**
     * Saves the bitmap as JPEG at quality 50 to the album path, then inserts the staged row into
     * the external images table so the photo appears in the media store, and clears the row. The
     * insert runs even when the write failed.
     */
    public static String savePhotoToAlbum(Bitmap bitmap, Context context){
        String mPath = createAlbumtImagePath(context);

        FileOutputStream opt = null;
        BufferedOutputStream bos = null;
        try {
            opt = new FileOutputStream(mPath);
            bos = new BufferedOutputStream(opt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);
        mContentValues = null;
        return mPath;
    }

    /**
     * Reads the platform's status_bar_height dimension by name; returns 0 when the resource is not
     * found.
     */
    public static int getStatusBarHeight(Context mContext) {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves a drawable id by name in the app's package; getIdentifier returns 0 for unknown
     * names.
     */
    public static int getDrawableIdByName(String name) {
        return BaseApplication.getAppContext().getResources().
                getIdentifier(name, "drawable",
                        BaseApplication.getAppContext().getApplicationInfo().packageName);
    }


    /**
     * Collects ids for key01 through key80 in order, always 80 entries; missing drawables appear
     * as 0.
     */
    public static ArrayList<Integer> getResArrayList(String key) {
        ArrayList<Integer> resArrayList = new ArrayList<>();
        for(int i = 1; i <= 80; i++) {
            resArrayList.add(getDrawableIdByName(key + getNewText(i)));
        }
        return resArrayList;
    }

    /**
     * Same GPS provider check as isGPSOPen.
     */
    public static boolean isGpsEnable(Context mContext){
        LocationManager locationManager = getLocationManager(mContext);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static LocationManager getLocationManager(Context mContext) {
        return (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    // 得出分值
    public static double getMatchScoreValue(double value) {

        // Rounds value to an int by adding 0.51 and truncating toward zero, so negative inputs
        // give 0. It then maps the int through a fixed table. Below 1 gives 0. From 1 to 11 the
        // score rises by 5, from 10 to 60. From 12 to 80 it rises by 0.5, from 60.5 to 94.5. From
        // 81 to 96 it rises by 0.5 every two steps, from 95 to 98.5. 97 gives 99, 98 gives 99.5,
        // and 99 or more gives 100. For 12.3, 12.81 truncates to 12, which yields 60.5.
        double score = 0;
        int valueRound = (int)(value + 0.51);

        if(valueRound < 1) {
            score = 0;
        } else if(valueRound < 2) {
            score = 10;
        } else if(valueRound < 3) {
            score = 15;
        } else if(valueRound < 4) {
            score = 20;
        } else if(valueRound < 5) {
            score = 25;
        } else if(valueRound < 6) {
            score = 30;
        } else if(valueRound < 7) {
            score = 35;
        } else if(valueRound < 8) {
            score = 40;
        } else if(valueRound < 9) {
            score = 45;
        } else if(valueRound < 10) {
            score = 50;
        } else if(valueRound < 11) {
            score = 55;
        } else if(valueRound < 12) {
            score = 60;
        } else if(valueRound < 13) {
            score = 60.5;
        } else if(valueRound < 14) {
            score = 61;
        } else if(valueRound < 15) {
            score = 61.5;
        } else if(valueRound < 16) {
            score = 62;
        } else if(valueRound < 17) {
            score = 62.5;
        } else if(valueRound < 18) {
            score = 63;
        } else if(valueRound < 19) {
            score = 63.5;
        } else if(valueRound < 20) {
            score = 64;
        } else if(valueRound < 21) {
            score = 64.5;
        } else if(valueRound < 22) {
            score = 65;
        } else if(valueRound < 23) {
            score = 65.5;
        } else if(valueRound < 24) {
            score = 66;
        } else if(valueRound < 25) {
            score = 66.5;
        } else if(valueRound < 26) {
            score = 67;
        } else if(valueRound < 27) {
            score = 67.5;
        } else if(valueRound < 28) {
            score = 68;
        } else if(valueRound < 29) {
            score = 68.5;
        } else if(valueRound < 30) {
            score = 69;
        } else if(valueRound < 31) {
            score = 69.5;
        } else if(valueRound < 32) {
            score = 70;
        } else if(valueRound < 33) {
            score = 70.5;
        } else if(valueRound < 34) {
            score = 71;
        } else if(valueRound < 35) {
            score = 71.5;
        } else if(valueRound < 36) {
            score = 72;
        } else if(valueRound < 37) {
            score = 72.5;
        } else if(valueRound < 38) {
            score = 73;
        } else if(valueRound < 39) {
            score = 73.5;
        } else if(valueRound < 40) {
            score = 74;
        } else if(valueRound < 41) {
            score = 74.5;
        } else if(valueRound < 42) {
            score = 75;
        } else if(valueRound < 43) {
            score = 75.5;
        } else if(valueRound < 44) {
            score = 76;
        } else if(valueRound < 45) {
            score = 76.5;
        } else if(valueRound < 46) {
            score = 77;
        } else if(valueRound < 47) {
            score = 77.5;
        } else if(valueRound < 48) {
            score = 78;
        } else if(valueRound < 49) {
            score = 78.5;
        } else if(valueRound < 50) {
            score = 79;
        } else if(valueRound < 51) {
            score = 79.5;
        } else if(valueRound < 52) {
            score = 80;
        } else if(valueRound < 53) {
            score = 80.5;
        } else if(valueRound < 54) {
            score = 81;
        } else if(valueRound < 55) {
            score = 81.5;
        } else if(valueRound < 56) {
            score = 82;
        } else if(valueRound < 57) {
            score = 82.5;
        } else if(valueRound < 58) {
            score = 83;
        } else if(valueRound < 59) {
            score = 83.5;
        } else if(valueRound < 60) {
            score = 84;
        } else if(valueRound < 61) {
            score = 84.5;
        } else if(valueRound < 62) {
            score = 85;
        } else if(valueRound < 63) {
            score = 85.5;
        } else if(valueRound < 64) {
            score = 86;
        } else if(valueRound < 65) {
            score = 86.5;
        } else if(valueRound < 66) {
            score = 87;
        } else if(valueRound < 67) {
            score = 87.5;
        } else if(valueRound < 68) {
            score = 88;
        } else if(valueRound < 69) {
            score = 88.5;
        } else if(valueRound < 70) {
            score = 89;
        } else if(valueRound < 71) {
            score = 89.5;
        } else if(valueRound < 72) {
            score = 90;
        } else if(valueRound < 73) {
            score = 90.5;
        } else if(valueRound < 74) {
            score = 91;
        } else if(valueRound < 75) {
            score = 91.5;
        } else if(valueRound < 76) {
            score = 92;
        } else if(valueRound < 77) {
            score = 92.5;
        } else if(valueRound < 78) {
            score = 93;
        } else if(valueRound < 79) {
            score = 93.5;
        } else if(valueRound < 80) {
            score = 94;
        } else if(valueRound < 81) {
            score = 94.5;
        } else if(valueRound < 83) {
            score = 95;
        } else if(valueRound < 85) {
            score = 95.5;
        } else if(valueRound < 87) {
            score = 96;
        } else if(valueRound < 89) {
            score = 96.5;
        } else if(valueRound < 91) {
            score = 97;
        } else if(valueRound < 93) {
            score = 97.5;
        } else if(valueRound < 95) {
            score = 98;
        } else if(valueRound < 97) {
            score = 98.5;
        } else if(valueRound < 98) {
            score = 99;
        } else if(valueRound < 99) {
            score = 99.5;
        } else {
            score = 100;
        }
        return score;
    }


    // 得出分值
    public static double getScoreValue(double value) {

        // Maps a raw value onto 0.1 to 5 in fixed, uneven steps. Below 1 gives 0.1, and each unit
        // up to 8 adds 0.1, skipping 0.4. From 8 to just under 10 gives 1, and the steps continue
        // up to 97 or more, which gives 5. For 8.5 the result is 1, for 45 it is 3.3, and for 96
        // it is 4.9. The callers cap sums at 5.0 and average four of these.
        double value2 = 0;

        if(value < 1) {
            value2 = 0.1;
        } else if(value < 2) {
            value2 = 0.2;
        } else if(value < 3) {
            value2 = 0.3;
        } else if(value < 4) {
            value2 = 0.5;
        } else if(value < 5) {
            value2 = 0.6;
        } else if(value < 6) {
            value2 = 0.7;
        } else if(value < 7) {
            value2 = 0.8;
        } else if(value < 8) {
            value2 = 0.9;
        } else if(value < 10) {
            value2 = 1;
        } else if(value < 11) {
            value2 = 1.1;
        } else if(value < 12) {
            value2 = 1.2;
        } else if(value < 13) {
            value2 = 1.3;
        } else if(value < 14) {
            value2 = 1.5;
        } else if(value < 15) {
            value2 = 1.6;
        } else if(value < 16) {
            value2 = 1.7;
        } else if(value < 17) {
            value2 = 1.8;
        } else if(value < 18) {
            value2 = 1.9;
        } else if(value < 20) {
            value2 = 2;
        } else if(value < 21) {
            value2 = 2.1;
        } else if(value < 22) {
            value2 = 2.2;
        } else if(value < 23) {
            value2 = 2.3;
        } else if(value < 25) {
            value2 = 2.4;
        } else if(value < 27) {
            value2 = 2.5;
        } else if(value < 30) {
            value2 = 2.6;
        } else if(value < 33) {
            value2 = 2.7;
        } else if(value < 36) {
            value2 = 2.8;
        } else if(value < 38) {
            value2 = 2.9;
        } else if(value < 40) {
            value2 = 3;
        } else if(value < 42) {
            value2 = 3.1;
        } else if(value < 44) {
            value2 = 3.2;
        } else if(value < 46) {
            value2 = 3.3;
        } else if(value < 48) {
            value2 = 3.4;
        } else if(value < 50) {
            value2 = 3.5;
        } else if(value < 55) {
            value2 = 3.6;
        } else if(value < 59) {
            value2 = 3.7;
        } else if(value < 63) {
            value2 = 3.8;
        } else if(value < 67) {
            value2 = 3.9;
        } else if(value < 70) {
            value2 = 4;
        } else if(value < 73) {
            value2 = 4.1;
        } else if(value < 75) {
            value2 = 4.2;
        } else if(value < 77) {
            value2 = 4.3;
        } else if(value < 78) {
            value2 = 4.4;
        } else if(value < 80) {
            value2 = 4.5;
        } else if(value < 84) {
            value2 = 4.6;
        } else if(value < 88) {
            value2 = 4.7;
        } else if(value < 92) {
            value2 = 4.8;
        } else if(value < 97) {
            value2 = 4.9;
        } else {
            value2 = 5;
        }
        return value2;
    }

    public static String getWeek(Context context) {
        return "";
    }

    public static String getMonth(Context context) {
        return "";
    }
}
