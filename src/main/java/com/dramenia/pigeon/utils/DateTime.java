/*
 * Turns a UTC ISO-8601 timestamp string into a short localized label for a message: just now,
 * minutes ago, today, yesterday, the day before yesterday, or a month-day time. Clock times are
 * shown in GMT+8.
 */
package com.dramenia.pigeon.utils;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 获取消息发送时间
 */
public class DateTime {
    public static String formatSendTime(final String sentAt) {
        String sendTime = sentAt;
        // A null input is returned as null, and an input that cannot be parsed is returned
        // unchanged.
        if (sentAt != null) {
            String fromTimeZone = "GMT+0";
            String toTimeZone = "GMT+8";

            // The Z is quoted as literal text, so the zone comes only from setTimeZone below,
            // which reads the input as GMT+0.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone(fromTimeZone));

            Date date = null;
            try {
                date = formatter.parse(sentAt);
            } catch (ParseException e) {
                e.printStackTrace();
                return sendTime;
            }

            long nowMicroTime = new Date().getTime();
            long sendMicroTime = date.getTime();
            long time = nowMicroTime - sendMicroTime;

            // 时间间隔小于一分钟
            if (time / 1000 < 60 && time / 1000 >= 0) {
                sendTime = PigeonApplication.getInstance().getResources().getString(R.string.date_just);
            }
            // 时间间隔大于一分钟小于一小时
            else if (time / (1000 * 60) < 60 && (time / (1000 * 60) > 0)) {
                // Within this branch the gap is under an hour, so the modulo leaves it intact: a
                // gap of 150000 ms gives 150000 / 60000 = 2 minutes.
                int m = (int) ((time % (1000 * 3600)) / (1000 * 60));
                sendTime = m + PigeonApplication.getInstance().getResources().getString(R.string.date_minutes_ago);
            }
            // 大于一小时且在一天之内或之外
            else {
                Calendar now_calendar = Calendar.getInstance();
                // Milliseconds elapsed since midnight in the device's default time zone; at 10:00
                // this value is 36000000.
                long now_lefttime = (now_calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                        now_calendar.get(Calendar.MINUTE) * 60 + now_calendar.get(Calendar.SECOND)) * 1000;

                SimpleDateFormat formatter1 = new SimpleDateFormat(" HH:mm");
                formatter1.setTimeZone(TimeZone.getTimeZone(toTimeZone));

                // Day buckets count back from local midnight. At 10:00, a message 12 hours old
                // (43200000 ms) is past today's 36000000 but under 36000000 + 86400000, so it is
                // labelled yesterday. A time more than a second in the future gives a negative gap
                // and is labelled today.
                if (nowMicroTime - sendMicroTime < now_lefttime) {
                    sendTime = PigeonApplication.getInstance().getResources().getString(R.string.date_today) + formatter1.format(date);
                }
                else if (nowMicroTime - sendMicroTime < now_lefttime + 24 * 3600 * 1000) {
                    sendTime = PigeonApplication.getInstance().getResources().getString(R.string.date_yesterday) + formatter1.format(date);
                } else if (nowMicroTime - sendMicroTime < now_lefttime + 2 * 24 * 3600 * 1000) {
                    sendTime = PigeonApplication.getInstance().getResources().getString(R.string.date_day_before_yesterday) + formatter1.format(date);
                } else {
                    formatter1 = new SimpleDateFormat("MM-dd HH:mm");
                    formatter1.setTimeZone(TimeZone.getTimeZone(toTimeZone));
                    sendTime = formatter1.format(date);

                }
            }
        }
        return sendTime;
    }
}
