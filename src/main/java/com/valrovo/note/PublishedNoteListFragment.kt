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
import databinding.PublishedNoteListBinding
import ir.valrovo.reader.R
import java.nio.charset.Charset
import jp.wasabeef.richeditor.RichEditor
import app.network.DataManager
import app.notelist.EndlessScrollListener
import notelist.PublishedNoteRecyclerViewAdapter
import app.dialog.DialogUtils

/**
 * A fragment representing a list of Items.
 */
class PublishedNoteListFragment : Fragment(), NotesActivity.NotesPage {
    private var columnCount = 1

    var binding: PublishedNoteListBinding? = null
        private set
    private var page = INITIAL_PAGE
    private var items: ArrayList<PublishedNoteItem> = ArrayList()
    private lateinit var scrollListener: EndlessScrollListener
    private var totalPages: Int = 1
    private var userIds: IntArray? = null
    private var usernames: ArrayList<String>? = null
    private var defaultQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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
                val lm =binding!!. recyclerView.layoutManager
                scrollListener = object : EndlessScrollListener(lm) {
                    override fun onLoadMore(totalItemsCount: Int, position: Int, view: RecyclerView) {
                        loadNextDataFromApi(totalItemsCount)
                    }
                }

                addOnScrollListener(scrollListener)
            }
        }

        binding!!.searchView.setSearchCallback(object : SearchViewG.SearchListener {

            override fun onQueryChanged(query: String) {
                println("### queryChange = $query")
            }

            override fun onSearchSubmitted(query: String) {
                println("### search = $query")
                resetPaging()
                searchNotes(query)
            }

            override fun clear() {
                fetchList()
            }
        })

        binding!!.retryView.setOnClickListener { onListRetryClick(it) }
        val context = activity!!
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
        editor?.setEditable(false)
        closeBtn.setOnClickListener { onCloseClick(it) }
        refreshView?.setOnClickListener { onRetryNoteClick(it) }
        val dialog = BottomSheetDialog(activity!!)
        this.dialog = dialog
        dialog.setContentView(dialogView)
        this.dialog?.setOnDismissListener { di -> onDialogDismiss(di) }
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
        val useable = usernames?.size ?: 0 > 0
        binding!!.tagsContainer.visibility = View.VISIBLE
        if (useable) {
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

    fun showNoteDialog() {
        dialog?.show()
        if (!TextUtils.isEmpty(lastItem.title)) {
            titleView?.text = lastItem.title
        }
        authorView?.text = Html.fromHtml("<small>${lastItem.date}</small>    ${lastItem.username}")
        loadNote()
    }

    fun onClearSearchClick(view: View) {
        userIds = IntArray(0)
        usernames = ArrayList(0)
        binding!!.tagsContainer.removeAllViews()
        refreshList()
    }

    fun onCloseClick(view: View) {
        dialog?.dismiss()

    }

    fun onNoteRequestError(error: o.s_2) {
        showError()

    }

    fun showHighlightedBody(item: PublishedNoteItem) {
        val body = item.preview?.replace("<em>",
            "<em style='background-color:yellow; font-style:normal;'>")
        editor!!.html = body
    }

    fun onRetryNoteClick(view: View) {
        loadNote()
    }

    fun onSearchError(error: o.s_2) {
        println("###### get search error = $error ${String(error.d?.a ?: "".toByteArray(), Charset.forName("utf-8"))}")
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

    fun onNoteRequestFailed(error: o.s_2) {
        showError()
    }

    lateinit var lastItem: PublishedNoteItem

    fun onNoteLoaded(note: n4.c_2) {
        println("#### get note = $note")
        this.showContent()
        this.editor!!.onReady { showNoteBody(note) }
    }

    fun onListLoaded(link: String, result: n4.c_2) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        val list = result.d("list")
        println("###### get ${link} size=${list.g()} $result")
        totalPages = result.c("pages")
        val nextPage = ArrayList<PublishedNoteItem>()
        for (i in 1..list.g()) {
            val item = PublishedNoteItem(list.c(i - 1))
            items.add(item)
            nextPage.add(item)
        }
        updateAdapter()
    }

    fun onSearchResponse(result: n4.c_2) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        println("### search result  = $result")

        val size = result.c("size")
        val hits = result.e("result").l("hits")
        val rows = hits?.d("hits")
        val total = hits?.e("total")?.c("value")!!

        this.totalPages = Math.ceil(total.toDouble() / size.toDouble()).toInt()
        removeSearchHeader()
        val countTv = TextView(context)
        countTv.setPadding(15, 0, 15, 0)
        countTv.setTag(R.string.search, "true")
        countTv.text = " \u062a\u0639\u062f\u0627\u062f \u0646\u062a\u0627\u06cc\u062c ${DialogUtils.formatNumber(total.toString())} "
        binding!!.tagsContainer.addView(countTv)
        for (i in 1..(rows?.g() ?: 0)) {
            val item = PublishedNoteItem.fromJson(rows!!.c(i - 1))
            items.add(item)
            println("### list item $item size = ${items.size}")
        }
        updateAdapter()
    }

    fun onSearchNoteLoaded(note: n4.c_2) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.List)
        }
        println("### search result  = $note")
        val hits = note.e("result").l("hits")
        val rows = hits?.d("hits")
        showContent()
        val item = PublishedNoteItem.fromJson(rows!!.c(0))
        println("#### get note = $item")
        this.editor!!.onReady { showHighlightedBody(item) }
    }

    fun onListError(error: o.s_2) {
        println("###### get list error = $error ${String(error.d?.a ?: "".toByteArray(), Charset.forName("utf-8"))}")
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Retry)
        }
        scrollListener.finishLoading()
    }

    fun showNoteBody(note: n4.c_2) {
        this.editor!!.html = note.g("body")
    }

    private fun loadNextDataFromApi(offset: Int) {
        println("### loadNextDataFromApi page = $page")
        if (page < totalPages) {
            refreshList()
        }
    }


    //search-------------
    private fun removeSearchHeader() {
        val cource = binding!!.tagsContainer
        val childCount = binding!!.tagsContainer.childCount
        if (childCount > 0) {
            for (i in 0 until cource.childCount) {
                val child = cource.getChildAt(i)
                if (child.getTag(R.string.search) != null) {
                    cource.removeViewAt(i)
                    break
                }
            }
        }
    }

    private fun loadNote() {
        val q = binding!!.searchView.searchText
        if (TextUtils.isEmpty(q)) {
            val link = "https://notes-api.example/api/notes/get/${this.lastItem.id}"
            showLoading()
            // 0 = GET
            DataManager.getInstance(activity).addRequest(p.e_2(0,
                link, n4.c_2(), { note -> onNoteLoaded(note) },
                { error -> onNoteRequestError(error) }))
        } else {
            showLoading()
            val body =
                "{\"id\":${this.lastItem.id},\"query\":\"${jsonEscape(q)}\"}"
            println("### search link = https://notes-api.example/api/notes/search q=" + body)
            // 1 = POST
            DataManager.getInstance(activity).addRequestWithFallback(p.e_2(1,
                "https://notes-api.example/api/notes/search",
                n4.c_2(body),
                { note -> onSearchNoteLoaded(note) },
                { error -> onNoteRequestFailed(error) }))
        }
    }

    // Escapes a value for use inside a JSON string literal.
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")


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


    private fun resetPaging() {
        scrollListener.resetState()
        items = ArrayList()
        page = 0
    }

    override fun hasMoreItems(): Boolean {
        return false
    }

    private fun refreshList() {
        val query = binding!!.searchView.searchText
        val useable = !TextUtils.isEmpty(binding!!.searchView.searchText) || (userIds?.size ?: 0) > 0
        if (!useable) {
            removeSearchHeader()
            fetchList()
        } else {
            searchNotes(query)
        }
    }

    private fun searchNotes(query: String) {
        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Progress)
        }
        val address = "https://notes-api.example/api/notes/search"
        val q =
            "{\"from\":${page * 15},\"query\":\"${jsonEscape(query)}\", \"user_ids\":[" + (userIds?.filter { it > 0 }?.joinToString()
                ?: "") + "]}"
        println("### search link = $address q=" + q)
        // 1 = POST
        DataManager.getInstance(activity).addRequestWithFallback(p.e_2(1,
            address,
            n4.c_2(q),
            { result -> onSearchResponse(result) },
            { error -> onSearchError(error) }))
    }

    private fun fetchList() {
        val address = "https://notes-api.example/api/notes/getlist?page=$page"

        if (page == INITIAL_PAGE) {
            updateLoadState(LoadState.Progress)
        }
        // 0 = GET
        DataManager.getInstance(activity).addRequest(p.e_2(0,
            address,
            n4.c_2(),
            { result -> onListLoaded(address, result) },
            { error -> onListError(error) }))

    }

    private fun updateAdapter() {
        if (page == INITIAL_PAGE) {
            binding!!.recyclerView.adapter = PublishedNoteRecyclerViewAdapter(items, NoteListCallback(this))
        } else {
            with((binding!!.recyclerView.adapter as PublishedNoteRecyclerViewAdapter)) {
                setItems(items)
                notifyDataSetChanged()
            }
        }
        page++
    }

    enum class LoadState {
        Progress, List, Retry
    }


    fun updateLoadState(flag: LoadState) {
        binding!!.run {
            swipeRefresh.isRefreshing = flag == LoadState.Progress
            progressBar.visibility = View.GONE
            recyclerView.visibility = if (flag == LoadState.List) View.VISIBLE else View.GONE
            retryView.visibility = if (flag == LoadState.Retry) View.VISIBLE else View.GONE
        }
    }

    class PublishedNoteItem {
        var date: String = ""
        val tags: ArrayList<String> = ArrayList()
        lateinit var title: String
        var preview: String? = null
        lateinit var username: String
        var orgUserId: Int = 0
        var id: Long = 0

        constructor()

        @Throws(n4.b_2::class)
        constructor(jsonObject: n4.c_2) {
            title = jsonObject.g("title")
            preview = if (n4.c_2.c == jsonObject.j("preview")) null else jsonObject.g("preview")
            username = jsonObject.m("username", "")
            var userId = 0
            try {
                userId = jsonObject.c("org_user_id")
            } catch (e: Exception) {
            }
            orgUserId = userId
            id = jsonObject.f("id")
            date = jsonObject.g("date")
            val tagArray = jsonObject.d("tags")
            for (i in 1..tagArray.g()) {
                tags.add(tagArray.e(i - 1))
            }
        }

        override fun toString(): String {
            return "### [NotePubilshItem] title $title"
        }

        companion object {
            @Throws(n4.b_2::class)
            fun fromJson(j: n4.c_2): PublishedNoteItem {
                val item = PublishedNoteItem()
                val jsonObject = j.e("_source")
                item.title = jsonObject.m("title", "")
                item.preview = if (n4.c_2.c == jsonObject.j("preview")) null else jsonObject.g("preview")
                item.username = jsonObject.m("username", "")
                item.id = jsonObject.f("id")
                item.date = jsonObject.m("date", "")
                jsonObject.m("body", "")
                var userId = 0
                try {
                    userId = jsonObject.c("org_user_id")
                } catch (e: Exception) {
                }
                item.orgUserId = userId
                val tagArray = jsonObject.k("tags")
                if (tagArray != null) {
                    for (i in 1..tagArray.g()) {
                        item.tags.add(tagArray.e(i - 1))
                    }
                }
                val highlight = j.l("highlight")
                if (highlight != null) {
                    // Prefer the highlighted body, then the highlighted title, as preview
                    val fragments = if (n4.c_2.c != highlight.j("body")) {
                        highlight.k("body")
                    } else {
                        if (n4.c_2.c == highlight.j("title")) {
                            return item
                        }
                        highlight.k("title")
                    }
                    item.preview = fragments.a(0).toString()
                }
                return item
            }
        }
    }

    companion object {
        const val INITIAL_PAGE = 0
    }
}
