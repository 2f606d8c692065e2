/*
 * Shows the tutorial_pages string array one entry at a time on a single text view and advances
 * when the next button is clicked. On the last page it records the tutorial as played, then starts
 * MainActivity in a cleared task so that back does not return to the tutorial.
 */
package fr.zaldevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.ZaldevexApp;

/**
 * Tutorial shown on the first start: one page at a time, then the main screen. Once it has been
 * played, ZaldevexApp no longer asks for it.
 */
public class CarouselActivity extends BaseActivity {

    private String[] pages;
    private int page;
    private TextView pageText;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        pages = getResources().getStringArray(R.array.tutorial_pages);
        pageText = (TextView) findViewById(R.id.page_text);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        showPage(0);
    }

    void showPage(int index) {
        page = index;
        pageText.setText(pages[page]);
    }

    @Override
    public void onClick(View v) {
        if (v != nextButton) {
            super.onClick(v);
        } else if (page + 1 < pages.length) {
            showPage(page + 1);
        } else {
            ZaldevexApp.setTutoPlayed();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }
}
