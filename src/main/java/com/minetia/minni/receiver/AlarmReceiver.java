/*
 * Builds and shows a daily fortune notification when the alarm broadcast arrives, then schedules
 * the next alarm. The current time is turned into a value by BaziLib.getBazi and scored against
 * the user's own value. One of four categories is picked at random for the notification body. The
 * title shows the average of all four capped scores. The work runs only when a current user exists
 * and has the daily fortune flag set, and the re-arming runs only under that same condition.
 */
package com.minetia.minni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.jni.BaziLib;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;

import java.util.Calendar;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_ACTION = "android.alarm.minni.action";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Cancelling before any check clears an earlier fortune notification even when no user is
        // signed in or the feature is switched off.
        Utils.cancelFortuneNotification(context);
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        if (curUser != null && curUser.isTodayFortuneNotification()) {
            if (ALARM_ACTION.equals(intent.getAction())) {
                Calendar calendar = Calendar.getInstance();
                // Calendar months count from zero, so one is added to the month before building
                // the "year-month-day hour:minute" string passed to BaziLib.getBazi.
                String curBaziDate = calendar.get(Calendar.YEAR) + "-"
                        + Utils.getNewText(calendar.get(Calendar.MONTH) + 1) + "-"
                        + Utils.getNewText(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                        + Utils.getNewText(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                        + Utils.getNewText(calendar.get(Calendar.MINUTE));
                String[] curCharacter = BaziLib.getBazi(curBaziDate);
                // A missing or empty gender is treated as male; any other value except "male" is
                // treated as not male.
                boolean isMale = TextUtils.isEmpty(curUser.getGender()) || curUser.getGender().equals("male");
                double[] baziScore = Utils.getBaziScore(isMale, curUser.getBazi(), curCharacter);
                // Returning here also skips the re-arming thread below, so no next alarm is set
                // from this broadcast.
                if (baziScore == null) {
                    return;
                }
                // nextInt(4) + 1 yields 1 to 4, so baziScore must hold at least five entries and
                // index 0 is never chosen. 1 maps to wealth, 2 to career, 3 to health and 4 to
                // love.
                int type = new Random().nextInt(4) + 1;
                double scoreValue = baziScore[type];
                String fortuneKey;
                if (type == 1) {
                    fortuneKey = "pblc_txt_todayfortunewealth";
                } else if (type == 2) {
                    fortuneKey = "pblc_txt_todayfortunecareer";
                } else if (type == 3) {
                    fortuneKey = "pblc_txt_todayfortunehealth";
                } else {
                    fortuneKey = "pblc_txt_todayfortunelove";
                }
                // Picks one of five opening phrases, 1 to 5. If looking up that key throws, the
                // "noemoji" key with the same index is used instead.
                int matchIndex = new Random().nextInt(5) + 1;
                String matchTxt;
                try {
                    matchTxt = Utils.getTextFromKey("pblc_txt_todayfortuneopen" + matchIndex);
                } catch (Exception e) {
                    matchTxt = Utils.getTextFromKey("pblc_txt_todayfortuneopen" + matchIndex + "noemoji");
                }
                String fortuneTxt = Utils.getTextFromKey(fortuneKey);

                double scoreVal = Utils.getScoreValue(scoreValue);
                PushMessageBean messageBean = new PushMessageBean();
                messageBean.setType(String.valueOf(Constants.PushType.TYPE_SYSTEM_MESSAGE.value()));
                // The body is the chosen category's fortune line, then a space, then the trimmed
                // opening phrase.
                messageBean.setBody(Utils.getFortuneNotificationText(fortuneKey, fortuneTxt, scoreVal) + " " +  matchTxt.trim());
                String fortuneFullText = null;
                try {
                    fortuneFullText = Utils.getTextFromKey("pblc_txt_todayfortunettl");
                } catch (Exception e) {
                    fortuneFullText = Utils.getTextFromKey("pblc_txt_todayfortunettlnoemoji");
                }

                //算显示的分数
                double allScore = 0;
                // Each of the four converted category scores is capped at 5, then all four are
                // summed and multiplied by 0.25 to get their mean. For example, converted values
                // 6, 4, 3 and 5 become 5 + 4 + 3 + 5 = 17, which gives 4.25.
                double score1 = Utils.getScoreValue(baziScore[1]);
                if (score1 >5){
                    score1 = 5.0;
                }
                allScore += score1;
                double score2 = Utils.getScoreValue(baziScore[2]);
                if (score2 >5){
                    score2 = 5.0;
                }
                allScore += score2;
                double score3 = Utils.getScoreValue(baziScore[3]);
                if (score3 >5){
                    score3 = 5.0;
                }
                allScore += score3;
                double score4 = Utils.getScoreValue(baziScore[4]);
                if (score4 >5){
                    score4 = 5.0;
                }
                allScore += score4;
                allScore = allScore * 0.25;
                // The title text is used as a format pattern, and the formatted average score is
                // placed into it.
                Utils.showNotification(context, messageBean,String.format(fortuneFullText, Utils.getScoreStrValue(allScore)));
            }

            // 10秒后再次开启闹钟
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Utils.dailyFortuneNotification(context, Utils.getTextFromKey("pblc_txt_todayfortuneremindtime"));
                }
            }).start();
        }
    }
}
