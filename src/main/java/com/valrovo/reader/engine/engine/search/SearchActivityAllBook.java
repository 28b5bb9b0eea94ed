package com.valrovo.reader.engine.engine.search;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.book.LibraryDatabase;

import com.valrovo.reader.engine.engine.ReaderActivity;

/**
 * Searches the text of every installed book (search_index) for extra q; a hit opens the book in
 * the reader at its block.
 */
public class SearchActivityAllBook extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("q");
        setTitle(query);
        listView = new ListView(this);
        setContentView(listView);
        LibraryDatabase db = LibraryDatabase.getInstanceWithContext(this);
        db.saveSearchQuery(1, query);
        Cursor cursor = db.getDatabase().rawQuery("select s._id, b._id as book_id, s.block_number, b.title, s.text from search_index s"
                + " inner join books b on b.book_number = s.book_number where s.text like ? order by b.title, s.block_number",
                new String[] { "%" + query + "%" });
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { "title", "text" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        startActivity(new Intent(this, ReaderActivity.class).putExtra("bookid", cursor.getLong(1))
                .putExtra("blockNumber", cursor.getInt(2)));
    }
}
