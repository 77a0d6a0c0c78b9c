/*
 * Shows announcements filtered by the device language. onCreate clears the unread flag, sets up a
 * vertical RecyclerView with an empty adapter, and calls loadMessages. loadMessages shows the
 * cached announcements first and, only when the cache is empty, fetches them from the server,
 * shows them and stores them. showMessages keeps only the messages whose language tag fits the
 * current locale and appends them to the adapter.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.adapter.MessageAdapter;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.model.Message;
import com.ixleto.thundervpn.util.LanguageUtil;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity{
    protected TextView titleView;
    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    private MessageAdapter messageAdapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MessagesActivity.class));
    }

    private void initViews(){
        titleView = findViewById(R.id.textTitle);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Starts empty; showMessages appends items later instead of replacing a list.
        messageAdapter = new MessageAdapter(this, new ArrayList<Message>());
        recyclerView.setAdapter(messageAdapter);
    }

    /**
     * Requires every message to have a non-null language, because equals is called on it.
     */
    private void showMessages(ArrayList<Message> messages){
        ArrayList<Message> result = new ArrayList<>();

        // Chinese locale shows untagged messages, others only the English ones
        boolean isChinese = LanguageUtil.isChinese();
        for(Message message : messages){
            if(isChinese){
                if(message.getLanguage().equals("")) result.add(message);
            } else {
                if(message.getLanguage().equals("english")) result.add(message);
            }
        }

        // The filtered list is appended even when empty, as happens when no message matches the
        // locale.
        messageAdapter.addItems(result);
    }

    private void loadMessages(){
        // AppPrefs.getAnnouncements must return a list, not null, since isEmpty is called on it
        // right after it is shown.
        ArrayList<Message> messages = AppPrefs.getAnnouncements();
        showMessages(messages);
        // A non-empty cache is shown as it is and no server request is made.
        if(messages.isEmpty()){
            ServerApi.loadAnnouncements(new ServerApi.AnnouncementListener() {
                @Override
                public void onAnnouncementsLoaded(ArrayList<Message> messages) {
                    // Results are filtered for display but saved unfiltered, so the cache still
                    // holds messages for the other locale.
                    showMessages(messages);
                    AppPrefs.saveAnnouncements(messages);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_messages);
        // Marks announcements as read as soon as the screen opens, before any message is loaded.
        AppPrefs.saveAnnouncementUnread(false);

        initViews();
        loadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
