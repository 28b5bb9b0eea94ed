/*
 * Shows published notes from the server in a RecyclerView, page by page, either as a plain list or
 * as search results filtered by a query and optional user ids. Both paths share `page`, `items`
 * and `totalPages`. A request goes out for the current page, its callback appends the parsed
 * items, and updateAdapter then either builds the adapter or refreshes it and advances `page`. The
 * endless scroll listener asks for more pages while `page < totalPages`, and resetPaging must run
 * before any new query or refresh so the list starts from zero. Clicking a row opens a
 * bottom-sheet dialog, built once per view, that loads the note body, with search highlights when
 * a query is active.
 */
package com.valrovo.note

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Layout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import ir.valrovo.reader.databinding.PublishedNoteListBinding
import ir.valrovo.reader.R
import java.nio.charset.Charset
import jp.wasabeef.richeditor.RichEditor
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject
import app.account.ServerConfig
import app.network.DataManager
import app.notelist.NoteListAdapter
import app.notelist.NoteListCallbacks
import app.notelist.EndlessScrollListener
import app.dialog.DialogUtils

/**
 * A fragment representing a list of Items.
 */
class PublishedNoteListFragment : Fragment(), NotesActivity.NotesPage {
    /**
     * A value of 1 or less gives a linear list and a larger value gives a grid with that many
     * columns; `getInt` returns 0 when "column-count" is absent, so that case is linear too.
     */
    private var columnCount = 1

    /**
     * The setter is private, but NoteListCallback reads `binding` to reach the search view and the
     * tag container.
     */
    var binding: PublishedNoteListBinding? = null
        private set
    /**
     * Index of the next page to request. INITIAL_PAGE marks the first page, which decides whether
     * the load-state views switch and whether a new adapter is created. Only updateAdapter
     * advances it, after a successful response.
     */
    private var page = INITIAL_PAGE
    /**
     * Holds every item loaded since the last resetPaging; each list or search response appends to
     * it.
     */
    private var items: ArrayList<PublishedNoteItem> = ArrayList()
    private lateinit var scrollListener: EndlessScrollListener
    /**
     * Taken from "pages" in list responses or computed from the hit total in search responses;
     * loadNextDataFromApi stops requesting once `page` reaches it.
     */
    private var totalPages: Int = 1
    /**
     * When this holds any ids, refreshList searches instead of fetching the plain list;
     * searchNotes sends only the positive ids.
     */
    private var userIds: IntArray? = null
    private var usernames: ArrayList<String>? = null
    private var defaultQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the defaults stay in place and the unfiltered list is shown.
        arguments?.let {
            columnCount = it.getInt("column-count")
            defaultQuery = it.getString("default_query")
            userIds = it.getIntArray("user_ids")
            usernames = it.getStringArrayList("usernames")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = PublishedNoteListBinding.inflate(LayoutInflater.from(container?.context),
            container, false)
        binding!!.swipeRefresh.setOnRefreshListener { onRefreshRequested() }
        // Set the layout manager and the paging listener
        if (binding!!.recyclerView is RecyclerView) {
            with(binding!!.recyclerView) {
                layoutManager = when {
                    columnCount <= 1 ->
                        LinearLayoutManager(context)
                    else ->
                        GridLayoutManager(context, columnCount)
                }
                // The layout manager is read back from the view just after it is assigned, so the
                // scroll listener tracks the manager actually in use.
                val lm =binding!!. recyclerView.layoutManager
                // `scrollListener` is lateinit and is used by resetPaging, onListError and
                // onSearchError, so it has to exist before the first fetch further down in this
                // method.
                scrollListener = object : EndlessScrollListener(lm) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        loadNextDataFromApi(page)
                    }
                }

                addOnScrollListener(scrollListener)
            }
        }

        binding!!.searchView.setSearchCallback(object : SearchViewG.SearchListener {

            override fun onQueryChanged(query: String) {
                println("### queryChange = $query")
            }

            // Submitting resets paging, so the results replace the current list rather than being
            // appended to it.
            override fun onSearchSubmitted(query: String) {
                println("### search = $query")
                resetPaging()
                searchNotes(query)
            }

            // Clearing reloads through onRefreshRequested, which picks the plain list or a search
            // from the remaining search text and user ids.
            override fun clear() {
                onRefreshRequested()
            }
        })

        binding!!.retryView.setOnClickListener { onListRetryClick(it) }
        val context = activity!!
        // The dialog view is built once per view creation and reused for every note opened; its
        // child views are kept in fields so showLoading, showContent and showError can switch
        // between them.
        val dialogView = FrameLayout.inflate(context,
            R.layout.publish_not_dialog, null)
        scrollView = dialogView.findViewById(R.id.scroll)
        editor = dialogView.findViewById(R.id.editor)
        titleView = dialogView.findViewById(R.id.title)
        authorView = dialogView.findViewById(R.id.author)
        progressView = dialogView.findViewById(R.id.progress)
        refreshView = dialogView.findViewById(R.id.refresh)
        val closeBtn = dialogView.findViewById<ImageView>(R.id.close)
        NoteHelper.setupEditor(editor, activity)
        // The editor is read-only here and only renders note HTML.
        editor?.setEditable(false)
        closeBtn?.setOnClickListener { onCloseClick(it) }
        refreshView?.setOnClickListener { onRetryNoteClick(it) }
        val dialog = BottomSheetDialog(activity!!)
        this.dialog = dialog
        dialog.setContentView(dialogView)
        // Dismissing wipes the dialog contents, so the next note never briefly shows the previous
        // note's text or scroll position.
        this.dialog?.setOnDismissListener { di -> onDialogDismiss(di) }
        // With no default query and no user ids the plain list loads. Otherwise the query is
        // written into the search view first, because refreshList and loadNote later read
        // `searchText` to decide between list and search.
        if (TextUtils.isEmpty(defaultQuery) && (userIds?.size ?: 0) <= 0) {
            fetchList()
        } else {
            with(binding!!.searchView) {
                searchText = (defaultQuery ?: "")
            }
            searchNotes(defaultQuery ?: "")
        }
        //show selected user on top of list
        ContextCompat.getDrawable(this.context!!, R.drawable.ic_close_black_24dp)
        // Elvis binds tighter than `>`, so this reads `(usernames?.size ?: 0) > 0`: it is true
        // only when at least one username was passed in.
        val useable = usernames?.size ?: 0 > 0
        binding!!.tagsContainer.visibility = View.VISIBLE
        if (useable) {
            // Each non-empty username becomes a one-line label with a close icon; tapping any
            // label clears the whole user filter.
            usernames!!.forEach {
                if (!TextUtils.isEmpty(it)) {
                    val labelTv = TextView(activity)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        labelTv.breakStrategy =
                            Layout.BREAK_STRATEGY_SIMPLE
                    }
                    labelTv.maxLines = 1
                    labelTv.layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    labelTv.text = it
                    labelTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_close_black_24dp, 0)
                    labelTv.setOnClickListener { view -> onClearSearchClick(view) }
                    binding!!.tagsContainer.addView(labelTv)
                }
            }

        }

        return binding?.root
    }

    /**
     * Reads `lastItem`, so a caller must set it first, as NoteListCallback.onNoteClick does. The
     * author line puts the date in small text, then the username.
     */
    fun showNoteDialog() {
        dialog?.show()
        if (!TextUtils.isEmpty(lastItem.title)) {
            titleView?.text = lastItem.title
        }
        authorView?.text = Html.fromHtml("<small>${lastItem.date}</small>    ${lastItem.username}")
        loadNote()
    }

    /**
     * Empties both filter arrays and removes every label, including the result-count header,
     * before reloading; any text in the search view still applies.
     */
    fun onClearSearchClick(view: View) {
        userIds = IntArray(0)
        usernames = ArrayList(0)
        binding!!.tagsContainer.removeAllViews()
        onRefreshRequested()
    }

    fun onCloseClick(view: View) {
        dialog?.dismiss()

    }

    fun onNoteRequestError(error: VolleyError) {
        showError()

    }

    /**
     * Search highlights wrap matched terms in `<em>`; the inline style turns them into a yellow
     * background without italics. A null preview leaves `body` null.
     */
    fun showHighlightedBody(item: PublishedNoteItem) {
        val body = item.preview?.replace("<em>",
            "<em style='background-color:yellow; font-style:normal;'>")
        editor!!.html = body
    }

    fun onRetryNoteClick(view: View) {
        loadNote()
    }

    /**
     * Only a failure on the first page shows the retry view, so an already loaded list stays
     * visible. finishLoading lets the scroll listener trigger another attempt.
     */
    fun onSearchError(error: VolleyError) {
        println("###### get search error = $error ${String(error.networkResponse?.data ?: "".toByteArray(), Charset.forName("utf-8"))}")
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Retry)
        }
        scrollListener.finishLoading()
    }


    fun onDialogDismiss(di: DialogInterface) {
        editor?.html = ""
        scrollView?.scrollTo(0, 0)
        titleView?.text = ""
        authorView?.text = ""
    }

    /**
     * A full refresh resets paging first. onListRetryClick skips the reset because the retry view
     * only appears after a first-page failure, when `page` is still INITIAL_PAGE.
     */
    fun onRefreshRequested() {
        resetPaging()
        refreshList()
    }

    fun onListRetryClick(view: View) {
        refreshList()
    }

    private var dialog: BottomSheetDialog? = null
    private var progressView: View? = null
    private var refreshView: View? = null
    private var scrollView: NestedScrollView? = null
    private var editor: RichEditor? = null
    private var titleView: TextView? = null
    private var authorView: TextView? = null

    fun onNoteRequestFailed(error: VolleyError) {
        showError()
    }

    /**
     * Reading this before any row is clicked throws UninitializedPropertyAccessException;
     * showNoteDialog and loadNote both depend on it.
     */
    lateinit var lastItem: PublishedNoteItem

    fun onNoteLoaded(note: JSONObject) {
        println("#### get note = $note")
        this.showContent()
        // The HTML is set only after the editor reports it is ready.
        this.editor!!.onReady { showNoteBody(note) }
    }

    /**
     * `link` is used only for logging. Each element is parsed with the strict constructor, which
     * throws JSONException when a required field is missing.
     */
    fun onListLoaded(link: String, result: JSONObject) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        val list = result.getJSONArray("list")
        println("###### get ${link} size=${list.length()} $result")
        totalPages = result.getInt("pages")
        val nextPage = ArrayList<PublishedNoteItem>()
        // The range runs from 1 and is read with `i - 1`; for an empty array `1..0` is empty, so
        // nothing is added.
        for (i in 1..list.length()) {
            val item = PublishedNoteItem(list.getJSONObject(i - 1))
            items.add(item)
            nextPage.add(item)
        }
        updateAdapter()
    }

    fun onSearchResponse(result: JSONObject) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        println("### search result  = $result")

        // Example: total 31 with size 15 gives ceil(2.07) = 3 pages. The `!!` throws if "hits" or
        // "total" is absent.
        val size = result.getInt("size")
        val hits = result.getJSONObject("result").optJSONObject("hits")
        val rows = hits?.getJSONArray("hits")
        val total = hits?.getJSONObject("total")?.getInt("value")!!

        this.totalPages = Math.ceil(total.toDouble() / size.toDouble()).toInt()
        // The previous count header is removed first, so only one header remains as each further
        // page arrives.
        removeSearchHeader()
        val countTv = TextView(context)
        countTv.setPadding(15, 0, 15, 0)
        // This tag is how removeSearchHeader finds the header among the user labels.
        countTv.setTag(R.string.search, "true")
        // The text is a fixed label followed by the total, with its digits formatted by
        // DialogUtils.formatDigits.
        countTv.text = " \u062a\u0639\u062f\u0627\u062f \u0646\u062a\u0627\u06cc\u062c ${DialogUtils.formatDigits(total.toString())} "
        binding!!.tagsContainer.addView(countTv)
        // When `rows` is null the range is `1..0` and the loop body, including its `!!`, never
        // runs.
        for (i in 1..(rows?.length() ?: 0)) {
            val item = PublishedNoteItem.fromJson(rows!!.getJSONObject(i - 1))
            items.add(item)
            println("### list item $item size = ${items.size}")
        }
        updateAdapter()
    }

    /**
     * Only the first hit is used. Its highlighted preview is shown instead of the full body, and
     * the `!!` throws when "hits" is absent.
     */
    fun onSearchNoteLoaded(note: JSONObject) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        println("### search result  = $note")
        val hits = note.getJSONObject("result").optJSONObject("hits")
        val rows = hits?.getJSONArray("hits")
        showContent()
        val item = PublishedNoteItem.fromJson(rows!!.getJSONObject(0))
        println("#### get note = $item")
        this.editor!!.onReady { showHighlightedBody(item) }
    }

    fun onListError(error: VolleyError) {
        println("###### get list error = $error ${String(error.networkResponse?.data ?: "".toByteArray(), Charset.forName("utf-8"))}")
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Retry)
        }
        scrollListener.finishLoading()
    }

    fun showNoteBody(note: JSONObject) {
        this.editor!!.html = note.getString("body")
    }

    /**
     * The page number comes from the fragment's own `page` counter rather than from the listener.
     * Example: with totalPages 3, after pages 0, 1 and 2 have loaded `page` is 3 and no request is
     * made.
     */
    fun loadNextDataFromApi(offset: Int) {
        println("### loadNextDataFromApi page = $page")
        if (page < totalPages) {
            refreshList()
        }
    }


    //search-------------
    private fun removeSearchHeader() {
        // Only the first tagged child is removed. The `break` also matters because removing a view
        // shifts the indices of the children after it.
        val container = binding!!.tagsContainer
        val childCount = binding!!.tagsContainer.childCount
        if (childCount > 0) {
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                if (child.getTag(R.string.search) != null) {
                    container.removeViewAt(i)
                    break
                }
            }
        }
    }

    /**
     * With no query the full note is fetched by id. With a query, the id and the escaped query are
     * posted to the search endpoint so the response carries highlight fragments.
     */
    private fun loadNote() {
        val q = binding!!.searchView.searchText
        if (TextUtils.isEmpty(q)) {
            val link = "${ServerConfig.baseUrl()}/api/notes/get/${this.lastItem.id}"
            showLoading()
            DataManager.getInstance(activity).addRequest(JsonObjectRequest(Request.Method.GET,
                link, JSONObject(), { note -> onNoteLoaded(note) },
                { error -> onNoteRequestError(error) }))
        } else {
            showLoading()
            // The body is assembled as text, so the query goes through jsonEscape. Backslashes are
            // escaped before quotes so the added backslashes are not doubled; for example, `a"b`
            // becomes `a\"b`.
            val body =
                "{\"id\":${this.lastItem.id},\"query\":\"${jsonEscape(q)}\"}"
            println("### search link = ${ServerConfig.baseUrl()}/api/notes/search q=" + body)
            DataManager.getInstance(activity).addRequestWithFallback(JsonObjectRequest(Request.Method.POST,
                "${ServerConfig.baseUrl()}/api/notes/search",
                JSONObject(body),
                { note -> onSearchNoteLoaded(note) },
                { error -> onNoteRequestFailed(error) }))
        }
    }

    // Escapes a value for use inside a JSON string literal.
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")


    /**
     * Each of these three helpers leaves exactly one of progress, refresh and scroll visible in
     * the dialog.
     */
    private fun showContent() {
        progressView?.visibility = View.GONE
        refreshView?.visibility = View.GONE
        scrollView?.visibility = View.VISIBLE
    }

    private fun showLoading() {
        progressView?.visibility = View.VISIBLE
        refreshView?.visibility = View.GONE
        scrollView?.visibility = View.GONE
    }

    private fun showError() {
        progressView?.visibility = View.GONE
        refreshView?.visibility = View.VISIBLE
        scrollView?.visibility = View.GONE
    }


    /**
     * Replacing `items` with a new list means the adapter still holds the old list until
     * updateAdapter, seeing `page` at 0, creates a new adapter.
     */
    private fun resetPaging() {
        scrollListener.resetState()
        items = ArrayList()
        page = 0
    }

    override fun hasMoreItems(): Boolean {
        return false
    }

    /**
     * The choice depends on the current search text and user ids. The plain-list path also drops
     * any leftover result-count header.
     */
    fun refreshList() {
        val query = binding!!.searchView.searchText
        val useable = !TextUtils.isEmpty(binding!!.searchView.searchText) || (userIds?.size ?: 0) > 0
        if (!useable) {
            removeSearchHeader()
            fetchList()
        } else {
            searchNotes(query)
        }
    }

    /**
     * Example: page 2 sends "from":30, because the offset steps by 15 per page.
     */
    private fun searchNotes(query: String) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Progress)
        }
        val address = "${ServerConfig.baseUrl()}/api/notes/search"
        // Only positive user ids are joined with ", ". For example, [3, 0, 7] gives "user_ids":[3,
        // 7], and a null array gives an empty list.
        val q =
            "{\"from\":${page * 15},\"query\":\"${jsonEscape(query)}\", \"user_ids\":[" + (userIds?.filter { it > 0 }?.joinToString()
                ?: "") + "]}"
        println("### search link = $address q=" + q)
        DataManager.getInstance(activity).addRequestWithFallback(JsonObjectRequest(Request.Method.POST,
            address,
            JSONObject(q),
            { result -> onSearchResponse(result) },
            { error -> onSearchError(error) }))
    }

    /**
     * The list endpoint pages by index through the `page` query parameter instead of an offset.
     */
    private fun fetchList() {
        val address = "${ServerConfig.baseUrl()}/api/notes/getlist?page=$page"

        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Progress)
        }
        DataManager.getInstance(activity).addRequest(JsonObjectRequest(Request.Method.GET,
            address,
            JSONObject(),
            { result -> onListLoaded(address, result) },
            { error -> onListError(error) }))

    }

    /**
     * The first page gets a new adapter over `items`; later pages hand the same list back and
     * redraw. `page` is incremented afterwards, so it counts the pages received.
     */
    private fun updateAdapter() {
        if (page == INITIAL_PAGE) {
            binding!!.recyclerView.adapter = NoteListAdapter(items, NoteListCallback(this))
        } else {
            with((binding!!.recyclerView.adapter as NoteListAdapter)) {
                setItems(items)
                notifyDataSetChanged()
            }
        }
        page++
    }

    enum class LoadState {
        Progress, List, Retry
    }


    /**
     * Progress shows only the swipe-refresh spinner, and `progressBar` is always hidden. The
     * recycler view is visible only in List and the retry view only in Retry.
     */
    fun updateLoadState(flag: LoadState) {
        binding!!.run {
            swipeRefresh.isRefreshing = flag == LoadState.Progress
            progressBar.visibility = View.GONE
            recyclerView.visibility = if (flag == LoadState.List) View.VISIBLE else View.GONE
            retryView.visibility = if (flag == LoadState.Retry) View.VISIBLE else View.GONE
        }
    }

    /**
     * Built in one of two ways: the constructor takes objects from the list endpoint, and fromJson
     * takes search hits that carry `_source` and `highlight`.
     */
    class PublishedNoteItem {
        var date: String = ""
        val tags: ArrayList<String> = ArrayList()
        lateinit var title: String
        var preview: String? = null
        lateinit var username: String
        var orgUserId: Int = 0
        var id: Long = 0

        constructor()

        /**
         * title, id, date and tags are required, and a missing one throws JSONException.
         * org_user_id falls back to 0 when it is missing or not an int.
         */
        @Throws(JSONException::class)
        constructor(jsonObject: JSONObject) {
            title = jsonObject.getString("title")
            // `opt` returns null for a missing key, and JSONObject.NULL equals null, so both a
            // missing key and an explicit JSON null give a null preview.
            preview = if (JSONObject.NULL == jsonObject.opt("preview")) null else jsonObject.getString("preview")
            username = jsonObject.optString("username", "")
            var userId = 0
            try {
                userId = jsonObject.getInt("org_user_id")
            } catch (e: Exception) {
            }
            orgUserId = userId
            id = jsonObject.getLong("id")
            date = jsonObject.getString("date")
            val tagArray = jsonObject.getJSONArray("tags")
            for (i in 1..tagArray.length()) {
                tags.add(tagArray.getString(i - 1))
            }
        }

        override fun toString(): String {
            return "### [NotePubilshItem] title $title"
        }

        companion object {
            @Throws(JSONException::class)
            fun fromJson(j: JSONObject): PublishedNoteItem {
                val item = PublishedNoteItem()
                val jsonObject = j.getJSONObject("_source")
                item.title = jsonObject.optString("title", "")
                item.preview = if (JSONObject.NULL == jsonObject.opt("preview")) null else jsonObject.getString("preview")
                item.username = jsonObject.optString("username", "")
                item.id = jsonObject.getLong("id")
                item.date = jsonObject.optString("date", "")
                jsonObject.optString("body", "")
                var userId = 0
                try {
                    userId = jsonObject.getInt("org_user_id")
                } catch (e: Exception) {
                }
                item.orgUserId = userId
                val tagArray = jsonObject.optJSONArray("tags")
                if (tagArray != null) {
                    for (i in 1..tagArray.length()) {
                        item.tags.add(tagArray.getString(i - 1))
                    }
                }
                // Body fragments are preferred, then title fragments. With neither, the preview
                // from `_source` is kept. A missing "body" also counts as NULL here, because
                // JSONObject.NULL equals null.
                val highlight = j.optJSONObject("highlight")
                if (highlight != null) {
                    // Prefer the highlighted body, then the highlighted title, as preview
                    val fragments = if (JSONObject.NULL != highlight.opt("body")) {
                        highlight.optJSONArray("body")
                    } else {
                        if (JSONObject.NULL == highlight.opt("title")) {
                            return item
                        }
                        highlight.optJSONArray("title")
                    }
                    item.preview = fragments.get(0).toString()
                }
                return item
            }
        }
    }

    /** The rows' clicks: a row opens its note, a tag searches for it, the author line shows that author's notes. */
    class NoteListCallback(private val fragment: PublishedNoteListFragment) : NoteListCallbacks {
        override fun onNoteClick(noteItem: PublishedNoteItem) {
            // `lastItem` must be set before showNoteDialog, which reads it.
            fragment.lastItem = noteItem
            fragment.showNoteDialog()
        }

        override fun onTagClick(tag: String) {
            // The tag is written into the search view, so later pages and refreshes keep searching
            // for it; any user filter stays in place.
            fragment.binding!!.searchView.searchText = tag
            fragment.resetPaging()
            fragment.searchNotes(tag)
        }

        override fun onAuthorClick(noteItem: PublishedNoteItem) {
            // The filter is replaced with this single author, and all labels are replaced with one
            // label for that author. The search then runs with whatever text is already in the
            // search view.
            fragment.userIds = intArrayOf(noteItem.orgUserId)
            fragment.usernames = arrayListOf(noteItem.username)
            fragment.binding!!.tagsContainer.removeAllViews()
            val labelTv = TextView(fragment.activity)
            labelTv.maxLines = 1
            labelTv.text = noteItem.username
            labelTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_black_24dp, 0)
            labelTv.setOnClickListener { view -> fragment.onClearSearchClick(view) }
            fragment.binding!!.tagsContainer.addView(labelTv)
            fragment.resetPaging()
            fragment.searchNotes(fragment.binding!!.searchView.searchText)
        }
    }

    companion object {
        /**
         * resetPaging sets `page` to the literal 0, which is the same value as this constant.
         */
        const val INITIAL_PAGE = 0
    }
}
