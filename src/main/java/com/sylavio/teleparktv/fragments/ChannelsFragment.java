/*
 * Builds the channel guide: a left column of channel rows grouped under genre headers, and a right
 * column listing the selected channel's programmes for the current day, fetched as JSON from the
 * server. Channels, genres, token, login and server address come from the Storage singleton. The
 * selected channel index is shared with Main and passed on to the favourites and categories
 * fragments. Both tables are built on background threads and attached on the UI thread through
 * post or runOnUiThread. Favourite state lives in each row's favicon tag, "1" or "0", and rows are
 * found again by the id 1000 plus channel index.
 */
package com.sylavio.teleparktv.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sylavio.teleparktv.Launcher;
import com.sylavio.teleparktv.Main;
import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.classes.BlockingImageView;
import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Genre;
import com.sylavio.teleparktv.classes.MyScrollView;
import com.sylavio.teleparktv.classes.Program;
import com.sylavio.teleparktv.classes.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends Fragment {
    private View layout;
    /**
     * selectedChannelView is the highlighted row in the left table; currentRecordView is the
     * programme row whose archive stream was last started.
     */
    private View selectedChannelView, currentRecordView;
    private MyScrollView scrollLeft, scrollRight;
    private TableLayout left, right;
    private Main main;
    private ArrayList<Channel> channels;
    public Map<Integer, Genre> genres, unsortedGenres;
    /**
     * channelId is an index into the sorted channels list, not a server id; currentProgram is the
     * row index of the programme airing now; offset is where the next channel-table pass starts.
     */
    private int channelId, currentProgram, offset;
    /**
     * Whole hours of the device zone offset, e.g. UTC+3 gives 10800000 / 3600000 = 3; integer
     * division drops minutes, so UTC+5:30 gives 5.
     */
    private int myTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    private String token="";
    private Storage storage;
    /**
     * makingTable keeps scroll events from starting a second channel build while one runs;
     * finishedTable stops further builds once every channel is listed; playingRecord picks the
     * record colour for the highlighted row.
     */
    private boolean makingTable = false, finishedTable = false, playingRecord = false;

    /**
     * Programme lists keyed by the channel index as a string, overwritten on each fetch for that
     * channel.
     */
    private Map<String,ArrayList<Program>> epg = new HashMap<String, ArrayList<Program>>();

    public static ChannelsFragment init() {
        ChannelsFragment channelFragment = new ChannelsFragment();
        return channelFragment;
    }

    public ChannelsFragment() {
        super();
        offset = 0;
    }

    /**
     * Calendar in the device zone, used by the programme thread to split unix seconds into hours
     * and minutes.
     */
    private Calendar c = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.channels_menu, container, false);
        // A permit-all thread policy on the calling thread, here the UI thread, stops StrictMode
        // from flagging network or disk access there.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        main = (Main)getActivity();
        // Registering with Main and reading its current channel makes the first highlight match
        // the activity's selection.
        main.channelfragment = this;
        channelId = main.currentChannel;
        left = (TableLayout)layout.findViewById(R.id.LeftTable);
        right = (TableLayout)layout.findViewById(R.id.RightTable);
        scrollLeft = (MyScrollView)layout.findViewById(R.id.ChannelsScrollviewLeft);
        scrollRight = (MyScrollView)layout.findViewById(R.id.ChannelsScrollviewRight);

        storage = Storage.getInstance();
        channels = storage.channels;
        token = storage.token;
        unsortedGenres = storage.genres;
        // The TreeMap copy orders genres by integer key, so genre headers appear in ascending key
        // order.
        genres = new TreeMap<Integer, Genre>(unsortedGenres);

        scrollLeft.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {

            @Override
            public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
                // Gap between the content bottom and the visible bottom, e.g. content bottom 3000,
                // view height 800 and scrollY 2000 give 200, which is under 250 and starts another
                // build unless one is running or the table is finished.
                View view = v.getChildAt(v.getChildCount() - 1);
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                if(!finishedTable) {
                    if (diff < 250 && !makingTable) {
                        makingTable = true;
                        makeChannelTable();
                    }
                }
            }
        });

        scrollRight.setOnScrollViewListener(new MyScrollView.OnScrollViewListener(){
            @Override
            public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
            }
        });

        LinearLayout layout2 = (LinearLayout)layout.findViewById(R.id.ChannelsLayout);
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!main.CloseDialogIsVisible && !main.MenuIsVisible){
                    main.ShowMenu();
                }
            }
        });

        // Sorts the shared Storage list in place by idint, so list indexes, row ids and favourite
        // indexes all follow idint order.
        Collections.sort(channels, new Comparator<Channel>() {
            public int compare(final Channel object1, final Channel object2) {
                return object1.idint < object2.idint ? -1 : 1;
            }
        });

        // Both builds run on their own threads and return at once, so the view returned below
        // starts out empty.
        makeChannelTable();
        MakeProgramTable();

        return layout;
    }

    public void ShowTable(){
        Animation animLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        Animation animRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);

        // The tables are made visible before the slide-in starts, then the programme list is
        // scrolled to the airing row.
        scrollLeft.setVisibility(View.VISIBLE);
        scrollRight.setVisibility(View.VISIBLE);

        scrollLeft.startAnimation(animLeft);
        scrollRight.startAnimation(animRight);

        //Scroll
        ScrollToCurrent();
    }

    public void HideTable(){
        Animation animLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        Animation animRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);

        // The tables are set to GONE and then given the slide-out animation.
        scrollLeft.setVisibility(View.GONE);
        scrollRight.setVisibility(View.GONE);

        scrollLeft.startAnimation(animLeft);
        scrollRight.startAnimation(animRight);
    }

    private void makeChannelTable(){

        if(channels==null)
            return;

        // Rows are inflated on this worker thread; only the finished container is attached to the
        // left table, through left.post.
        new Thread() {

            public void run() {

                try{
                    sleep(200);
                }catch(Exception e){}

                // A ten-row window is computed from offset, then replaced by the full range below.
                int start, end;
                start = offset;
                end = start + 10;

                if(end > channels.size()){
                    end = channels.size();
                }

                // The whole list is always built in one pass
                offset = 0;
                end = channels.size();
                start = offset;

                final LinearLayout ll = new LinearLayout(main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);

                // For each genre a header row is added, then every channel whose genre_id equals
                // that genre's id, so a channel matching no genre gets no row.
                for (Map.Entry<Integer, Genre> entry : genres.entrySet()){
                    /*Cat string*/
                    final Genre genre = entry.getValue();
                    final TableRow rowS = (TableRow) main.getLayoutInflater()
                            .inflate(R.layout.row_channel_cat, left, false);
                    final TextView tvNumberS = (TextView) rowS.findViewById(R.id.number);
                    final TextView tvNameS = (TextView) rowS.findViewById(R.id.name);
                    final ImageView favS = (ImageView) rowS.findViewById(R.id.favicon);
                    final BlockingImageView logoS = (BlockingImageView) rowS.findViewById(R.id.image);

                    // The header reuses the category row layout with only the genre name visible.
                    tvNumberS.setVisibility(View.GONE);
                    tvNameS.setText(genre.name);
                    favS.setVisibility(View.GONE);
                    logoS.setVisibility(View.GONE);

                    ll.addView(rowS);

                        int i1 = start;
                        while (i1 < end) {
                        final Channel channel = channels.get(i1);
                            if (channel.genre_id.equals(genre.id)) {
                                final int i = i1;
                                final TableRow row = (TableRow) main.getLayoutInflater()
                                        .inflate(R.layout.row_channel, left, false);

                                final TextView tvNumber = (TextView) row.findViewById(R.id.number);
                                final TextView tvName = (TextView) row.findViewById(R.id.name);
                                final ImageView fav = (ImageView) row.findViewById(R.id.favicon);
                                final BlockingImageView logo = (BlockingImageView) row.findViewById(R.id.image);

                                // The id 1000 plus list index lets AddToFavorites,
                                // RemoveFromFavorites and changeChannel find this row; index 0
                                // gets id 1000.
                                row.setId(1000 + i);

                                // DownloadLogo reads the logo URL from the view tag.
                                logo.setTag(channel.logo_url);
                                new DownloadLogo().execute(logo);

                                String name = channel.name;
                                // The shown number is the one-based position in the sorted list,
                                // e.g. index 0 shows "1".
                                String number = String.valueOf(i + 1);

                                tvNumber.setText(number);
                                tvName.setText(name);

                                // The tag set here is what the click handler and the select and
                                // unselect helpers test to choose the icon.
                                if (main.favoritesfragment.isFavorite(i)) {
                                    fav.setTag("1");
                                    fav.setImageResource(R.drawable.favorites_on);
                                } else {
                                    fav.setTag("0");
                                    fav.setImageResource(R.drawable.favorites_off);
                                }

                                fav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Toggles the tag and icon, using the selected icon
                                        // variant when this row is highlighted, then updates the
                                        // favourites fragment; adding also informs
                                        // categoriesFragment.
                                        if (v.getTag().equals("1")) {
                                            v.setTag("0");

                                            if (selectedChannelView != null && row == selectedChannelView)
                                                fav.setImageResource(R.drawable.favorites_off_selected);
                                            else
                                                fav.setImageResource(R.drawable.favorites_off);

                                            main.favoritesfragment.RemoveFromFavorites(i);

                                        } else {
                                            v.setTag("1");

                                            if (selectedChannelView != null && row == selectedChannelView)
                                                fav.setImageResource(R.drawable.favorites_on_selected);
                                            else
                                                fav.setImageResource(R.drawable.favorites_on);

                                            main.favoritesfragment.AddToFavorites(i);
                                            main.categoriesFragment.AddToFavorites(i);
                                        }
                                    }
                                });

                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clicking the channel that is already selected does
                                        // nothing.
                                        if (channelId == i)
                                            return;

                                        // Choosing a live channel ends archive mode, so later
                                        // highlights use the menu colour.
                                        playingRecord = false;

                                        if (selectedChannelView != null)
                                            UnSelectChannelRow(selectedChannelView);

                                        selectedChannelView = v;
                                        SelectChannelRow(row);
                                        // channelId must be updated before MakeProgramTable, which
                                        // snapshots it and fetches programmes for it.
                                        setCurrentChannel(i);
                                        ((Main) getActivity()).SelectChannel(i);
                                        MakeProgramTable();
                                    }
                                });

                                // The current channel's row is highlighted while it is built, in
                                // the record colour if an archive is playing.
                                if (i == channelId) {
                                    selectedChannelView = row;

                                    if (fav.getTag().equals("0"))
                                        fav.setImageResource(R.drawable.favorites_off_selected);
                                    else
                                        fav.setImageResource(R.drawable.favorites_on_selected);

                                    tvNumber.setTextColor(Color.WHITE);
                                    tvName.setTextColor(Color.WHITE);

                                    if (playingRecord)
                                        row.setBackgroundColor(main.getResources().getColor(R.color.record));
                                    else
                                        row.setBackgroundColor(main.getResources().getColor(R.color.menu));
                                }

                                ll.addView(row);
                            }
                            i1++;
                    }
                }

                left.post(new Runnable() {
                    public void run() {
                        left.addView(ll);
                    }
                });

                // Because end is always channels.size(), finishedTable turns true after the first
                // completed pass and the scroll listener stops building.
                offset = end;
                makingTable = false;
                if(end == channels.size())
                    finishedTable = true;

            }
        }.start();

    }

    private void MakeProgramTable(){
        // Snapshot taken on the calling thread; makeTable compares it with channelId to stop when
        // a newer channel was chosen meanwhile.
        final int tempChannelId = channelId;
        new Thread() {
            // Each build fills its own list, so a second build can't replace it meanwhile
            private ArrayList<Program> programs;

            public void run() {

                // The old programmes are removed on the UI thread right away, so the list is empty
                // while the new fetch runs.
                if (right.getChildCount() > 0) {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            right.removeAllViews();
                        }
                    });
                }

                getPrograms();
                makeTable();
            }

            private void getPrograms() {
                programs = new ArrayList<Program>();

                // With no channels, or a channel whose server id is null or the text "null",
                // programs stays empty and makeTable clears the timeline.
                if (channels == null || channels.size() == 0 || channels.get(channelId).id == null || "null".equals(channels.get(channelId).id))
                    return;

                // Offset in seconds sent as the gmt parameter, e.g. 3 hours gives 10800.
                int timeZone = (myTimeZone * 3600);
                // The zone name is built from the hour offset, e.g. "GMT+3" or "GMT-5", so the
                // requested day is the local calendar day under that whole-hour offset.
                Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (myTimeZone < 0 ? "" : "+") + myTimeZone));
                int day = currentDate.get(Calendar.DAY_OF_MONTH);
                int month = currentDate.get(Calendar.MONTH);
                int year = currentDate.get(Calendar.YEAR);

                String dateString;

                // Builds year-MM-dd with two-digit month and day; Calendar.MONTH is zero-based, so
                // month 2 becomes "03" and day 7 becomes "07".
                if (month + 1 < 10)
                    dateString = String.valueOf(year) + "-" + "0" + String.valueOf(month + 1); // -  < 10
                else
                    dateString = String.valueOf(year) + "-" + String.valueOf(month + 1);          // -  > 9

                if (day < 10)
                    dateString = dateString + "-" + "0" + String.valueOf(day); // -  < 10
                else
                    dateString = dateString + "-" + String.valueOf(day);          // -  > 9

                // Channel server id and date go in the path, token and gmt offset in the query;
                // the POST body is an empty form.
                String link = storage.server + "/epgParser/dunerequest/" +  channels.get(channelId).id + "/" + dateString + "?token=" + token + "&gmt=" + timeZone;

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(link);

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);
                    String str = EntityUtils.toString(response.getEntity());
                    Log.i("Response", str);

                    try{
                        // Expects a top-level array of objects with id, title, start_unix and
                        // stop_unix; an item missing a key throws and ends parsing there, keeping
                        // the programmes added before it.
                        JSONArray programsRaw = new JSONArray(str);

                        for (int i = 0; i < programsRaw.length(); i++) {
                            JSONObject channelCheck = programsRaw.getJSONObject(i);
                                Program object = new Program();
                                object.program_id = channelCheck.get("id").toString();
                                object.name = channelCheck.get("title").toString();
                                object.start_time = channelCheck.get("start_unix").toString();
                                object.stop_time = channelCheck.get("stop_unix").toString();
                                programs.add(object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
                // Reached after success or a caught network failure, so the connection manager is
                // shut down in both cases; on a network failure programs stays empty.
                httpclient.getConnectionManager().shutdown();

                epg.put(String.valueOf(channelId),programs);

            }

            private void makeTable() {

                ArrayList <Program> progrs = programs;

                // With nothing to show the timeline gets null and the right table stays as cleared
                // in run.
                if (progrs == null || progrs.size() == 0) {
                    main.PrepareTimeline(null);
                    return;
                }

                final LinearLayout ll = new LinearLayout(main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);

                for (int i = 0; i < progrs.size(); i++) {


                    final Program progr = progrs.get(i);
                    final TableRow row = (TableRow) main.getLayoutInflater()
                            .inflate(R.layout.row_programm, right, false);

                    // start_time holds unix seconds; the hour and minute come out in the device
                    // zone.
                    long utime = Long.valueOf(progr.start_time);
                    int hour = getTimeHours(utime);
                    int min = getTimeMin(utime);
                    String h,m;
                    // Zero-pads both parts, e.g. 9 and 5 become "09:05".
                    if(hour<10)
                        h = "0"+String.valueOf(hour);
                    else
                        h = String.valueOf(hour);
                    if(min<10)
                        m = "0"+String.valueOf(min);
                    else
                        m = String.valueOf(min);

                    String time = h+":"+m;
                    String name = progr.name;

                    ((TextView) row.findViewById(R.id.time)).setText(time);
                    ((TextView) row.findViewById(R.id.name)).setText(name);

                    // The airing programme is highlighted, its index kept for ScrollToCurrent and
                    // passed to the timeline; if none airs, currentProgram keeps its previous
                    // value.
                    if (checkProgram(progr)) {
                        row.setBackgroundColor(main.getResources().getColor(R.color.menu));
                        currentProgram = i;
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                main.PrepareTimeline(progr);
                            }
                        });
                    }

                    // Only ended programmes of a recordable channel get the record icon and a
                    // click handler; clicking the row already playing does nothing.
                    if (checkRecord(progr)) {
                        ((ImageView) row.findViewById(R.id.record)).setVisibility(View.VISIBLE);
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(currentRecordView != row)
                                    getStream(row, progr);
                            }
                        });
                    } else {
                        ((ImageView) row.findViewById(R.id.record)).setVisibility(View.INVISIBLE);
                    }
                    // Another channel was selected meanwhile
                    if(tempChannelId!=channelId)
                        return;

                    ll.addView(row);
                }

                // The container is attached after the loop, replacing whatever the right table
                // holds, with a fast slide-in.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation animRight = AnimationUtils.loadAnimation(main, R.anim.slide_in_right_fast);
                        right.removeAllViews();
                        right.addView(ll);
                        ll.startAnimation(animRight);
                    }
                });

                // The same built container is handed to the favourites fragment.
                main.favoritesfragment.makePrograms(ll);

                try{
                    // The pause gives the UI thread time to attach and lay out the rows, since
                    // ScrollToCurrent reads their positions.
                    sleep(1000);
                }catch(Exception e){}

                //Scroll
                layout.post(new Runnable() {
                    public void run() {
                        ScrollToCurrent();
                    }
                });
            }

            // Both bounds are exclusive: with start 100 and stop 200, a now of 150 is current, a
            // now of 100 is not.
            private boolean checkProgram(Program progr) {
                long StartTime = Long.valueOf(progr.start_time);
                long EndTime = Long.valueOf(progr.stop_time);
                long CurrentTime = System.currentTimeMillis() / 1000;

                if (CurrentTime > StartTime && CurrentTime < EndTime)
                    return true;
                return false;
            }

            // An archive exists when the channel at main.currentChannel has a positive record
            // value and now is strictly after the programme's stop.
            private boolean checkRecord(Program progr) {
                long EndTime = Long.valueOf(progr.stop_time);
                long CurrentTime = System.currentTimeMillis() / 1000;
                Channel channel = channels.get(main.currentChannel);

                if (channel.record > 0 && CurrentTime > EndTime)
                    return true;
                return false;
            }

            // Unix seconds are multiplied by 1000 for the millisecond Calendar API.
            private int getTimeHours(long time) {
                c.setTimeInMillis(time * 1000);
                return c.get(Calendar.HOUR_OF_DAY);
            }

            private int getTimeMin(long time) {
                c.setTimeInMillis(time * 1000);
                return c.get(Calendar.MINUTE);
            }
        }.start();
    }

    /**
     * Centres the airing row in the right scroll view: y = row bottom minus half the view height
     * minus half the row height, e.g. 1200 − 300 − 40 = 860. Every path returns null.
     */
    private Runnable ScrollToCurrent() {
            if (right.getChildCount() != 0) {
                LinearLayout ll = (LinearLayout) right.getChildAt(0);
                if(ll == null)
                    return null;
                View v = ll.getChildAt(currentProgram);
                if(v == null)
                    return null;
                int y1 = v.getBottom();
                int y2 = scrollRight.getHeight() / 2;
                int y3 = v.getHeight()/2;
                int y = y1 - y2 - y3;

                scrollRight.smoothScrollTo(0, y);
            }
        return null;
    }

    /**
     * Keeps Main and both sibling fragments on the same channel index as this fragment.
     */
    private void setCurrentChannel(int id) {
        channelId = id;
        main.currentChannel = id;
        main.categoriesFragment.ChangeCurrentChannel(id);
        main.favoritesfragment.ChangeChannel(id);
    }

    private void getStream(View row, Program progr) {
        // The previous record row gets its border background back, keeping its top padding as
        // vertical padding and zeroing horizontal padding.
        if (currentRecordView != null) {
            int padding = currentRecordView.getPaddingTop();
            currentRecordView.setBackgroundResource(R.drawable.style_social_row_border);
            currentRecordView.setPadding(0, padding, 0, padding);
        }

        currentRecordView = row;
        // Archive mode colours both the highlighted channel row and the chosen programme row with
        // the record colour.
        playingRecord = true;

        if (selectedChannelView != null) {
            selectedChannelView.setBackgroundColor(getResources().getColor(R.color.record));
        }
        row.setBackgroundColor(getResources().getColor(R.color.record));

        // черновое воспроизведение
        String program_id = progr.program_id;
        final String start = progr.start_time;
        final String end = progr.stop_time;

        final String login = storage.login;
        final String passwd = storage.passwd;
        final String id = channels.get(channelId).idc;
        new Thread() {
            public void run() {
                // A fresh login runs on this worker thread; the new token is kept in the field, so
                // later programme fetches use it.
                String newToken = Launcher.reLoginStatic(login, passwd);

                token=newToken;

                String link = "";

                // The channel's idc serves as both file name and pid; start and end are the
                // programme's unix seconds.
                link = storage.server + "/ndvr/getlink/"+id+".m3u8"+"?token="+token+"&pid="+id+"&start="+start+"&end="+end + "&ignore_me=.m3u8";

                String pattern = "token=[^&]+";

                // Replaces the token value, up to the next ampersand, with newToken.
                link = link.replaceAll(pattern, "token=" + newToken);

                PlayVideo(link);
            }
        }.start();
    }

    /**
     * Main reloads the player with the URL on the UI thread.
     */
    private void PlayVideo(final String url) {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        main.ReloadVideo(url);
                    }
                });
    }

    private void SelectChannelRow(View row) {
        left.post(RunableSelectRow(row));
    }

    /**
     * The highlight is applied on the calling thread while building post's argument; the value
     * returned is null.
     */
    private Runnable RunableSelectRow(View row) {
        row.setBackgroundColor(getResources().getColor(R.color.menu));

        final TextView tvNumber = (TextView) row.findViewById(R.id.number);
        final TextView tvName = (TextView) row.findViewById(R.id.name);
        final ImageView fav = (ImageView) row.findViewById(R.id.favicon);

        // The selected icon variant follows the favourite tag.
        if (fav.getTag().equals("0"))
            fav.setImageResource(R.drawable.favorites_off_selected);
        else
            fav.setImageResource(R.drawable.favorites_on_selected);

        tvNumber.setTextColor(Color.WHITE);
        tvName.setTextColor(Color.WHITE);
        return null;
    }

    private void UnSelectChannelRow(View row) {
        left.post(RunableUnSelectRow(row));
    }

    private Runnable RunableUnSelectRow(View row) {
        // Restores the plain row colour, the unselected icon and black text.
        row.setBackgroundColor(getResources().getColor(R.color.row));

        final TextView tvNumber = (TextView) row.findViewById(R.id.number);
        final TextView tvName = (TextView) row.findViewById(R.id.name);
        final ImageView fav = (ImageView) row.findViewById(R.id.favicon);

        if (fav.getTag().equals("0"))
            fav.setImageResource(R.drawable.favorites_off);
        else
            fav.setImageResource(R.drawable.favorites_on);

        tvNumber.setTextColor(Color.BLACK);
        tvName.setTextColor(Color.BLACK);
        return null;
    }

    /**
     * Downloads a channel logo on the AsyncTask worker thread from the URL in the view tag; any
     * failure sets img to null, and the placeholder logo2 is shown instead.
     */
    private class DownloadLogo extends AsyncTask<BlockingImageView, Void, Void> {
        Drawable img;
        BlockingImageView v;

        @Override
        protected Void doInBackground(BlockingImageView... params) {

            v = params[0];
            try {
                String url = (String) v.getTag();
                // URL.getContent is cast to InputStream, and Drawable.createFromStream decodes the
                // image from it.
                InputStream content = (InputStream) new URL(url).getContent();
                img = Drawable.createFromStream(content, "name");
                content.close();
            } catch (Exception e) {
                img = null;
            }
            // Views may only be changed on the UI thread, so the image is set through layout.post.
            layout.post(new Runnable() {
                public void run() {
                    if (img == null)
                        v.setImageResource(R.drawable.logo2);
                    else
                        v.setImageDrawable(img);
                }
            });
            return null;
        }
    }

    /**
     * Syncs a row's icon when a favourite is removed elsewhere; if the row isn't built yet it logs
     * and returns.
     */
    public void RemoveFromFavorites(int id) {
        View row = left.findViewById(id + 1000);
        if (row == null) {
            Log.i("fail", "failed to find view (channels fragment)");
            return;
        }
        ImageView fav = (ImageView) row.findViewById(R.id.favicon);
        fav.setTag("0");
        if (selectedChannelView != null && selectedChannelView == row)
            fav.setImageResource(R.drawable.favorites_off_selected);
        else
            fav.setImageResource(R.drawable.favorites_off);
    }

    /**
     * Same lookup as RemoveFromFavorites, setting the tag to "1" and the "on" icon.
     */
    public void AddToFavorites(int id) {
        View row = left.findViewById(id + 1000);
        if (row == null) {
            Log.i("fail", "failed to find view (channels fragment)");
            return;
        }

        ImageView fav = (ImageView) row.findViewById(R.id.favicon);
        fav.setTag("1");
        if (selectedChannelView != null && selectedChannelView == row)
            fav.setImageResource(R.drawable.favorites_on_selected);
        else
            fav.setImageResource(R.drawable.favorites_on);
    }

    /**
     * Selection made outside this fragment; sets only the local index and restyles rows. If the
     * row isn't found, SelectChannelRow throws on null, the exception is swallowed, and
     * selectedChannelView is left null.
     */
    public void changeChannel(int id){
        channelId = id;
        playingRecord = false;

        if (selectedChannelView != null)
            UnSelectChannelRow(selectedChannelView);
        try {
            View row = layout.findViewById(id + 1000);
            selectedChannelView = row;
            SelectChannelRow(row);
        } catch (Exception e) {
        }
        MakeProgramTable();
    }
}
