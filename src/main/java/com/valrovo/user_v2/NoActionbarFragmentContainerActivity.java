package com.valrovo.user_v2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ir.valrovo.reader.R;

/**
 * Hosts one fragment, named by the extra "fragment" (a class name), in R.id.frameLayout; the
 * intent's extras become the fragment's arguments.
 */
public class NoActionbarFragmentContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_actionbar_fragment_container);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), extras.getString("fragment"));
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, fragment).commit();
        }
    }
}
