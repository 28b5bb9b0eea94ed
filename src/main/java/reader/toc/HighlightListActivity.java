package reader.toc;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import ir.valrovo.reader.R;

/**
 * Hosts the highlights list: extras type (0-12, default 2), and for one book bookId and
 * gotoHighlight, in which case a tap returns the place as the result.
 */
public class HighlightListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.highlight_list_container);
        setContentView(container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            int type = getIntent().getIntExtra("type", 2);
            long bookId = getIntent().getLongExtra("bookId", 0);
            HighlightListFragment fragment = bookId == 0 ? HighlightListFragment.newInstance(type)
                    : HighlightListFragment.newInstanceForHighlight(type, bookId, getIntent().getLongExtra("gotoHighlight", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.highlight_list_container, fragment).commitNow();
        }
    }
}
