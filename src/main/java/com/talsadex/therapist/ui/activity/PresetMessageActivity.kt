/*
 * Shows a pull-to-refresh list of preset messages and hands the tapped one back to the activity
 * that started it. onCreate wires the views, builds the adapter from the manager's current list,
 * asks the manager for local messages, and then always starts a server fetch. Every callback ends
 * in onUpdatePresetList, which reads the manager's list again and either fills the adapter or
 * shows the empty-state text. The loading view appears only when the manager holds no messages
 * when a fetch starts, and it is hidden when the server answers with either success or error.
 */
package com.talsadex.therapist.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talsadex.retrofitimplementation.AppError
import com.talsadex.therapist.R
import com.talsadex.therapist.manager.PresetMessageManager
import com.talsadex.therapist.model.PresetMessage
import com.talsadex.therapist.ui.adapters.PresetMessageAdapter
import com.talsadex.therapist.utility.Common

class PresetMessageActivity : BaseActivity(), PresetMessageAdapter.ItemClickDelegate {
    
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adapter: PresetMessageAdapter
    private var presetMessageLoadingIndicatorView: LinearLayout? = null
    private var presetLoader: ImageView? = null
    private var presetMessageRV: RecyclerView? = null
    private var loadingAnimation: AnimationDrawable? = null
    private lateinit var errorMessage:TextView

    /**
     * The swipe spinner is cleared at once. loadPresetFromServer shows its own loading view, and
     * only when no messages are held yet.
     */
    private val refreshListener = SwipeRefreshLayout.OnRefreshListener {
        swipeRefreshLayout.isRefreshing = false
        loadPresetFromServer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preset_message)

        presetMessageLoadingIndicatorView = findViewById(R.id.presetMessageLoadingIndicatorView)
        presetLoader = findViewById(R.id.preset_progress_loading_indicator)
        presetMessageRV = findViewById(R.id.recyclerView)
        errorMessage = findViewById(R.id.errorMsg)
        swipeRefreshLayout  = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(refreshListener)
        // The !! throws if the activity's theme supplies no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Choose Preset Message"
        // This must run before any manager callback. adapter is lateinit, so onUpdatePresetList
        // would throw UninitializedPropertyAccessException if it ran first.
        setUpRecyclerView()
        // Puts whatever the manager already has on screen before the server request below returns.
        PresetMessageManager.getSharedInstance().getLocalPresetMessages(object : PresetMessageManager.PresetMessagesFetchListener{
            override fun onComplete() {
                onUpdatePresetList()
            }

            override fun onError(appError: AppError?) {
                    // No Need to handle it, since we will get an api call
            }
        })
        loadPresetFromServer()
    }

    /**
     * Each call reads the manager's list fresh. A non-empty list replaces the adapter contents and
     * hides the empty text. A null or empty list shows the fixed empty-state text. The alert
     * appears only when showErrorAlert is true, with errorMsg as its message, so calls that use
     * the defaults never show a dialog.
     */
    private fun onUpdatePresetList(errorMsg:String = "No Preset Messages to display\nPull to refresh", showErrorAlert:Boolean = false) {
        val presetMessages = PresetMessageManager.getSharedInstance().getPresetMessages()
        // Now Update Data to Recycler VIew
        if (presetMessages != null && PresetMessageManager.getSharedInstance().getPresetMessages().size > 0) {
            errorMessage.visibility = View.GONE
            adapter.setPresetMessages(PresetMessageManager.getSharedInstance().getPresetMessages())
        } else {
            errorMessage.visibility = View.VISIBLE
            errorMessage.text = "No Preset Messages to display\nPull to refresh"
        }

        if (showErrorAlert) {
            val dialog = Common.createAlertDialog(
                this@PresetMessageActivity,
                null,
                errorMsg,
                "Ok",
                DialogInterface.OnClickListener { pDialog, _ -> pDialog.dismiss() },
                null,
                null,
                null,
                null
            )
            dialog.show()
        }
    }

    private fun loadPresetFromServer() {
        // When messages are already listed, the fetch runs without covering them, and new data
        // simply replaces them on completion.
        if (PresetMessageManager.getSharedInstance().getPresetMessages().isEmpty()) {
            showProgressLoader()
        }
        PresetMessageManager.getSharedInstance().getPresetMessagesFromServer(object : PresetMessageManager.PresetMessagesFetchListener {
            override fun onComplete() {
                hideProgressLoader()
                onUpdatePresetList()
            }

            // Both branches still call onUpdatePresetList, so any messages held before the failure
            // stay listed behind the alert. Error code -101 selects the string resource, and any
            // other code gets the fixed text.
            override fun onError(appError: AppError) {
                hideProgressLoader()
                if (appError.errorCode == -101) {
                    onUpdatePresetList(getString(R.string.message_failure_text), true)
                } else {
                    onUpdatePresetList( "Unexpected Error Occurred, please try again later", true)
                }
            }

        })
    }

    private fun setUpRecyclerView() {
        // The manager's list must be an ArrayList at runtime, or this cast throws
        // ClassCastException.
        adapter = PresetMessageAdapter(PresetMessageManager.getSharedInstance().getPresetMessages() as ArrayList<PresetMessage>, this)
        presetMessageRV?.layoutManager = LinearLayoutManager(this)
        presetMessageRV?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        presetMessageRV?.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * The up arrow closes the screen, and the event is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun showProgressLoader() {
        errorMessage.visibility  = View.GONE
        presetMessageLoadingIndicatorView?.visibility = View.VISIBLE
        // The loader image must have an AnimationDrawable background, or this cast throws. The
        // drawable is kept so hideProgressLoader can stop it.
        loadingAnimation = presetLoader?.background as AnimationDrawable
        presetMessageLoadingIndicatorView?.visibility = View.VISIBLE
        loadingAnimation?.start()
    }

    private fun hideProgressLoader() {
        presetMessageLoadingIndicatorView?.visibility = View.GONE
        // If the loader was never shown, loadingAnimation is still null and only the view is
        // hidden.
        loadingAnimation?.let {
            if (it.isRunning) {
                it.stop()
            }
        }
    }

    /**
     * Returns the tapped message text under the "result" extra, with result code 55, to the caller
     * that started this screen for a result.
     */
    override fun onItemClicked(presetMessage: PresetMessage) {
        val returnIntent = Intent()
        returnIntent.putExtra("result", presetMessage.text)
        setResult(55, returnIntent)
        finish()
    }
}
