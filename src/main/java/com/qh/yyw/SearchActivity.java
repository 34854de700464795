/*
 * Lets the user type or pick a search keyword, keeps up to 20 recent keywords in the "data" shared
 * preferences, and hands the keyword to ProductListActivity. onCreate wires the input and buttons,
 * then calls loadHistory. loadHistory reads the stored slots into historyList and renders them as
 * tappable chips in the flow layout. The keyboard action, the search button and a chip all end in
 * doSearch. doSearch moves the keyword to the front of historyList, writes the list back to the
 * same slots, closes this screen and opens the results.
 */
package com.qh.yyw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyFlowLayout;
import com.qh.widget.EditTextWithDel;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends MyActivity {

    private EditTextWithDel searchEdit = null;
    private MyFlowLayout flowLayout;
    /**
     * In-memory copy of the stored history, newest first; each map holds a "title" keyword and an
     * "id". doSearch reorders this list and writes it back, so it has to mirror the stored slots
     * before a search runs.
     */
    private List<Map<String, String>> historyList;
    private TextView clearHistoryButton = null;

    /**
     * Number of preference slots read, written and cleared; doSearch also stops growing
     * historyList at this size.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Part of every preference key. With the value 1, slot i+1 is stored under "history1" followed
     * by the slot number, so slot 1 is "history11" and slot 20 is "history120".
     */
    private static int historyIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        // Optional keyword from the caller; when non-empty it is put in the box with the cursor at
        // its end, but no search starts.
        String inputKey = intent.getStringExtra("inputKey");

        historyList = new ArrayList<>();

        flowLayout = (MyFlowLayout) findViewById(R.id.flow_layout);

        searchEdit = (EditTextWithDel) findViewById(R.id.edtSearch);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Reacts to the IME send action or a hardware Enter key; keyEvent is null for
                // plain IME actions, hence the null check.
                if (i == EditorInfo.IME_ACTION_SEND || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String keyword = searchEdit.getText().toString().trim();

                    if (keyword.length() > 0) {
                        doSearch(keyword);
                    } else {
                        // A blank or whitespace-only keyword never reaches doSearch; the box is
                        // only made focusable.
                        searchEdit.setFocusable(true);
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        TextView searchButton = (TextView) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = searchEdit.getText().toString().trim();

                if (keyword.length() > 0) {
                    doSearch(keyword);
                }
            }
        });


        if (inputKey != null && inputKey.length() > 0) {
            searchEdit.setText(inputKey);
            searchEdit.setSelection(inputKey.length());
        }

        ImageButton btnLeftButton = (ImageButton) findViewById(R.id.btnLeftButton);
        btnLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearHistoryButton = (TextView) findViewById(R.id.btnClearHis);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MyAlertDialog.Builder(SearchActivity.this)
                        .setTitle(getString(R.string.Alert_Question))
                        .setMessage(getString(R.string.Search_BtnClearHint))
                        .setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                searchEdit.setText("");
                                historyList.clear();
                                showHistory(historyList);
                                flowLayout.removeAllViews();

                                // Writes empty strings into all 20 slots instead of removing keys;
                                // loadHistory skips empty values, so the history reads back as
                                // empty.
                                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                                SharedPreferences.Editor sped = sp.edit();

                                for (int i = 0; i < MAX_HISTORY; i++) {
                                    sped.putString("history" + String.valueOf(historyIndex) + String.valueOf(i + 1), "");
                                }

                                sped.apply();

                                findViewById(R.id.layHistory).setVisibility(View.GONE);
                                clearHistoryButton.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(getString(R.string.Alert_Cancel), null).show();
            }
        });

        loadHistory();
    }

    private void showHistory(List<Map<String, String>> historyList) {
        for (int i = 0; i < historyList.size(); i++) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            params.setMargins(CommonUtils.dpToPx(this, 0.0), 0, CommonUtils.dpToPx(this, 15.0), 0);

            final TextView textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.clColor333));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            if (!historyList.isEmpty()) {
                textView.setText(historyList.get(i).get("title"));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setLines(1);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doSearch(textView.getText().toString());
                    }
                });

                flowLayout.addView(textView, params);
            }
        }
    }

    /**
     * Rebuilds historyList from slots 1 to 20 in order, skipping empty ones, so gaps close up;
     * "id" keeps the 0-based slot index, not the list position. It then renders the chips and
     * shows the history area and clear button only when at least one keyword was found.
     */
    private void loadHistory() {
        historyList.clear();
        flowLayout.removeAllViews();

        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);

        for (int i = 0; i < MAX_HISTORY; i++) {
            String key = "history" + String.valueOf(historyIndex) + String.valueOf(i + 1);
            String value = sp.getString(key, "");

            if (value.length() > 0) {
                Map<String, String> item = new HashMap<>();
                item.put("id", String.valueOf(i));
                item.put("title", value);

                historyList.add(item);
            }
        }

        showHistory(historyList);

        if (historyList.size() > 0) {
            findViewById(R.id.layHistory).setVisibility(View.VISIBLE);
            clearHistoryButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layHistory).setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the keyword to the front of historyList, saves the list, hides the keyboard and
     * replaces this screen with the product list for that keyword.
     */
    private void doSearch(String inputKey) {
        boolean foundKey = false;
        int index = 0;

        // An exact, case-sensitive match gives the position the keyword will be moved from.
        for (int i = 0; i < historyList.size(); i++) {
            if (inputKey.equals(historyList.get(i).get("title"))) {
                foundKey = true;
                index = i;
                break;
            }
        }

        // A new keyword appends an empty slot while there is room, then everything shifts down.
        // With a full list of 20, nothing is appended and index is 19, so the shift overwrites the
        // oldest entry.
        if (!foundKey) {
            if (historyList.size() < MAX_HISTORY) {
                Map<String, String> item = new HashMap<>();
                item.put("id", String.valueOf(historyList.size()));
                item.put("title", "");

                historyList.add(item);
            }

            index = historyList.size() - 1;
        }

        // Shift older entries down so the keyword ends up first
        for (int i = index; i > 0; i--) {
            // Example: history [a, b, c] and keyword b give index 1, so slot 1 takes a and slot 0
            // takes b, giving [b, a, c]. Keyword d appends a slot and gives index 3, so the result
            // is [d, a, b, c]. Each moved entry gets a fresh map whose id is its new position.
            Map<String, String> item = new HashMap<>();
            item.put("id", String.valueOf(i));
            item.put("title", historyList.get(i - 1).get("title"));

            historyList.set(i, item);
        }

        Map<String, String> item = new HashMap<>();
        item.put("id", "0");
        item.put("title", inputKey);

        // Position 0 exists even when the history was empty, because the not-found branch has just
        // appended a slot.
        historyList.set(0, item);

        searchEdit.setText(inputKey);
        searchEdit.setSelection(inputKey.length(), inputKey.length());

        if (historyList.size() > 0) {
            findViewById(R.id.layHistory).setVisibility(View.VISIBLE);
            clearHistoryButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layHistory).setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
        }

        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor sped = sp.edit();

        // Slot i+1 receives list position i, so the stored order matches the newest-first list.
        for (int i = 0; i < historyList.size(); i++) {
            String key = "history" + String.valueOf(historyIndex) + String.valueOf(i + 1);
            sped.putString(key, historyList.get(i).get("title"));
        }

        sped.apply();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }

        // finish() only marks this activity to close; the rest of the method still runs, so the
        // statistics event is sent and the results screen is started.
        finish();

        StatService.onEvent(SearchActivity.this, "Search", "", 1);

        Intent intent = new Intent(SearchActivity.this, ProductListActivity.class);
        intent.putExtra("title", inputKey);
        intent.putExtra("sellerId", "");
        intent.putExtra("categoryId", "0");
        intent.putExtra("inputKey", inputKey);
        intent.putExtra("sort", 0);

        startActivity(intent);
    }
}
