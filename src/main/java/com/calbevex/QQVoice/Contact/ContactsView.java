/*
 * Shows the address book as a searchable list that can switch between a local contact source and a
 * web contact source, both supplied by the ContactManager singleton. The static contacts list
 * always holds the list currently on screen; each change of search text, switch state, reload or
 * broadcast replaces it, passes it to contactManager.setCurContacts and redraws through
 * refreshView. Loading that has not finished shows a modal dialog, and a broadcast receiver or an
 * AsyncTask later fills the list and dismisses it. The letter strip on the right jumps to the
 * first row of each initial and briefly shows that letter in a floating overlay window.
 */
package com.calbevex.QQVoice.Contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.view.LetterListView;
import com.calbevex.QQVoice.view.SwitchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 显示所有联系人列表的Activity
 */
public class ContactsView extends BaseActivity {

    /**
     * Static and shared by all instances; getContacts returns it, and it is replaced rather than
     * edited whenever the source or the filter changes.
     */
    public static ArrayList<Contact> contacts;

    private static final String TAG = "ContactsView";

    /**
     * Read from the "showOnly" intent extra: when true, the left button goes back, the add button
     * is hidden and detail screens open in read-only mode.
     */
    private boolean showOnly;

    protected BroadcastReceiver regReceiver;

    private NamesAdapter mAdapter;

    private LetterListView letterListView;

    private ListView listview;
    private ContactManager contactManager;
    private EditText searchET;
    protected ImageView iv_topline;
    private SwitchView sv_contact;

    // 加载联系人BroadcastReceiver
    private BroadcastReceiver loadContactReceiver;
    private BroadcastReceiver loadWebContactReceiver;
    /**
     * True until the first list has been built, either in onResume or by the load-complete
     * receiver; later resumes only call refreshView.
     */
    boolean firstShow;
    /**
     * Mirrors the switch: true for local contacts, false for web contacts, and it is forwarded to
     * ContactManager and to ContactInfoView.
     */
    boolean isLocal;
    private LoadAsyncTask loadTask;
    private CustomDialog loadingDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.contacts);
        super.onCreate(savedInstanceState);
        // The receiver is needed only while the initial load is still running; onResume then shows
        // the loading dialog that the receiver dismisses.
        if (!ContactManager.isContactLoadComplete) {
            registContactReceiver();
        }

        iv_topline = (ImageView) findViewById(R.id.top_line_imageview);
        showOnly = getIntent().getBooleanExtra("showOnly", false);

        searchET = (EditText) findViewById(R.id.search_et);
        searchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Filters on every keystroke, so clearing the field also restores the unfiltered
                // list for the current source.
                onSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView iv_clear = (ImageView) findViewById(R.id.search_clear_iv);
        iv_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 清空搜索文本
                searchET.setText("");
                Util.hideKeyboard(ContactsView.this, searchET);
            }
        });

        isLocal = true;
        firstShow = true;
        contactManager = ContactManager.getInstance();
        contactManager.setLocal(isLocal);

        sv_contact = (SwitchView) findViewById(R.id.contact_switch_sv);
        sv_contact.setOnSwitchStateListener(new SwitchView.OnSwitchStateListener() {

            @Override
            public void onSwitched(boolean switchState) {
                // Switch off selects local contacts, which are assumed ready; switch on selects
                // web contacts, which may still be loading.
                if (!switchState) {
                    // local联系人
                    isLocal = true;
                    contactManager.setLocal(isLocal);
                    contacts = contactManager.getLocalContacts();
                    contactManager.setCurContacts(contacts);
                    refreshView();
                } else {
                    // web联系人
                    isLocal = false;
                    if (ContactManager.isContactServerComplete) {
                        isLocal = false;
                        contactManager.setLocal(isLocal);
                        contacts = contactManager.getWebContacts();
                        contactManager.setCurContacts(contacts);
                        refreshView();
                    } else {
                        showLoadingView();
                        searchET.setHint("共有0位联系人");
                        // The adapter may not exist yet if the first local load has not completed,
                        // so it is emptied only when present.
                        if (mAdapter != null) mAdapter.setData(new ArrayList<Contact>());
                        // 注册远程联系人广播
                        registWebContactReceiver();
                    }
                }
            }
        });

        Button leftTopButton = (Button) findViewById(R.id.left_button);
        leftTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showOnly) {
                    finish();
                } else {
                    // 刷新显示通讯录
                    showLoadingView();
                    // The argument 0 is passed through execute but doInBackground ignores it.
                    loadTask = new LoadAsyncTask();
                    loadTask.execute(0);
                }
            }
        });

        Button addButton = (Button) findViewById(R.id.add_contact);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addContact();
            }
        });

        if (showOnly) {
            leftTopButton.setBackgroundResource(R.drawable.btn_back_selector);
            addButton.setVisibility(View.GONE);
        } else {
            leftTopButton.setBackgroundResource(R.drawable.btn_refresh_selector);
            addButton.setVisibility(View.VISIBLE);
        }

        listview = (ListView) findViewById(R.id.contact_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the list currently shown, which is the same list
                // just handed to setCurContacts, so the filtered list and the index stay aligned.
                Bundle bundle = new Bundle();
                bundle.putInt("contactIndex", position);
                bundle.putInt("showMode", (showOnly ? ContactInfoView.MODE_SHOWONLY : ContactInfoView.MODE_DEFAULT));
                bundle.putBoolean("isLocal", isLocal);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(ContactsView.this, ContactInfoView.class);
                ContactsView.this.startActivity(intent);
            }
        });

        // 右侧字母表
        letterListView = (LetterListView) findViewById(R.id.letterlistview);
        alphaIndexer = new HashMap<String, Integer>();
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        overlay.setText(s);
                        overlay.setVisibility(View.VISIBLE);
                        // Cancelling the pending hide before reposting it keeps the overlay
                        // visible until one second after the last letter change.
                        handler.removeCallbacks(overlayThread);
                        handler.postDelayed(overlayThread, 1000);
                        // Letters with no contacts are absent from alphaIndexer, so touching them
                        // shows the overlay without scrolling.
                        if (alphaIndexer.get(s) != null) {
                            int position = alphaIndexer.get(s);
                            listview.setSelection(position);
                        }
                    }
                });
        handler = new Handler();
        overlayThread = new OverlayThread();
        initOverlay();
    }

    private HashMap<String, Integer> alphaIndexer;
    private Handler handler;
    private OverlayThread overlayThread;
    private TextView overlay;
    private String[] sections;

    /**
     * Adds the letter overlay as its own application window; the not-focusable and not-touchable
     * flags let touches and keys reach the list underneath, and onDestroy removes the window
     * again.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            // A failure to add the window is only logged, leaving the overlay detached while
            // letter jumps keep working.
            windowManager.addView(overlay, lp);
        } catch (Exception e) {
            Logger.printErrorMessage(e);
        }
    }

    /**
     * 显示添加联系人界面
     */
    private void addContact() {
        Bundle bundle = new Bundle();
        bundle.putInt("showMode", ContactInfoView.MODE_NEWCONTACT);
        bundle.putBoolean("isLocal", isLocal);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, ContactInfoView.class);
        startActivity(intent);
    }

    public static ArrayList<Contact> getContacts() {
        return ContactsView.contacts;
    }

    /**
     * A non-empty key takes the result of contactsContainKey; an empty key falls back to the full
     * list of whichever source isLocal selects.
     */
    private void onSearch(String searchKey) {
        // 过滤联系人列表
        if (searchKey.length() > 0) {
            contacts = this.contactManager.contactsContainKey(searchKey);
        } else {
            contacts = isLocal ? contactManager.getLocalContacts()
                    : contactManager.getWebContacts();
        }
        contactManager.setCurContacts(contacts);
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstShow) {
            // Load still running: show the dialog and leave firstShow set, so the contact-complete
            // receiver builds the list later.
            if (!ContactManager.isContactLoadComplete) {
                showLoadingView();
            } else {
                initView();
                firstShow = false;
            }
        } else {
            // Later resumes, such as returning from ContactInfoView, redraw the current list so
            // edits made there appear.
            refreshView();
        }
    }

    /**
     * 初次加载界面
     */
    private void initView() {
        // Always starts from the local list, matching the switch's initial off state and the
        // isLocal value set in onCreate.
        contacts = contactManager.getLocalContacts();
        contactManager.setCurContacts(contacts);
        searchET.setHint("共有" + contacts.size() + "位联系人");
        // When the adapter already exists its data is not replaced here; later updates go through
        // refreshView.
        if (mAdapter == null) {
            mAdapter = new NamesAdapter(ContactsView.this, contacts);
            listview.setAdapter(mAdapter);
        }
    }

    /**
     * 刷新视图
     */
    private void refreshView() {
        // Falls back to the manager's list for the current source when nothing has been assigned
        // yet.
        if (contacts == null) {
            contacts = this.contactManager.getContacts(isLocal);
        }
        // The hint reports the size of the list shown, so after filtering it counts only matching
        // contacts.
        searchET.setHint("共有" + contacts.size() + "位联系人");
        contactManager.setCurContacts(contacts);
        if (mAdapter == null) {
            mAdapter = new NamesAdapter(ContactsView.this, contacts);
            listview.setAdapter(mAdapter);
        } else {
            mAdapter.setData(contacts);
        }
    }

    /**
     * 显示正在加载联系人
     */
    private void showLoadingView() {
        // Each call creates a new dialog and replaces loadingDlg.
        ProgressBar progressBar = (ProgressBar) LayoutInflater.from(this).inflate(
                R.layout.progressbar, null);
        loadingDlg = CustomDialog.showCustomDialog(this, "正在加载，请稍候...",
                progressBar, "确定", null, null, null, false);
    }

    /**
     * Dismisses the dialog stored by the most recent showLoadingView and does nothing if none was
     * shown.
     */
    private void hideLoadingView() {
        if (loadingDlg != null) {
            loadingDlg.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is registered only on some paths, so only non-null ones are unregistered.
        if (loadContactReceiver != null) {
            unregisterReceiver(loadContactReceiver);
        }
        if (loadWebContactReceiver != null) {
            unregisterReceiver(loadWebContactReceiver);
        }
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        } catch (Exception e) {
            Logger.printErrorMessage(e);
        }
        letterListView = null;
        listview = null;
        super.onDestroy();
    }

    // 获取姓名拼音第一个字母
    private String getAlpha(String pinyin) {
        // Returns the uppercase first letter of the trimmed pinyin, or "#" for null, blank or
        // non-ASCII-letter input; for example "zhangsan" gives "Z" and "3abc" gives "#".
        String sortStr = "#";
        if (pinyin == null || pinyin.trim().length() == 0) {
            return sortStr;
        }
        char c = pinyin.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            sortStr = (c + "").toUpperCase();
        }
        return sortStr;
    }

    /**
     * 接收联系人加载完成的通知
     */
    public void registContactReceiver() {
        // Runs once the initial contact load broadcast arrives: builds the first list, stops
        // onResume from treating the next resume as the first, and closes the loading dialog.
        loadContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initView();
                firstShow = false;
                hideLoadingView();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContactManager.CONTACT_COMPLETE);
        intentFilter.setPriority(0);
        registerReceiver(loadContactReceiver, intentFilter);
    }

    /**
     * 接收远程联系人加载完成的通知
     */
    public void registWebContactReceiver() {
        // Switching to web several times before loading completes would register again, so any
        // earlier receiver is removed first.
        if (loadWebContactReceiver != null) {
            unregisterReceiver(loadWebContactReceiver);
        }
        loadWebContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the user switched back to local in the meantime, the local list stays.
                if (isLocal) {
                    hideLoadingView();
                    return;
                }
                contactManager.setLocal(isLocal);
                contacts = contactManager.getWebContacts();
                contactManager.setCurContacts(contacts);
                refreshView();
                hideLoadingView();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContactManager.CONTACT_WEB_COMPLETE);
        // Broadcast priority only orders delivery of ordered broadcasts, in which this receiver is
        // placed ahead of the priority-0 contact-complete receiver.
        intentFilter.setPriority(1000);
        registerReceiver(loadWebContactReceiver, intentFilter);
    }

    /**
     * 刷新联系人线程
     */
    private class LoadAsyncTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs on a worker thread; the result is read back from ContactManager in
            // onPostExecute on the UI thread rather than being returned.
            contactManager.loadContacts(isLocal, false);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            hideLoadingView();
            boolean loadSuccess;
            // The readiness check is made against the source selected when the task finishes,
            // which is the source refreshView will show.
            if (isLocal) {
                loadSuccess = contactManager.localReady(false, false);
            } else {
                loadSuccess = contactManager.webReady(false, false);
            }
            if (loadSuccess) {
                contacts = contactManager.getContacts(isLocal);
                contactManager.setCurContacts(contacts);
            } else {
                // On failure the shown list is emptied and an alert is shown; refreshView below
                // then shows zero contacts.
                contacts.clear();
                CustomDialog.showAlert(
                        ContactsView.this,
                        "加载失败",
                        "抱歉，通讯录加载失败，请尝试重新加载！", "确定", null, null, null);
            }
            refreshView();
            super.onPostExecute(result);
        }
    }

    // 隐藏字母提示浮层
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Holds name, phone and photo views for one list row.
     */
    public static final class ContactListCache {
        public TextView nameView;
        public TextView phoneView;
        public ImageView photoView;
    }

    /**
     * 列表项视图缓存
     */
    static class ViewHolder {
        TextView headerTV;
        TextView nameTV;
    }

    /**
     * Backs the list with the contacts' names and rebuilds the shared alphaIndexer and sections
     * from the same list so letter jumps match row positions.
     */
    private final class NamesAdapter extends BaseAdapter {
        private ArrayList<String> mNames;
        private Context ctx;
        private ArrayList<Contact> list;

        /**
         * Leaves list null and mNames empty, so this adapter shows no rows until setData is
         * called.
         */
        public NamesAdapter(Context ctx) {
            this.ctx = ctx;
            mNames = new ArrayList<String>();
        }

        public NamesAdapter(Context ctx, ArrayList<Contact> list) {
            this.ctx = ctx;
            this.list = list;
            mNames = new ArrayList<String>();

            // alphaIndexer belongs to the activity and is shared with the letter listener, so it
            // is rebuilt from scratch for each new list.
            alphaIndexer.clear();
            sections = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // 将联系人的姓名添加到mNames中
                Contact c = list.get(i);
                mNames.add(c.getName());
                // 当前汉语拼音首字母
                String currentStr = getAlpha(c.getNamePinyin());
                // Only the first index of each initial is kept; for pinyin "an", "bo", "bai" the
                // map becomes A to 0 and B to 1 while sections is A, B, B.
                if (!alphaIndexer.containsKey(currentStr)) {
                    alphaIndexer.put(currentStr, i);
                }
                sections[i] = currentStr;
            }

        }

        /**
         * Repeats the constructor's indexing for a new list and then tells the ListView to redraw,
         * so letter jumps and rows change together.
         */
        public void setData(ArrayList<Contact> list) {
            this.list = list;
            mNames.clear();
            alphaIndexer.clear();
            sections = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // 将联系人的姓名添加到mNames中
                Contact c = list.get(i);
                mNames.add(c.getName());
                String currentStr = getAlpha(c.getNamePinyin());
                if (!alphaIndexer.containsKey(currentStr)) {
                    alphaIndexer.put(currentStr, i);
                }
                sections[i] = currentStr;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count comes from mNames, which is built from list, so both stay the same length.
            return mNames.size();
        }

        @Override
        public Object getItem(int position) {
            return mNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contact_layout;
            ViewHolder hodler;
            // Recycled rows keep their ViewHolder in the tag; new rows inflate the layout and
            // store one.
            if (convertView == null) {
                contact_layout = LayoutInflater.from(ctx).inflate(
                        R.layout.quick_contacts, null);
                hodler = new ViewHolder();
                hodler.headerTV = (TextView) contact_layout
                        .findViewById(R.id.header_text);
                hodler.nameTV = (TextView) contact_layout
                        .findViewById(R.id.name_tv);
                contact_layout.setTag(hodler);
            } else {
                contact_layout = convertView;
                hodler = (ViewHolder) contact_layout.getTag();
            }

            hodler.nameTV.setText(mNames.get(position));
            // The first row compares against a space, which never equals a letter or '#', so it
            // always shows a header.
            int prePosition = position - 1;
            char pre = ' ';
            if (prePosition > -1) {
                // The header letter comes from converting the displayed name with Util.getPinYin,
                // not from the contact's stored name pinyin used by getAlpha.
                pre = Util.getPinYin(mNames.get(prePosition).toLowerCase()).charAt(0);
                if (!Character.isLetter(pre)) {
                    pre = '#';
                }
            }

            char currentChar = Util.getPinYin(mNames.get(position).toLowerCase()).charAt(0);
            if (!Character.isLetter(currentChar)) {
                currentChar = '#';
            }
            // A header appears only where the initial differs from the previous row's; for "an",
            // "bo", "bai" headers show on rows 0 and 1 but not 2.
            if (pre != currentChar) {
                hodler.headerTV.setText(new String(new char[]{currentChar})
                        .toUpperCase());
                hodler.headerTV.setVisibility(View.VISIBLE);
            } else {
                hodler.headerTV.setVisibility(View.GONE);
            }

            return contact_layout;
        }
    }

}
