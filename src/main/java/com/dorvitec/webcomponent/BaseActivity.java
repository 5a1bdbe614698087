package com.dorvitec.webcomponent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** A screen with a toolbar (navigate, title, reload) above the content set by {@link #setContentView(int)}. */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    private ViewGroup mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.webcomponent_base_layout);
        toolbar = findViewById(R.id.webcomponent_toolbar);
        mContent = findViewById(R.id.webcomponent_content);
    }

    @Override
    public void setContentView(int layoutResID) {
        mContent.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContent, true);
    }

    public void setActionBarTitle(String title) {
        TextView titleView = toolbar.findViewById(R.id.webview_title);
        titleView.setText(title);
    }

    public void setOnClickNavigateListener(View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }
}
