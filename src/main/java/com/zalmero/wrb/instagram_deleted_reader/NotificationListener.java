/*
 * Watches tagged notifications from the package in appName, saves each one as a Message, and posts
 * its own alert when a message seems to have been removed. onNotificationPosted keys every chat by
 * cleanTitle's output and saves the message through DbHelper unless it is a duplicate. It then
 * compares the visible message count with the count kept per title in oldMessageLength, and a drop
 * calls messageRemoved. onNotificationRemoved clears that count on a click or user dismissal; on
 * an app cancel it asks usage stats whether the app was just in use before treating the removal as
 * a deletion. The title, text and time fields are shared between these paths, so ShowNotification
 * titles its alert with whichever title was set last.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListener extends NotificationListenerService {


    public static final class InterceptedNotificationCode {
        public static final int FACEBOOK_CODE = 1;
        public static final int WHATSAPP_CODE = 2;
        public static final int OTHER_NOTIFICATIONS_CODE = 4;
    }

    /**
     * Only tagged notifications from appName are handled, and the reason picks the path. A click
     * (REASON_CLICK) or a user dismissal (REASON_CANCEL) forgets the chat's count, so the next
     * post starts again from 0. REASON_APP_CANCEL, where the posting app withdrew the notification
     * itself, goes to checkToShowNotification. Any other reason is only logged.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        super.onNotificationRemoved(sbn, rankingMap, reason);

        Log.d("PackageName**", "deleted reason " + reason);
        if (appName.matches(sbn.getPackageName()) && sbn.getTag() != null && reason == REASON_CLICK) { // notification was clicked
            Log.d("PackageName**","noti removed due to noti click");
            clearOldMessage(sbn);
        }  else if (appName.matches(sbn.getPackageName()) && sbn.getTag() != null && reason == REASON_APP_CANCEL) {
            // notification was cancelled by the app itself
            Handler handler = new Handler();
            // A zero delay still defers the usage check to a later turn of this thread's message
            // queue, so it runs after this callback returns.
            handler.postDelayed(() -> checkToShowNotification(sbn), 0);
        } else if (appName.matches(sbn.getPackageName()) && sbn.getTag() != null && reason == REASON_CANCEL) { // notification was dismissed by the user
            // Unlike clearOldMessage, this also overwrites the shared title field.
            title = cleanTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
            oldMessageLength.remove(title);
        }
    }

    private void clearOldMessage(StatusBarNotification sbn){
        String title = cleanTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
        oldMessageLength.remove(title);
    }

    /**
     * A withdrawn notification is reported as a deletion only if the app was not used in the last
     * moments. Otherwise only the count is dropped, so opening the chat is not mistaken for a
     * deletion.
     */
    private void checkToShowNotification(StatusBarNotification sbn) {
        if(isInstagramRunning()){ // check if insta was used in the last few seconds. if yes then dont show
            clearOldMessage(sbn);
            Log.d("PackageName**", "noti removed due to app open");
        }else{
            title = cleanTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
            messageRemoved(sbn, title);
        }
    }



    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this uid and package; without that
     * access, queryUsageStats returns no entries.
     */
    private boolean isUsageStatesManagerEnabled(){
        int mode = ((AppOpsManager) this.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), this.getApplication().getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    private boolean isInstagramRunning(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) this.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);

            // The time interval by which we are querying.
            long time = System.currentTimeMillis();
            // With INTERVAL_DAILY, the returned buckets can span far more than these ten seconds,
            // so the 1400 ms test on getLastTimeUsed below does the real filtering.
            List < UsageStats > stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10 * 1000,time);
            Log.d("PackageName**", "usage stats length: " + stats.size());
            int instagramEntries = 0;
            boolean lastUsed = false;
            for (int i = 0; i < stats.size(); i++) {
                if (stats.get(i).getPackageName().matches(appName)) {
                    // Example: last used 900 ms ago gives true, and 2000 ms ago gives false. Each
                    // matching entry overwrites lastUsed, so the last match in the list decides
                    // the result.
                    if (1400 > System.currentTimeMillis()-stats.get(i).getLastTimeUsed()) {
                        lastUsed = true;
                    } else {
                        lastUsed = false;
                    }
                    Log.d("PackageName**", "intagram was used last: " + (System.currentTimeMillis() - stats.get(i).getLastTimeUsed()) + lastUsed);

                    instagramEntries = instagramEntries + 1;
                }
            }
            Log.d("PackageName**", "usage stats insta count " + instagramEntries);
            return lastUsed;
        }
        // Below Lollipop there is no UsageStatsManager, so the app counts as running and app
        // cancels are never reported as deletions.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return super.onBind(intent);
    }

    /**
     * Left empty; removals are handled in the overload that receives a reason.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    File file = null;
    String appName = "com.instagram.android";
    /**
     * Last seen message count per cleaned chat title. It lives only in memory, so it starts empty
     * whenever the service is recreated.
     */
    HashMap<String, Integer> oldMessageLength = new HashMap<String, Integer>();
    int messageLength = 0;
    /**
     * Matches an optional run of digits followed by " messages", e.g. "12 messages"; cleanTitle
     * deletes each match.
     */
    String REGEX = "\\d* messages";
    Pattern messageCountPattern = Pattern.compile(REGEX);


    /**
     * Every tagged post is stored and then compared with its chat's previous count. Example: a
     * chat showing 3 lines updates to 2 lines with no summary, so 3 > 2 and messageRemoved runs
     * before 2 is stored. A new chat starts at 0, so its first post cannot look like a removal.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Bundle extras = sbn.getNotification().extras;

        if(appName.matches(sbn.getPackageName()) && sbn.getTag() != null) { // instagram notification
            title = cleanTitle(extras.getString(Notification.EXTRA_TITLE));
            if(!oldMessageLength.containsKey(title)){ //if title not present add with 0 initial message length
               oldMessageLength.put(title,0);
            }

            String moreMessages = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
            Log.d("PackageName**", "extra messages are" + extras.getString(Notification.EXTRA_SUMMARY_TEXT));
            // Reset so that a post without EXTRA_TEXT does not reuse the previous post's text.
            text = null;
            Date d = new Date(sbn.getPostTime());
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            String day = "am";
            if(c.get(Calendar.AM_PM)==Calendar.PM){
                day = "pm";
            }
            // The hour comes from a 12-hour field with a zero-based month. For example, 14:05 on 3
            // March gives "03/03 02:05 pm", and noon shows as "12:.. pm".
            time = String.format("%02d",(c.get(Calendar.DATE))) + "/" +
                     String.format("%02d",(c.get(Calendar.MONTH) + 1)) + " "
                    +String.format("%02d",(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))) + ":" +
                    String.format("%02d",(c.get(Calendar.MINUTE)))+ " " +day;



            if(extras.getCharSequence(Notification.EXTRA_TEXT)!=null) {
                text = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
            }

            Log.d("PackageName**", "title " + title);
            // A post without EXTRA_TEXT_LINES counts as a single message.
            messageLength=1;
             if(extras.get(Notification.EXTRA_TEXT_LINES)!=null){
                 CharSequence[] texts = (CharSequence[]) extras.get(Notification.EXTRA_TEXT_LINES);
                 messageLength=texts.length;
                 if(moreMessages!=null){ // some messages are hidden
                     // Hidden messages are added on top of the visible lines: 3 lines plus a
                     // summary such as "2 more messages" gives 5.
                     messageLength+=extractIntgerFromString(moreMessages);
                 }
                 Log.d("PackageName**", "text is :" + texts[texts.length-1].toString());
             }
            Log.d("PackageName**", "total number of messages " + messageLength);
            DbHelper dbHelper = new DbHelper(getApplicationContext(), null, 1);
            // The new id is the stored last id plus one. With nothing stored getLastId returns -1,
            // so the first id is 0.
            Message newMessage = new Message(getLastId()+1,title,time,text,getLargeIconBytes(sbn.getNotification()));
            // The id counter advances only when the message is written, so skipped duplicates
            // leave no gap in the ids.
            if (!dbHelper.checkDuplicate(newMessage)){    // If not a duplicate add
                saveLastId(newMessage.getId());
                dbHelper.writeMyData(newMessage);
            }
            dbHelper.close();
            Log.d("PackageName**", "old Messages count is " + oldMessageLength.get(title).toString());
            if(oldMessageLength.get(title) > messageLength){
                messageRemoved(sbn, title);
            }
            // update the stored message count
            oldMessageLength.put(title,messageLength);

        }
}

    /**
     * The chat title without its message count, e.g. "anna (2 messages)" gives "anna". Counts,
     * flags and alerts are all keyed by it.
     */
    private String cleanTitle(String sender) {
        // Each count match is replaced with nothing, so "team (12 messages)" becomes "team ()"
        // before the " ()" replacement below.
        Matcher matcher = messageCountPattern.matcher(sender);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        String title = sb.toString();

        title  = title.replace(" ()", "");
        title  = title.replace(":", "");
        title  = title.replace("'", "");
        // Drops a trailing space and the single character after it, e.g. "abc d" becomes "abc".
        if(title.charAt(title.length()-2)== ' '){
            title = title.substring(0, title.length() - 2);
        }
        return title;
    }

    /**
     * Stores 1 under the chat title in "insta_saved", the same file that holds the "ID" counter.
     */
    private void flagChat(String title) {
        SharedPreferences prefs = getSharedPreferences("insta_saved", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(title, 1);
        editor.apply();
    }

    /**
     * Keeps every digit of the summary and parses them as one number, e.g. "3 more messages" gives
     * 3. Text with no digits leaves an empty string, which Integer.parseInt rejects with
     * NumberFormatException.
     */
    int extractIntgerFromString(String input){
        input = input.replace("more message","");
        input = input.replace("more messages","");
        StringBuilder c=new StringBuilder();
                for(Character i : input.toCharArray()){
                    if (Character.isDigit(i)){
                        c.append(i);
                    }
        }
        return Integer.parseInt(c.toString());
    }

    /**
     * The chat is flagged before the alert is posted. The alert's picture comes from sbn, but its
     * title comes from the title field rather than this parameter.
     */
    void messageRemoved(StatusBarNotification sbn, String title){
        flagChat(title);
        Log.d("PackageName**", "***"+title+"***");
        ShowNotification(sbn);
    }

    /**
     * Written by each post, and title also by the removal paths; ShowNotification reads title.
     */
    String title;
    String text;
    String time;

    private NotificationManagerCompat notificationManager;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Calling this before every alert is fine: creating a channel whose id already exists
            // leaves its importance unchanged.
            NotificationChannel channel = new NotificationChannel("Channel_1", "Channel_1", importance);
            channel.setDescription("For notifications of message deleted");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Crops the bitmap to a circle
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        // SRC_IN keeps the source pixels only where the oval was drawn, so the red never shows,
        // only the oval's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // Recycles the input bitmap, so callers must not use it after this call.
        bitmap.recycle();
        return output;

    }
    public void ShowNotification(StatusBarNotification sbn) {

        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel();

        Intent activity = new Intent(this, ChatsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activity, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Channel_1");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title + " deleted a message")
                .setContentText("A message was deleted by your contact, see what it was")
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // The alert carries the removed notification's picture, cropped to a circle.
        Bitmap picture = getLargeIcon(sbn.getNotification());
        if (picture != null) {
            builder.setLargeIcon(getCircleBitmap(picture));
        }
        // Every alert uses the fixed id 19951, so a new alert replaces the previous one instead of
        // stacking.
        notificationManager.notify(19951, builder.build());
    }



    /**
     * Returns the large icon as JPEG bytes for storing in a Message, or null when the notification
     * has none.
     */
    public byte[] getLargeIconBytes(Notification notification) {
        if(notification.extras.get(Notification.EXTRA_LARGE_ICON)!=null){
            return  getBytesFromBitmap(getLargeIcon(notification));
        } else {
            return null;
    }
}

    /**
     * The large icon as a Bitmap: from Android 6 a notification may carry it as an Icon instead.
     */
    private Bitmap getLargeIcon(Notification notification) {
        Object icon = notification.extras.get(Notification.EXTRA_LARGE_ICON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && icon instanceof Icon) {
            return ((BitmapDrawable) ((Icon) icon).loadDrawable(this)).getBitmap();
        }
        return (Bitmap) icon;
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        if(bitmap!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG has no alpha channel, so transparent areas of the icon are not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            return stream.toByteArray();
        }else{
            return null;
        }
    }

    /**
     * Written with apply, which commits in the background; getLastId reads the same "ID" key.
     */
    public void saveLastId(Integer id) {
        SharedPreferences prefs = getSharedPreferences("insta_saved", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ID", id);
        editor.apply();
    }

    public Integer getLastId() {
        SharedPreferences prefs = getSharedPreferences("insta_saved", MODE_PRIVATE);
        return prefs.getInt("ID", -1);
    }


    /**
     * After the platform teardown, sends an explicit broadcast to
     * SensorRestarterBroadcastReceiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent broadcastIntent = new Intent(this, SensorRestarterBroadcastReceiver.class);
        sendBroadcast(broadcastIntent);
    }


}
